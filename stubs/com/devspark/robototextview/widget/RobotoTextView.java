// Stand-in for com.devspark.robototextview.widget.RobotoTextView (RobotoTextView), which no
// registry serves: a TextView in the platform's font (the Roboto family on Android).
package com.devspark.robototextview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class RobotoTextView extends TextView {
	public RobotoTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
