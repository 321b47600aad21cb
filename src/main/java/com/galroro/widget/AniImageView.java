/*
 * Extends ImageView so that a frame animation starts at most once, when the view is attached to a
 * window or regains focus, and stays off after stopAnim until resetAnim. Bitmaps are cleared
 * before each new one is set and then reported to an optional OnBitmapSetListener. Measuring can
 * trim the height against the width, and drawing can clip a bitmap to a circle. ChatRoomAdapter
 * writes the public fields imgSrc and ssid.
 */
package com.galroro.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.galroro.downloader.SingleDownloader;
import com.galroro.util.ImageHelper;

public class AniImageView extends ImageView {
	private boolean animStarted = false;
	public String imgSrc = null;
	public SingleDownloader ssid;
	
	private OnBitmapSetListener onBitmapSetListener;
	
	public boolean cleared = false;
	/**
	 * Set by stopAnim; while true, startAnim does nothing, so focus or attach events cannot
	 * restart a stopped animation until resetAnim clears it.
	 */
	private boolean animStopped = false;
	
	public void resetAnim(){
		animStopped = false;
		animStarted = false;
	}
	
	public void stopAnim(){
		Drawable d = getBackground();

		// Only a background whose class is exactly AnimationDrawable is stopped and removed; other
		// backgrounds are left as they are.
		if (d != null && d.getClass().equals(AnimationDrawable.class)) {
			AnimationDrawable frameAnimation = (AnimationDrawable) d;
			if (frameAnimation != null) {
				frameAnimation.stop();
			}
			setBackgroundDrawable(null);
		}
		
		animStarted = false;
		animStopped = true; 
	}
	
	public void startAnim(){		
		if (!animStarted && !animStopped){
			animStarted = true;			
			ImageHelper.startImageDrawableAnimation(this);
		}
	}
	
	  public void onWindowFocusChanged(boolean hasFocus) {
		    super.onWindowFocusChanged(hasFocus);
		    if (hasFocus) startAnim();
		  }
	
	public boolean hasOverlappingRendering() {
		return false;
	}
	
	public void onAttachedToWindow(){
		super.onAttachedToWindow();

		startAnim();
	}
	
	public AniImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public AniImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public AniImageView(Context context) {
		super(context);
	}
	
	public boolean allowLayout = true;
	public ImageView.ScaleType prevScaleType = null;

	public void setImageBitmapNoLayout(Bitmap bmp){
		// While false, requestLayout below swallows any layout request raised by setImageBitmap;
		// the flag is restored right after.
		allowLayout = false;
		setImageBitmap(bmp);
		allowLayout = true;
	}
	
	public void requestLayout(){
		if (allowLayout) super.requestLayout();
	}
	
	public void setImageBitmap(Bitmap bm){		
		// A non-null bitmap is preceded by a null one and an invalidate, and the listener is told
		// of every call, including one with null.
		if (bm != null) super.setImageBitmap(null);
		super.invalidate();
		
		super.setImageBitmap(bm);
		
		if (onBitmapSetListener!=null){
			onBitmapSetListener.onBitmapSet(this, bm);
		}	
	}
	  
	public boolean isSquare = false;
	public int squareDiff = 0;
	  
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	   
		  // Height follows width minus squareDiff: a measured width of 300 with squareDiff 20
		  // gives 300 by 280.
		  if (isSquare){
	       setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth()-squareDiff);
		  }
	  }
	  
	  /**
	   * Start class helpers
	   */
	  public Bitmap getImageBitmapCached(){return null;}
	  public void setImageBitmapCached(Bitmap bmp){}
	  
	  public boolean circle = false;
	  
	  protected void onDraw(Canvas canvas) {
		  if (!circle){
			  super.onDraw(canvas);
		  }else{
		    Drawable drawable = getDrawable();
	
		    if (drawable == null) {
		      return;
		    }
	
		    if (getWidth() == 0 || getHeight() == 0) {
		      return; // nothing to do
		    }
	
		    if (!(drawable instanceof BitmapDrawable)) {
		      super.onDraw(canvas);
		    }else{
		      Bitmap b =  ((BitmapDrawable) drawable).getBitmap();
		      // A mutable ARGB_8888 copy is made on each draw, circled at the view width and drawn
		      // at the top-left; drawables that are not bitmaps fall back to ordinary drawing
		      // above.
		      Bitmap bitmap = b.copy(Bitmap.Config.ARGB_8888, true);

		      int w = getWidth();
		  
		      Bitmap roundBitmap =  ImageHelper.getCircledBitmap(bitmap, w);
		      canvas.drawBitmap(roundBitmap, 0, 0, null);
		    }
		  }
	  }

	  public void setCircle(boolean circle){
		  this.circle = circle;
	  }
	  
	  /**
	   * End class helpers
	   */

	public void setOnBitmapSetListener(OnBitmapSetListener onBitmapSetListener) {
		this.onBitmapSetListener = onBitmapSetListener;
	}

	public static interface OnBitmapSetListener{
		public void onBitmapSet(AniImageView imv, Bitmap bitmap);
	}

	
}
