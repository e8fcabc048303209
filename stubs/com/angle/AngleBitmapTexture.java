// Stand-in for the com.angle engine (renders nothing): a texture from an image file.
package com.angle;

import android.graphics.BitmapFactory;

import javax.microedition.khronos.opengles.GL10;

/** Reads only the image size (at construction, and again on link while it is still unknown). */
public class AngleBitmapTexture extends AngleTexture {
	private final String mPath;

	public AngleBitmapTexture(AngleTextureEngine engine, String path) {
		super(engine);
		mPath = path;
		readSize();
	}

	private void readSize() {
		if (mPath == null)
			return;
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		try {
			BitmapFactory.decodeFile(mPath, o);
		} catch (RuntimeException e) {
			return;
		}
		if (o.outWidth > 0 && o.outHeight > 0) {
			mWidth = o.outWidth;
			mHeight = o.outHeight;
		}
	}

	@Override
	public void linkToGL(GL10 gl) {
		if (mWidth <= 0)
			readSize();
		super.linkToGL(gl);
	}
}
