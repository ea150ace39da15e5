package com.teldarel.socialsphere;

import android.view.MotionEvent;

/**
 * Detects a two-finger twist. While two fingers are down, every move reports the angle between
 * the line joining the fingers now and that line when the second finger went down.
 */
public class RotationGestureDetector {

	public interface OnRotationGestureListener {
		void OnRotation(RotationGestureDetector detector);
	}

	private static final int INVALID_POINTER_ID = -1;

	private OnRotationGestureListener listener;
	private int pointerId1 = INVALID_POINTER_ID;
	private int pointerId2 = INVALID_POINTER_ID;
	/**
	 * Angle of the finger line when the second finger went down, in degrees.
	 */
	private float startAngle;
	private float angle;

	public RotationGestureDetector(OnRotationGestureListener listener) {
		this.listener = listener;
	}

	/**
	 * Degrees turned since the second finger went down, in (-180, 180]; positive for a
	 * counter-clockwise twist as seen on the screen.
	 */
	public float getAngle() {
		return angle;
	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Every touch sequence starts fresh here, with only the first finger known.
				pointerId1 = event.getPointerId(event.getActionIndex());
				pointerId2 = INVALID_POINTER_ID;
				angle = 0f;
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				// Only the first two fingers count; a third one changes nothing.
				if (pointerId1 != INVALID_POINTER_ID && pointerId2 == INVALID_POINTER_ID) {
					pointerId2 = event.getPointerId(event.getActionIndex());
					int index1 = event.findPointerIndex(pointerId1);
					int index2 = event.findPointerIndex(pointerId2);
					if (index1 < 0 || index2 < 0) {
						// If either finger cannot be found, the second is forgotten, so a later
						// POINTER_DOWN can try again.
						pointerId2 = INVALID_POINTER_ID;
					} else {
						startAngle = lineAngle(event.getX(index1), event.getY(index1), event.getX(index2), event.getY(index2));
						angle = 0f;
					}
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (pointerId1 != INVALID_POINTER_ID && pointerId2 != INVALID_POINTER_ID) {
					int index1 = event.findPointerIndex(pointerId1);
					int index2 = event.findPointerIndex(pointerId2);
					if (index1 >= 0 && index2 >= 0) {
						float currentAngle = lineAngle(event.getX(index1), event.getY(index1), event.getX(index2), event.getY(index2));
						// Example: a start of 170 and a current angle of -170 give -340, which
						// normalises to 20.
						angle = normalizeAngle(currentAngle - startAngle);
						if (listener != null) {
							listener.OnRotation(this);
						}
					}
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			// Any lifting finger ends the gesture, a third one too. Because pointerId1 is cleared,
			// a new twist needs all fingers up and a fresh ACTION_DOWN.
			case MotionEvent.ACTION_CANCEL:
				// The gesture ends as soon as one of its fingers lifts.
				pointerId1 = INVALID_POINTER_ID;
				pointerId2 = INVALID_POINTER_ID;
				angle = 0f;
				break;
		}
		// Every event is consumed, so the caller sees the whole sequence.
		return true;
	}

	/**
	 * Angle of the line from the first to the second finger, in degrees, counter-clockwise on the
	 * screen (screen y grows downwards, so it is flipped).
	 */
	private float lineAngle(float x1, float y1, float x2, float y2) {
		// Example: a second finger directly right of the first gives 0, and directly above it
		// gives 90.
		return (float)Math.toDegrees(Math.atan2(y1 - y2, x2 - x1));
	}

	private float normalizeAngle(float degrees) {
		// Java's % keeps the sign of the dividend, so the result is in (-360, 360) before it is
		// brought into (-180, 180].
		float result = degrees % 360f;
		if (result <= -180f) {
			result += 360f;
		} else if (result > 180f) {
			result -= 360f;
		}
		return result;
	}
}
