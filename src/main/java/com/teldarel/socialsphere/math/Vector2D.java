package com.teldarel.socialsphere.math;

/**
 * A point or direction in 2D (screen) space.
 */
public class Vector2D {

	public float x;
	public float y;

	public Vector2D(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
