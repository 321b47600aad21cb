/*
 * Subclass of AniImageView whose three constructors each set the inherited isSquare flag to true
 * after the superclass constructor returns.
 */
package com.galroro.widget;

import android.content.Context;
import android.util.AttributeSet;

public class SquareAniImageView extends AniImageView
{
	public SquareAniImageView(Context context)
	{
		super(context);
		isSquare = true;
	}

	public SquareAniImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		isSquare = true;
	}

	public SquareAniImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		isSquare = true;
	}
}
