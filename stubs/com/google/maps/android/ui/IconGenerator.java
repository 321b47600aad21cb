// Stand-in for com.google.maps.android.ui.IconGenerator (android-maps-utils), which cannot run here
// without the Google Maps library: draws its content view, on its background, into a marker
// bitmap. As in the library, makeIcon(text) puts the text into the content view's TextView with
// the id "amu_text", when it has one.
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

public class IconGenerator {
	private final Context context;
	private View contentView;
	private Drawable background = new ColorDrawable(Color.WHITE);

	public IconGenerator(Context context) {
		this.context = context;
		this.contentView = new TextView(context);
	}

	public void setContentView(View contentView) {
		this.contentView = contentView;
	}

	public void setBackground(Drawable background) {
		this.background = background;
	}

	public Bitmap makeIcon(String text) {
		View textView = contentView instanceof TextView ? contentView
				: contentView.findViewById(context.getResources().getIdentifier("amu_text", "id", context.getPackageName()));
		if (textView instanceof TextView) {
			((TextView) textView).setText(text);
		}
		return makeIcon();
	}

	public Bitmap makeIcon() {
		int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		contentView.measure(unspecified, unspecified);
		int w = Math.max(1, contentView.getMeasuredWidth());
		int h = Math.max(1, contentView.getMeasuredHeight());
		contentView.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		if (background != null) {
			background.setBounds(0, 0, w, h);
			background.draw(canvas);
		}
		contentView.draw(canvas);
		return bitmap;
	}
}
