// Stand-in for the com.angle engine (renders nothing): the activity that holds the surface view.
package com.angle;

import android.app.Activity;
import android.os.Bundle;

/** Creates mGLSurfaceView as the content view; frames run between onResume and onPause. */
public class AngleActivity extends Activity {
	public AngleSurfaceView mGLSurfaceView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGLSurfaceView = new AngleSurfaceView(this);
		setContentView(mGLSurfaceView);
		mGLSurfaceView.requestFocus();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mGLSurfaceView.onResume();
	}

	@Override
	protected void onPause() {
		mGLSurfaceView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mGLSurfaceView.onPause();
		super.onDestroy();
	}
}
