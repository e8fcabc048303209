// Stand-in for the com.angle engine (renders nothing): a text; drawing it only reports it to the screen log.
package com.angle;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * Lays text out with the font's glyph widths: lines split on '\n' and wrapped at mDisplayWidth
 * (screen px, 0 or less = no wrap). Sizes are in screen px at the current mScale. mPosition.mY is
 * the bottom of the first line; align 1 centres on mPosition.mX.
 */
public class AngleString extends AngleObject {
	public AngleFont mFont;
	public String mString = "";
	public AngleVector mPosition = new AngleVector();
	private int mAlignment;
	public int mDisplayWidth;
	public float mScale = 1;
	public float mRed = 1, mGreen = 1, mBlue = 1, mAlpha = 1;
	public float[][] mColors;

	private ArrayList<String> mLines;
	private String mLaidText;
	private int mLaidWidth;
	private float mLaidScale;

	public AngleString(AngleFont font, String text, int x, int y, int align) {
		mFont = font;
		mPosition.set(x, y);
		mAlignment = align;
		set(text);
	}

	public AngleString(AngleFont font, String text, int x, int y, int align, float r, float g, float b, float a) {
		this(font, text, x, y, align);
		color(r, g, b, a);
	}

	public void set(String text) {
		mString = text == null ? "" : text;
	}

	public void color(float r, float g, float b, float a) {
		mRed = r;
		mGreen = g;
		mBlue = b;
		mAlpha = a;
	}

	public void setScale(float scale) {
		mScale = scale;
	}

	private float textWidth(CharSequence s) {
		float w = 0;
		if (mFont != null)
			for (int i = 0; i < s.length(); i++)
				w += mFont.charWidth(s.charAt(i));
		return w * mScale;
	}

	private ArrayList<String> lines() {
		String text = mString;
		if (mLines != null && text.equals(mLaidText) && mDisplayWidth == mLaidWidth && mScale == mLaidScale)
			return mLines;
		ArrayList<String> out = new ArrayList<String>();
		for (String para : text.split("\n", -1)) {
			if (mDisplayWidth <= 0 || textWidth(para) <= mDisplayWidth) {
				out.add(para);
				continue;
			}
			StringBuilder line = new StringBuilder();
			for (String word : para.split(" ", -1)) {
				String tryLine = line.length() == 0 ? word : line + " " + word;
				if (textWidth(tryLine) <= mDisplayWidth || line.length() == 0 && word.isEmpty()) {
					line.setLength(0);
					line.append(tryLine);
					continue;
				}
				if (line.length() > 0) {
					out.add(line.toString());
					line.setLength(0);
				}
				// A word wider than the line is broken between characters, at least one per line.
				for (int i = 0; i < word.length(); i++) {
					if (line.length() > 0 && textWidth(line.toString() + word.charAt(i)) > mDisplayWidth) {
						out.add(line.toString());
						line.setLength(0);
					}
					line.append(word.charAt(i));
				}
			}
			out.add(line.toString());
		}
		mLines = out;
		mLaidText = text;
		mLaidWidth = mDisplayWidth;
		mLaidScale = mScale;
		return out;
	}

	public int linesCount() {
		return Math.max(1, lines().size());
	}

	public int getLineHeight() {
		return mFont == null ? 0 : Math.round(mFont.mHeight * mScale);
	}

	public int getHeight() {
		return linesCount() * getLineHeight();
	}

	public int getWidthMultiLine() {
		float w = 0;
		for (String l : lines())
			w = Math.max(w, textWidth(l));
		return Math.round(w);
	}

	public int getWidth() {
		return getWidthMultiLine();
	}

	/** Renders nothing: a visible, non-empty text on the screen is reported to the frame's text log. */
	@Override
	public void draw(GL10 gl) {
		if (mString.isEmpty() || mAlpha <= 0.01f)
			return;
		int w = getWidth();
		float left = mAlignment == 1 ? mPosition.mX - w / 2f : mPosition.mX;
		float top = mPosition.mY - getLineHeight();
		int sw = AngleSurfaceView.roWidth, sh = AngleSurfaceView.roHeight;
		if (sw > 0 && sh > 0 && (left + w < 0 || left > sw || top + getHeight() < 0 || top > sh))
			return;
		AngleSurfaceView.drawnText(mString.replace("\n", " / "));
	}
}
