package com.teldarel.socialsphere.math;

/**
 * A point or direction in 3D space.
 */
public class Number3D {

	public double x;
	public double y;
	public double z;

	public Number3D(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Euclidean length. It is 0 only for the zero vector, which fromAngleAxis treats as no
	 * rotation.
	 */
	public double length() {
		return Math.sqrt(x * x + y * y + z * z);
	}
}
