// Stand-in for the com.angle engine (renders nothing): hands out texture ids and texture objects.
package com.angle;

import android.content.Context;
import android.graphics.BitmapFactory;

import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;

/** Ids come from a counter starting at 1 (shared with the GL stand-in's glGen* calls). */
public class AngleTextureEngine {
	private static final AtomicInteger sNextId = new AtomicInteger(1);
	private final Context mContext;

	public AngleTextureEngine(Context context) {
		mContext = context;
	}

	static int nextId() {
		return sNextId.getAndIncrement();
	}

	/** An unlinked texture for a drawable; its size is read from the resource (1024x1024 if that fails). */
	public AngleTexture createTextureFromResourceId(int resId) {
		return new ResourceTexture(this, resId);
	}

	/** Nothing to keep: without a real GL context no texture is ever lost. */
	public void registerTexture(AngleTexture t) {
	}

	public void deleteTexture(AngleTexture t) {
		if (t != null)
			t.mHWTextureID = -1;
	}

	private static final class ResourceTexture extends AngleTexture {
		private final int mResId;

		ResourceTexture(AngleTextureEngine engine, int resId) {
			super(engine);
			mResId = resId;
		}

		@Override
		public void linkToGL(GL10 gl) {
			if (mWidth <= 0) {
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				try {
					Context c = mTextureEngine.mContext != null ? mTextureEngine.mContext : AngleSurfaceView.mContext;
					BitmapFactory.decodeResource(c.getResources(), mResId, o);
				} catch (RuntimeException e) {
					o.outWidth = 0;
				}
				mWidth = o.outWidth > 0 ? o.outWidth : 1024;
				mHeight = o.outHeight > 0 ? o.outHeight : 1024;
			}
			super.linkToGL(gl);
		}
	}
}
