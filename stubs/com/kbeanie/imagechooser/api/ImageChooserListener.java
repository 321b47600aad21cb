// Stand-in for com.kbeanie.imagechooser.api.ImageChooserListener (image-chooser-library), which no
// registry serves.
package com.kbeanie.imagechooser.api;

public interface ImageChooserListener {
	void onImageChosen(ChosenImage image);

	void onError(String reason);
}
