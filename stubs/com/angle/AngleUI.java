// Stand-in for the com.angle engine (renders nothing): the root object of a screen.
package com.angle;

import android.view.MotionEvent;

/** The root the surface view steps, draws and sends touches to (see AngleSurfaceView.setUI). */
public class AngleUI extends AngleObject {
	public AngleActivity mActivity;

	public AngleUI(AngleActivity activity) {
		mActivity = activity;
	}

	/** Touches on the surface view arrive here; subclasses route them. */
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
}
