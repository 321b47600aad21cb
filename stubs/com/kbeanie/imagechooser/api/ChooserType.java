// Stand-in for com.kbeanie.imagechooser.api.ChooserType (image-chooser-library), which no registry
// serves: the request codes of a pick and of a capture.
package com.kbeanie.imagechooser.api;

public class ChooserType {
	public static final int REQUEST_PICK_PICTURE = 291;
	public static final int REQUEST_CAPTURE_PICTURE = 294;
}
