package com.teldarel.socialsphere.math;

/**
 * Unit quaternion holding an orientation. It is changed on the UI thread and the update thread and
 * read on the GL thread, so every method is synchronized.
 */
public class Quaternion {

	private double w;
	private double x;
	private double y;
	private double z;

	/**
	 * The identity rotation.
	 */
	public Quaternion() {
		w = 1.0;
		x = 0.0;
		y = 0.0;
		z = 0.0;
	}

	/**
	 * Replaces this quaternion (it does not compose) with the rotation of angleDeg degrees about
	 * the axis, which need not be normalized. A zero axis gives the identity.
	 */
	public synchronized Quaternion fromAngleAxis(float angleDeg, Number3D axis) {
		double length = axis.length();
		if (length == 0.0) {
			w = 1.0;
			x = 0.0;
			y = 0.0;
			z = 0.0;
			return this;
		}

		double halfAngle = Math.toRadians(angleDeg) * 0.5;
		// Dividing by the length normalizes the axis. For example, axis (0, 0, 2) and 90° give sin
		// = 0.7071 / 2, so z = 0.7071 and w = 0.7071.
		double sin = Math.sin(halfAngle) / length;
		w = Math.cos(halfAngle);
		x = axis.x * sin;
		y = axis.y * sin;
		z = axis.z * sin;
		return this;
	}

	/**
	 * this = this * q (Hamilton product, q on the right), renormalized so rounding errors don't
	 * build up over many small rotations.
	 */
	public synchronized Quaternion multiply(Quaternion q) {
		double qw, qx, qy, qz;
		// q's fields are copied under q's own lock, so a concurrent change to q is never read half
		// done. q may be this, because Java locks are reentrant.
		synchronized (q) {
			qw = q.w;
			qx = q.x;
			qy = q.y;
			qz = q.z;
		}

		double nw = w * qw - x * qx - y * qy - z * qz;
		double nx = w * qx + x * qw + y * qz - z * qy;
		double ny = w * qy - x * qz + y * qw + z * qx;
		double nz = w * qz + x * qy - y * qx + z * qw;

		double norm = Math.sqrt(nw * nw + nx * nx + ny * ny + nz * nz);
		// A zero or NaN norm fails this test. The rotation then resets to identity instead of
		// being divided by it.
		if (norm > 0.0) {
			nw /= norm;
			nx /= norm;
			ny /= norm;
			nz /= norm;
		} else {
			nw = 1.0;
			nx = 0.0;
			ny = 0.0;
			nz = 0.0;
		}

		w = nw;
		x = nx;
		y = ny;
		z = nz;
		return this;
	}

	/**
	 * Writes the 4x4 rotation matrix of this quaternion into m (16 floats) row by row:
	 * m[0..3] is the first row (m00, m01, m02, 0), and so on. android.opengl.Matrix reads arrays
	 * column by column, so there it acts as the transpose.
	 */
	public synchronized void toRotationMatrix(float[] m) {
		double xx = x * x;
		double yy = y * y;
		double zz = z * z;
		double xy = x * y;
		double xz = x * z;
		double yz = y * z;
		double wx = w * x;
		double wy = w * y;
		double wz = w * z;

		// The identity quaternion (w = 1) gives the identity matrix.
		m[0] = (float)(1.0 - 2.0 * (yy + zz));
		m[1] = (float)(2.0 * (xy - wz));
		m[2] = (float)(2.0 * (xz + wy));
		m[3] = 0.0f;

		m[4] = (float)(2.0 * (xy + wz));
		m[5] = (float)(1.0 - 2.0 * (xx + zz));
		m[6] = (float)(2.0 * (yz - wx));
		m[7] = 0.0f;

		m[8] = (float)(2.0 * (xz - wy));
		m[9] = (float)(2.0 * (yz + wx));
		m[10] = (float)(1.0 - 2.0 * (xx + yy));
		m[11] = 0.0f;

		m[12] = 0.0f;
		m[13] = 0.0f;
		m[14] = 0.0f;
		m[15] = 1.0f;
	}
}
