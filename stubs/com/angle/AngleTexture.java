// Stand-in for the com.angle engine (renders nothing): a texture that gets an id but uploads nothing.
package com.angle;

import android.graphics.Bitmap;
import android.util.Log;

import javax.microedition.khronos.opengles.GL10;

/**
 * mHWTextureID is -1 until linkToGL, then an id >= 1 from the engine's counter (never from GL).
 * create() is the pixel source; it is called once, on the first link, and its bitmap only gives
 * the size.
 */
public class AngleTexture {
	public int mHWTextureID = -1;
	public int mWidth, mHeight;
	protected AngleTextureEngine mTextureEngine;
	private boolean mCreated;

	public AngleTexture(AngleTextureEngine engine) {
		mTextureEngine = engine;
	}

	public Bitmap create() {
		return null;
	}

	public void linkToGL(GL10 gl) {
		if (mHWTextureID > 0)
			return;
		if (!mCreated) {
			mCreated = true;
			try {
				Bitmap b = create();
				if (b != null) {
					mWidth = b.getWidth();
					mHeight = b.getHeight();
				}
			} catch (RuntimeException | LinkageError e) {
				Log.w("AngleTexture", "create() failed for " + getClass().getSimpleName(), e);
			}
		}
		mHWTextureID = AngleTextureEngine.nextId();
	}
}
