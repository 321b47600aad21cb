/*
 * Drags, tilts and flings a card view under the finger, then classifies each gesture when it ends.
 * ACTION_DOWN stores the start coordinates; every move goes through moveRotate, which shifts the
 * card's RelativeLayout margins by the finger's raw displacement, rotates it by distance from
 * screen center and fades in the yes or no stamp. On release, a short small touch sends message 3.
 * A long enough swipe ending near a screen edge sends 1 or 2 and animates the card off that side,
 * and any other release animates it back to center. Animations run as Runnables chained on the
 * shared handler; a side animation ends with an "fpSwipe" local broadcast.
 */
package com.galroro.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.animation.OvershootInterpolator;
import android.widget.RelativeLayout.LayoutParams;

import com.galroro.R;
import com.galroro.util.Log;
import com.galroro.util.Utils;

@SuppressLint("NewApi")
public class FaceplayCardAnimator implements OnTouchListener {

	private Context context;
	private Handler moveCardHandler;
	/**
	 * Touch times measure the gesture; startTime and endTime bound the running animation.
	 */
	private long startTouchTime, endTouchTime, startTime, endTime;
	/**
	 * start* hold the ACTION_DOWN position; the fling and distCenter pairs are the endpoints
	 * animateStep interpolates; width and height cache the card's measured size.
	 */
	private int startX, startY, startRawX, startRawY, startDistCenter,
			endDistCenter, startFlingX, endFlingX, startFlingY, endFlingY,
			width, height;
	private LayoutParams orgLp;
	private OvershootInterpolator interpolator;
	private View stampNo, stampYes;
	private boolean DEBUG = false;
	private int screenWidth;

	public FaceplayCardAnimator(Context context, Handler moveCardHandler) {
		this.context = context;
		screenWidth = Utils.getScreenWidth(context);
		this.moveCardHandler = moveCardHandler;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean res = true;
		// Masking strips the pointer index bits so multi-touch events compare as their base
		// action.
		int actionCode = event.getAction() & MotionEvent.ACTION_MASK;

		switch (actionCode) {
		case MotionEvent.ACTION_DOWN:
			startMoving(v, event);
			res = updateMoving(v, event);
			break;
		case MotionEvent.ACTION_UP:
			finishMoving(v, event);
			break;
		case MotionEvent.ACTION_MOVE:
			res = updateMoving(v, event);
			break;
		}

		// Other actions, such as ACTION_CANCEL, also return true and leave the card where it is.
		return res;
	}

	private void startMoving(View v, MotionEvent event) {
		startTouchTime = System.currentTimeMillis();

		startX = (int) event.getX();
		startY = (int) event.getY();
		// Raw screen coordinates are the baseline because the view itself moves, so view-local
		// coordinates would shift with it.
		startRawX = (int) event.getRawX();
		startRawY = (int) event.getRawY();

		// forcing hardware layer
		v.setLayerType(View.LAYER_TYPE_HARDWARE, null);

		if (DEBUG) {
			Log.i("FaceplayCard", "Start moving, startX=%d, startY=%d", startX,
					startY);
		}
	}

	private boolean updateMoving(View v, MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		int rawX = (int) event.getRawX();
		int rawY = (int) event.getRawY();

		int distX = rawX - startRawX;
		int distY = rawY - startRawY;

		// With screenWidth 720 and rawX 540 this gives 180; negative left of center.
		int distCent = rawX - screenWidth / 2; // distance to center

		if (DEBUG) {
			Log.i("FaceplayCard",
					"Update moving, x=%d, y=%d, rx=%d, ry=%d, dx=%d, dy=%d, distCent=%d",
					x, y, rawX, rawY, distX, distY, distCent);
		}

		moveRotate(v, distX, distY, distCent);
		return true;
	}

	private void moveRotate(View v, int distX, int distY, int distCent) {
		if (orgLp == null) {
			orgLp = (LayoutParams) v.getLayoutParams();
		}

		// Measured once on the first drag and reused for every later layout.
		if (width == 0 || height == 0) {
			width = v.getMeasuredWidth();
			height = v.getMeasuredHeight();
		}

		if (stampYes == null) {
			stampYes = v.findViewById(R.id.stamp_yes);
		}
		if (stampNo == null) {
			stampNo = v.findViewById(R.id.stamp_no);
		}

		View parent = (View) v.getParent();

		// Starts from the horizontally centered position and moves both opposite margins by the
		// same amount: parent 720, card 600, distX -100 gives leftMargin -40 and rightMargin 100.
		LayoutParams lp = new LayoutParams(width, height);
		lp.leftMargin = (parent.getWidth() - width) / 2 + distX;
		lp.rightMargin = -distX;
		lp.topMargin = distY;
		lp.bottomMargin = -distY;
		v.setLayoutParams(lp);

		if (distX < 0) { // turning left
			stampYes.setVisibility(View.GONE);
			stampNo.setVisibility(View.VISIBLE);
		} else { // turning right
			stampYes.setVisibility(View.VISIBLE);
			stampNo.setVisibility(View.GONE);
		}

		// setRotation and setAlpha need API 11; older devices get only the move and the stamp
		// swap.
		if (Build.VERSION.SDK_INT >= 11) {
			// rotate 0-15°
			float rot = distCent / (screenWidth / 2f) * 15f;
			v.setRotation(rot);
			// fade in/out
			float alpha = Math.abs(distX) * 2f / (screenWidth / 2);
			if (alpha > 1) {
				alpha = 1;
			}
			if (alpha < 0) {
				alpha = 0;
			}
			if (distX < 0) {
				stampNo.setAlpha(alpha);
			} else {
				stampYes.setAlpha(alpha);
			}
		}
	}

	private void finishMoving(View v, MotionEvent event) {
		endTouchTime = System.currentTimeMillis();

		int rawX = (int) event.getRawX();
		int rawY = (int) event.getRawY();
		int distX = rawX - startRawX;
		int distY = rawY - startRawY;

		if (DEBUG) {
			Log.i("FaceplayCard", "Finish moving, x=%d", rawX);
		}

		// A tap is under 100 ms and within 50 px, since 2500 is 50 squared.
		if (endTouchTime - startTouchTime < 100
				&& distX * distX + distY * distY < 2500) { // short finger tap
			if (distX * distX + distY * distY < 2500) { // finger didn't move
														// more than 50 pixels
				moveCardHandler.sendEmptyMessage(3);
			}
		} else { // fling

			// With width 720, |distX| must exceed 180, and release must be at rawX ≤ 180 for left
			// or ≥ 540 for right.
			boolean isLongEnoughSwipe = (Math.abs(distX) > screenWidth / 4);
			if (rawX <= screenWidth / 4 && isLongEnoughSwipe) { // fling left
				moveCardHandler.sendEmptyMessage(1);
				startAnimateSide(v, distX, distY, true);
			} else if (rawX >= screenWidth * 3 / 4 && isLongEnoughSwipe) { // fling
																			// right
				moveCardHandler.sendEmptyMessage(2);
				startAnimateSide(v, distX, distY, true);
			} else { // fling in the center
				startAnimateToCenter(v, distX, distY);
			}

			// Drops the hardware layer that startMoving turned on.
			v.setLayerType(View.LAYER_TYPE_NONE, null);

		}
	}

	public void startAnimateToCenter(View v, int distX, int distY) {
		// Runs 375 ms back to zero offset; the center distance starts at the finger's current
		// value so rotation unwinds smoothly, and direction 0 means no broadcast at the end.
		startAnimate(v, 375, distX, 0, distY, 0, startRawX + distX
				- screenWidth / 2, 0, 0, false);
	}

	public void startAnimateSide(View v, int distX, int distY,
			boolean notifyManual) {
		// Equals the finger's current raw x minus half the screen, as in the last drag update;
		// doubling every end value over 700 ms carries the card twice as far the same way, with
		// direction 1 for left and 2 for right.
		int currDistCenter = startRawX + distX - screenWidth / 2;
		startAnimate(v, 700, distX, distX * 2, distY, distY * 2,
				currDistCenter, currDistCenter * 2, distX < 0 ? 1 : 2,
				notifyManual);
	}

	public void startAnimate(final View v, long duration, int startDistX,
			int endDistX, int startDistY, int endDistY, int startDistCenter,
			int endDistCenter, final int notifyDirection,
			final boolean notifyManual) {
		startFlingX = startDistX;
		endFlingX = endDistX;
		startFlingY = startDistY;
		endFlingY = endDistY;
		this.startDistCenter = startDistCenter;
		this.endDistCenter = endDistCenter;
		startTime = System.currentTimeMillis();
		endTime = startTime + duration;

		// OvershootInterpolator briefly passes the target before settling, so a card returning to
		// center swings slightly past it.
		interpolator = new OvershootInterpolator();

		// Each step runs as a separate handler message, so the thread handles other work between
		// frames.
		moveCardHandler.post(new Runnable() {

			@Override
			public void run() {
				animateStep(v, notifyDirection, notifyManual);
			}
		});
	}

	private void animateStep(final View v, final int notifyDirection,
			final boolean notifyManual) {
		long curTime = System.currentTimeMillis();

		float percentTime = (float) (curTime - startTime)
				/ (float) (endTime - startTime);
		float percentDistance = interpolator.getInterpolation(percentTime);

		int animX = (int) (startFlingX + (endFlingX - startFlingX)
				* percentDistance);
		int animY = (int) (startFlingY + (endFlingY - startFlingY)
				* percentDistance);
		int distCenter = (int) (startDistCenter + (endDistCenter - startDistCenter)
				* percentDistance);

		moveRotate(v, animX, animY, distCenter);

		if (DEBUG) {
			Log.i("Faceplay", "animX=%d, animY=%d, disCenter=%d", animX, animY,
					distCenter);
		}

		// Steps repeat until the elapsed time reaches the duration; the step that reaches it still
		// draws before finishing.
		if (percentTime < 1) {
			moveCardHandler.post(new Runnable() {

				@Override
				public void run() {
					animateStep(v, notifyDirection, notifyManual);
				}
			});
		} else { // finished
			// Only side animations pass a direction, so only they notify receivers with the
			// direction and the manual flag.
			if (notifyDirection > 0) {
				Intent i = new Intent("fpSwipe");
				i.putExtra("direction", notifyDirection);
				i.putExtra("manual", notifyManual);
				LocalBroadcastManager.getInstance(context).sendBroadcast(i);
			}
		}
	}

	/**
	 * Recenters the card with no rotation; moveRotate makes the yes stamp visible, so both stamps
	 * are hidden afterwards.
	 */
	public void resetPosition(View v) {
		moveRotate(v, 0, 0, 0);
		if (stampYes != null) {
			stampYes.setVisibility(View.GONE);
		}
		if (stampNo != null) {
			stampNo.setVisibility(View.GONE);
		}
	}
}
