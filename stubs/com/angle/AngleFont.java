// Stand-in for the com.angle engine (renders nothing): a bitmap font, measured but never rasterised.
package com.angle;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Glyph metrics come from android.graphics.Paint; where Paint gives no real sizes (legacy
 * graphics under Robolectric), every glyph is 0.6 * size wide and a line 1.25 * size high.
 * The glyph tables describe a virtual 1024-px-wide atlas; mTexture gets an id when linked.
 */
public class AngleFont {
	private static final int ATLAS_WIDTH = 1024;

	public float mFontSize;
	public int mHeight;
	public AngleTexture mTexture;
	public int[] mCharX, mCharTop, mCharLeft, mCharRight;
	private final String mChars;
	private final int mDefault;

	public AngleFont(AngleSurfaceView view, float size, Typeface typeface, String chars, int style, int border,
			int alpha, int red, int green, int blue, boolean flag) {
		mFontSize = size;
		mChars = chars == null || chars.isEmpty() ? " ?" : chars;
		AngleTextureEngine engine = view != null ? view.getTextureEngine() : null;
		mTexture = new AngleTexture(engine);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		if (typeface != null)
			paint.setTypeface(typeface);
		paint.setTextSize(size);
		Paint.FontMetrics fm = paint.getFontMetrics();
		float h = fm == null ? 0 : fm.descent - fm.ascent;
		boolean real = paint.measureText("W") >= size * 0.3f && h >= size * 0.8f;
		mHeight = Math.max(1, real ? (int) Math.ceil(h) : Math.round(size * 1.25f));
		int fallback = Math.max(1, Math.round(size * 0.6f));

		int n = mChars.length();
		mCharX = new int[n];
		mCharTop = new int[n];
		mCharLeft = new int[n];
		mCharRight = new int[n];
		int x = 0, top = 0;
		for (int i = 0; i < n; i++) {
			int w = real ? Math.max(1, Math.round(paint.measureText(mChars, i, i + 1))) : fallback;
			if (x + w > ATLAS_WIDTH) {
				x = 0;
				top += mHeight;
			}
			mCharX[i] = x;
			mCharTop[i] = top;
			mCharLeft[i] = 0;
			mCharRight[i] = w;
			x += w;
		}
		int q = mChars.indexOf('?');
		mDefault = q >= 0 ? q : 0;
	}

	/** Index of ch in the glyph tables; characters the font lacks map to '?' (or the first glyph). */
	public int c(char ch) {
		int i = mChars.indexOf(ch);
		return i >= 0 ? i : mDefault;
	}

	public int charWidth(char ch) {
		int i = c(ch);
		return mCharRight[i] - mCharLeft[i];
	}

	/** Crop rect {u, v of the bottom, width, -height} of the glyph. */
	public void charTextureInt(char ch, int[] rect) {
		int i = c(ch);
		rect[0] = mCharX[i];
		rect[1] = mCharTop[i] + mHeight;
		rect[2] = mCharRight[i] - mCharLeft[i];
		rect[3] = -mHeight;
	}
}
