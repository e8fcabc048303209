// Stand-in for the com.angle engine (renders nothing): a 2D point.
package com.angle;

public class AngleVector {
	public float mX, mY;

	public AngleVector() {
	}

	public void set(float x, float y) {
		mX = x;
		mY = y;
	}

	public float distance(float x, float y) {
		float dx = x - mX, dy = y - mY;
		return (float) Math.sqrt(dx * dx + dy * dy);
	}
}
