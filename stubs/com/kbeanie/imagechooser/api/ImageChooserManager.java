// Stand-in for com.kbeanie.imagechooser.api.ImageChooserManager (image-chooser-library), which no
// registry serves. submit takes the result of the system's pick (ACTION_GET_CONTENT image/*: a
// content Uri) or capture (a Uri, or the "data" thumbnail), copies the image on a worker thread to
// <external storage>/bimagechooser/ and hands the file to the listener: the activity itself, when
// it implements ImageChooserListener (the tree sets no other).
package com.kbeanie.imagechooser.api;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageChooserManager {
	private final Activity activity;
	private final ImageChooserListener listener;

	public ImageChooserManager(Activity activity, int type) {
		this.activity = activity;
		this.listener = activity instanceof ImageChooserListener ? (ImageChooserListener) activity : null;
	}

	public void submit(int requestCode, final Intent data) {
		if (listener == null) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					File dir = new File(Environment.getExternalStorageDirectory(), "bimagechooser");
					dir.mkdirs();
					File file = new File(dir, System.currentTimeMillis() + ".jpg");
					Uri uri = data == null ? null : data.getData();
					Bitmap thumb = data == null || data.getExtras() == null ? null : (Bitmap) data.getExtras().get("data");
					OutputStream out = new FileOutputStream(file);
					try {
						if (uri != null) {
							InputStream in = activity.getContentResolver().openInputStream(uri);
							byte[] buf = new byte[8192];
							for (int n; (n = in.read(buf)) > 0; ) {
								out.write(buf, 0, n);
							}
							in.close();
						} else if (thumb != null) {
							thumb.compress(Bitmap.CompressFormat.JPEG, 90, out);
						} else {
							throw new IllegalArgumentException("no image in the result");
						}
					} finally {
						out.close();
					}
					listener.onImageChosen(new ChosenImage(file.getAbsolutePath()));
				} catch (Exception e) {
					listener.onError(e.toString());
				}
			}
		}).start();
	}
}
