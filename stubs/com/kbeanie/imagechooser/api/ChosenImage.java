// Stand-in for com.kbeanie.imagechooser.api.ChosenImage (image-chooser-library), which no registry
// serves: the file an image was copied to.
package com.kbeanie.imagechooser.api;

public class ChosenImage {
	private final String filePathOriginal;

	ChosenImage(String filePathOriginal) {
		this.filePathOriginal = filePathOriginal;
	}

	public String getFilePathOriginal() {
		return filePathOriginal;
	}
}
