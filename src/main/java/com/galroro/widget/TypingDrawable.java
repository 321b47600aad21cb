package com.galroro.widget;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Three dots that light up one after another ("typing…"). While running it calls invalidateSelf
 * on the main thread for every frame, so a host without a Drawable.Callback (an ImageSpan in a
 * TextView) can redraw by overriding invalidateSelf. Stopped, all three dots are drawn fully.
 */
public class TypingDrawable extends Drawable implements Animatable {
	private static final long FRAME_MS = 50;
	private static final long CYCLE_MS = 1200;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final int dotRadius;
	private final int dotSpacing;
	private boolean running = false;
	private long startTime;

	private final Runnable frame = new Runnable() {
		@Override
		public void run() {
			if (running) {
				invalidateSelf();
				handler.postDelayed(this, FRAME_MS);
			}
		}
	};

	public TypingDrawable(int color) {
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		float density = Resources.getSystem().getDisplayMetrics().density;
		dotRadius = Math.max(1, Math.round(2 * density));
		dotSpacing = Math.max(1, Math.round(3 * density));
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		int alpha = paint.getAlpha();
		// The dots sit on the bottom of the bounds, like a text's dots on the baseline.
		float cy = b.bottom - dotRadius;
		long t = running ? (SystemClock.uptimeMillis() - startTime) % CYCLE_MS : 0;
		// Dot i is bright in the i-th quarter of the cycle; in the last quarter all are bright.
		int lit = (int) (t * 4 / CYCLE_MS);
		for (int i = 0; i < 3; i++) {
			float cx = b.left + dotRadius + i * (2 * dotRadius + dotSpacing);
			boolean bright = !running || lit == 3 || i == lit;
			paint.setAlpha(bright ? alpha : alpha / 3);
			canvas.drawCircle(cx, cy, dotRadius, paint);
		}
		paint.setAlpha(alpha);
	}

	@Override
	public int getIntrinsicWidth() {
		return 6 * dotRadius + 2 * dotSpacing;
	}

	@Override
	public int getIntrinsicHeight() {
		return 2 * dotRadius;
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void start() {
		if (running)
			return;
		running = true;
		startTime = SystemClock.uptimeMillis();
		handler.post(frame);
	}

	@Override
	public void stop() {
		if (!running)
			return;
		running = false;
		handler.removeCallbacks(frame);
		invalidateSelf();
	}

	@Override
	public boolean isRunning() {
		return running;
	}
}
