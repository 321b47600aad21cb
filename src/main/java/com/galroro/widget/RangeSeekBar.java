package com.galroro.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal bar with two thumbs that select a range [min value, max value] inside the bar's
 * absolute range. Values are of the number type of the bounds given (Integer, Long, Short, Byte,
 * Float or Double); whole-number types are rounded. The listener hears every change while a thumb
 * is dragged.
 */
public class RangeSeekBar<T extends Number> extends View {
	private static final int LINE_COLOR = Color.GRAY;
	private static final int RANGE_COLOR = 0xFF33B5E5;

	private final T absoluteMinValue, absoluteMaxValue;
	private final double absoluteMin, absoluteMax;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float thumbRadius;
	private final float lineHeight;

	// Selected values, normalised to 0..1 over the absolute range.
	private double normalizedMin = 0d;
	private double normalizedMax = 1d;

	private static final int NO_THUMB = 0, MIN_THUMB = 1, MAX_THUMB = 2;
	private int pressedThumb = NO_THUMB;

	private OnRangeSeekBarChangeListener<T> listener;

	public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
		super(context);
		this.absoluteMinValue = absoluteMinValue;
		this.absoluteMaxValue = absoluteMaxValue;
		this.absoluteMin = absoluteMinValue.doubleValue();
		this.absoluteMax = absoluteMaxValue.doubleValue();
		float density = context.getResources().getDisplayMetrics().density;
		thumbRadius = 12 * density;
		lineHeight = 4 * density;
		setFocusable(true);
	}

	public T getSelectedMinValue() {
		return toValue(normalizedMin);
	}

	public T getSelectedMaxValue() {
		return toValue(normalizedMax);
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	@SuppressWarnings("unchecked")
	private T toValue(double normalized) {
		double v = absoluteMin + normalized * (absoluteMax - absoluteMin);
		if (absoluteMinValue instanceof Integer)
			return (T) Integer.valueOf((int) Math.round(v));
		if (absoluteMinValue instanceof Long)
			return (T) Long.valueOf(Math.round(v));
		if (absoluteMinValue instanceof Short)
			return (T) Short.valueOf((short) Math.round(v));
		if (absoluteMinValue instanceof Byte)
			return (T) Byte.valueOf((byte) Math.round(v));
		if (absoluteMinValue instanceof Float)
			return (T) Float.valueOf((float) v);
		return (T) Double.valueOf(v);
	}

	private float normalizedToScreen(double normalized) {
		return (float) (thumbRadius + getPaddingLeft() + normalized * (getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius));
	}

	private double screenToNormalized(float x) {
		float usable = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius;
		if (usable <= 0)
			return 0d;
		double n = (x - getPaddingLeft() - thumbRadius) / usable;
		return Math.min(1d, Math.max(0d, n));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
				? MeasureSpec.getSize(widthMeasureSpec) : 200;
		int height = (int) (2 * thumbRadius) + getPaddingTop() + getPaddingBottom();
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
			height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		paint.setStyle(Paint.Style.FILL);

		paint.setColor(LINE_COLOR);
		canvas.drawRect(new RectF(getPaddingLeft() + thumbRadius, cy - lineHeight / 2,
				getWidth() - getPaddingRight() - thumbRadius, cy + lineHeight / 2), paint);

		float minX = normalizedToScreen(normalizedMin);
		float maxX = normalizedToScreen(normalizedMax);
		paint.setColor(RANGE_COLOR);
		canvas.drawRect(new RectF(minX, cy - lineHeight / 2, maxX, cy + lineHeight / 2), paint);

		drawThumb(canvas, minX, cy, pressedThumb == MIN_THUMB);
		drawThumb(canvas, maxX, cy, pressedThumb == MAX_THUMB);
	}

	private void drawThumb(Canvas canvas, float x, float cy, boolean pressed) {
		paint.setColor(RANGE_COLOR);
		canvas.drawCircle(x, cy, pressed ? thumbRadius : thumbRadius * 0.75f, paint);
		paint.setColor(Color.WHITE);
		canvas.drawCircle(x, cy, thumbRadius * 0.35f, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			pressedThumb = nearestThumb(event.getX());
			setPressed(true);
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			moveThumb(event.getX());
			return true;
		case MotionEvent.ACTION_MOVE:
			if (pressedThumb != NO_THUMB)
				moveThumb(event.getX());
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (pressedThumb != NO_THUMB)
				moveThumb(event.getX());
			pressedThumb = NO_THUMB;
			setPressed(false);
			invalidate();
			return true;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * The thumb closer to x; when both sit together, the one that can move towards x.
	 */
	private int nearestThumb(float x) {
		float minX = normalizedToScreen(normalizedMin);
		float maxX = normalizedToScreen(normalizedMax);
		float dMin = Math.abs(x - minX), dMax = Math.abs(x - maxX);
		if (dMin == dMax)
			return x < minX ? MIN_THUMB : MAX_THUMB;
		return dMin < dMax ? MIN_THUMB : MAX_THUMB;
	}

	private void moveThumb(float x) {
		double n = screenToNormalized(x);
		if (pressedThumb == MIN_THUMB)
			normalizedMin = Math.min(n, normalizedMax);
		else if (pressedThumb == MAX_THUMB)
			normalizedMax = Math.max(n, normalizedMin);
		invalidate();
		if (listener != null)
			listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
	}

	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}
}
