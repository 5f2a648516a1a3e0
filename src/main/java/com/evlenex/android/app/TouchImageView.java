package com.evlenex.android.app;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * An ImageView that zooms with two fingers, from 1 up to the maximum zoom, and pans with one
 * while zoomed; the zoomed view never moves past its edges. A tap without movement is a click.
 */
public class TouchImageView extends ImageView {
	private float maxZoom = 1f;
	private float zoom = 1f;
	private float panX = 0f;
	private float panY = 0f;
	private float lastX;
	private float lastY;
	private boolean moved;
	private final int touchSlop;
	private final ScaleGestureDetector scaleDetector;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomTo(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	public void setMaxZoom(float max) {
		maxZoom = max;
		if (zoom > max) {
			// Zooms out around the center when the new maximum is below the current zoom.
			zoomTo(max, getWidth() / 2f, getHeight() / 2f);
		}
	}

	public boolean isZoomed() {
		return zoom > 1f;
	}

	public void resetZoom() {
		zoom = 1f;
		panX = 0f;
		panY = 0f;
		invalidate();
	}

	/**
	 * Like View.canScrollHorizontally: a negative direction asks whether the picture can show more
	 * on its left, a positive one on its right.
	 */
	public boolean canPanHorizontally(int direction) {
		if (direction < 0) {
			return panX < 0f;
		} else if (direction > 0) {
			return panX > getWidth() * (1f - zoom);
		}
		return false;
	}

	/**
	 * The point under (focusX, focusY) stays where it is, as far as the edges allow.
	 */
	void zoomTo(float newZoom, float focusX, float focusY) {
		// maxZoom starts at 1, so nothing zooms until setMaxZoom raises it.
		newZoom = Math.max(1f, Math.min(maxZoom, newZoom));
		// Zooming from 1 to 2 at focus 100 with pan 0 gives pan -100, and point 100 is drawn at
		// -100 + 100 × 2 = 100.
		panX = focusX - (focusX - panX) * newZoom / zoom;
		panY = focusY - (focusY - panY) * newZoom / zoom;
		zoom = newZoom;
		panBy(0f, 0f);
	}

	void panBy(float dx, float dy) {
		// Pan stays between width × (1 − zoom) and 0. A 1000 px view at zoom 2 pans from -1000 to
		// 0, and at zoom 1 pan is always 0.
		panX = Math.min(0f, Math.max(getWidth() * (1f - zoom), panX + dx));
		panY = Math.min(0f, Math.max(getHeight() * (1f - zoom), panY + dy));
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				moved = false;
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// A second finger marks the gesture as moved, so a pinch never ends in a click.
				moved = true;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// Panning goes on with the finger that stays.
				int stays = (event.getActionIndex() == 0) ? 1 : 0;
				lastX = event.getX(stays);
				lastY = event.getY(stays);
				break;
			case MotionEvent.ACTION_MOVE:
				if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
					float dx = event.getX() - lastX;
					float dy = event.getY() - lastY;
					// lastX moves only while panning, so the slop is measured from the touch-down
					// point. Once past it, every move pans.
					if (moved || Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
						moved = true;
						panBy(dx, dy);
						lastX = event.getX();
						lastY = event.getY();
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if (!moved) {
					performClick();
				}
				break;
		}
		// Returning true keeps the view getting the rest of the gesture.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		// Translating before scaling keeps the pan in screen pixels.
		canvas.translate(panX, panY);
		canvas.scale(zoom, zoom);
		super.onDraw(canvas);
		canvas.restore();
	}
}
