/*
 * Draws a strip of up to ten folder slots and lets a tap or drag choose the catalog's current
 * folder. draw moves mScroll so the current folder stays in the window, and it spreads the slots
 * over a 490-unit span. onTouchEvent and select map touch x back to a folder with the same
 * spacing. Dragging past either end sets mSlide, which step turns into scrolling and folder
 * changes at most every 100 ms.
 */
package com.obnevo.scanwords;

import android.view.MotionEvent;

import com.angle.AngleString;
import com.angle.AngleSurfaceView;

import javax.microedition.khronos.opengles.GL10;

public class Slider extends ScreenObject
{
	/**
	 * Index 2 is drawn as the width and the negation of index 3 as the height, which makes the
	 * strip 118 units tall.
	 */
	int[] slider = new int[] { 622, 118, 49, -118 };
	int[] btn_gray = new int[] { 673, 46, 46, -46 };
	int mScroll = 0;
	private long mLastSlideTime;
	private int mSlide;
	private int display_num = 10;
	private AngleString[] aNumbers = new AngleString[display_num];
	public boolean drawLight;
	boolean hookEvent = false;
	Catalog mCat;

	public Slider(Catalog cat)
	{
		this.mCat = cat;
		this.width = AngleSurfaceView.roWidth;
		this.height = -slider[3];
		for (int i = 0; i < display_num; i++) {
			aNumbers[i] = new AngleString(Game.dialogFont30, "", 0, 0, 0, 0.0f, 0.2f, 0.0f, 1.0f);
			aNumbers[i].setScale(0.20f * AngleSurfaceView.rScale);
		}
	}

	@Override
	public void added()
	{
		super.added();
	}

	@Override
	public void draw(GL10 gl)
	{
		if (!isVisible()) {
			super.draw(gl);
			return;
		}
		G.bindTexture(Game.mCatalogTexture, gl, GL10.GL_LINEAR);

		this.width = AngleSurfaceView.roWidth;
		float scale = AngleSurfaceView.rScale;
		int count = mCat.mFolders.size();
		int ind = mCat.mFolders.indexOf(mCat.mCurrentFolder);
		// Keep the current folder inside the visible window
		if (mScroll > ind) {
			mScroll = ind;
		}

		// For example, with the current folder at index 14 and mScroll at 0, mScroll becomes 5 and
		// the slots show folders 5 to 14.
		if (ind >= mScroll + display_num) {
			mScroll = ind - display_num + 1;
		}
		if (count > display_num) {
			count = display_num;
		}

		if (count > 0) {
			try {
				// The pitch is found by integer division: with 10 slots the gap is 0 and the pitch
				// 49, and with 4 slots the gap is (490-196)/4 = 73 and the pitch 122. onTouchEvent
				// and select repeat this formula, so drawing and touch mapping must change
				// together.
				int gap = (490 - count * 49) / count;
				if (mScroll > 0) {
					gl.glColor4f(1f, 1f, 1f, 0.5f);
					G.draw(gl, btn_gray, x + (17) * scale, y
							+ (43) * scale, (btn_gray[2] - 20) * scale, (-btn_gray[3] - 20) * scale);
				}
				if (mScroll + count < mCat.mFolders.size()) {
					gl.glColor4f(1f, 1f, 1f, 0.5f);
					G.draw(gl, btn_gray, x + (67) * scale
							+ display_num * (slider[2] + gap) * scale, y
							+ (43) * scale, (btn_gray[2] - 20) * scale, (-btn_gray[3] - 20) * scale);
				}

				for (int i = 0; i < count; i++) {
					if (mScroll + i == ind) {
						// The selected slot is drawn with premultiplied blending. Normal alpha
						// blending is restored right after, because the gray slots and labels
						// drawn next depend on it.
						gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
						gl.glColor4f(1f, 1f, 1f, 1f);
						G.draw(gl, slider, x + (55) * scale
								+ i * (slider[2] + gap) * scale, y, slider[2]
								* scale, -slider[3] * scale);
						gl.glBlendFunc(GL10.GL_SRC_ALPHA,
								GL10.GL_ONE_MINUS_SRC_ALPHA);
					} else {
						gl.glColor4f(1f, 1f, 1f, 0.6f);
						G.draw(gl, btn_gray, x + (56) * scale + i
								* (slider[2] + gap) * scale, y + (33)
								* scale, btn_gray[2] * scale, -btn_gray[3]
								* scale);
					}

				}
				for (int i = 0; i < count; i++) {
					aNumbers[i].mScale = 0.7f * AngleSurfaceView.rScale;
					aNumbers[i].mAlpha = mScroll + i == ind ? 1f : 0.5f;
					aNumbers[i].set(mCat.mFolders.get(mScroll + i).scanFolder.id + "");
					aNumbers[i].mPosition.mX = (x + 77 * scale + i
							* (slider[2] + gap) * scale - (aNumbers[i].getWidth() / 2f));
					aNumbers[i].mPosition.mY = (y + (65) * scale);
					aNumbers[i].draw(gl);
				}
			} catch (Exception e) {
			}
		}
		doDraw = false;
		super.draw(gl);
	}

	@Override
	public float getHeight()
	{
		return height * AngleSurfaceView.rScale;
	}

	@Override
	public float getWidth()
	{
		return width;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Once a down lands inside the strip, hookEvent keeps later moves and the up claimed even
		// outside its bounds. Other actions only report whether a drag is in progress.
		boolean flag = false;
		if(isVisible()){
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (event.getX() >= x && event.getX() <= x + getWidth()
					&& event.getY() >= y && event.getY() <= y + getHeight()) {
				hookEvent = true;
				flag = true;
				mSlide = 0;
				// Slots start 55 units in, so that margin is subtracted before x is mapped to a
				// slot. force is false for a tap and true while dragging.
				select(event.getX() - 55 * AngleSurfaceView.rScale, event.getY(), false);
			}
		} else if (hookEvent && event.getAction() == MotionEvent.ACTION_UP) {
			hookEvent = false;
			mSlide = 0;
			flag = true;
		} else if (hookEvent && event.getAction() == MotionEvent.ACTION_MOVE) {
			int count = mCat.mFolders.size();
			if (count > display_num) {
				count = display_num;
			}
			int gap = count > 0 ? (490 - count * 49) / count : 0;
			flag = true;
			// Dragging past either edge scrolls the folder list
			if (event.getX() < 55 * AngleSurfaceView.rScale) {
				mSlide = -1;
			} else if (event.getX() > 55 * AngleSurfaceView.rScale
					+ (slider[2] + gap) * AngleSurfaceView.rScale * display_num) {
				mSlide = 1;
			} else {
				mSlide = 0;
				select(event.getX() - 55 * AngleSurfaceView.rScale, event.getY(), true);
			}
		} else
			return hookEvent;
		}
		return flag;
	}

	private void select(float mx, float my, boolean force)
	{
		int count = mCat.mFolders.size();
		if (count > display_num) {
			count = display_num;
		}
		if (count == 0)
			return;
		int gap = (490 - count * 49) / count;
		// The cast truncates toward zero. At rScale 1 with pitch 49, mx 105 gives slot 2, and an
		// mx between -49 and 0 still gives slot 0. The bounds check drops any index past the last
		// folder.
		int folderIndex = (int) (mx / ((slider[2] + gap) * AngleSurfaceView.rScale));
		folderIndex += mScroll;
		if (folderIndex > -1 && folderIndex < mCat.mFolders.size()) mCat.setCurrentFolderMove(mCat.mFolders.get(folderIndex), force);
		doDraw = true;
	}

	@Override
	public void step(float delta)
	{
		if (!isVisible()) {
			super.step(delta);
			return;
		}
		// mLastSlideTime starts at 0, so the first slide step happens at once. After that, slide
		// steps are spaced by the wall clock rather than by delta.
		if (mSlide != 0 && (System.currentTimeMillis() - mLastSlideTime) > 100) {
			int count = mCat.mFolders.size();
			if (count > display_num) {
				count = display_num;
			}
			int oldScroll = mScroll;
			mScroll += mSlide;
			mScroll = mScroll < 0 ? 0 : mScroll;
			// Clamps mScroll to 0..size-count, which is 0 when every folder fits.
			mScroll = mScroll > mCat.mFolders.size() - count ? mCat.mFolders.size()
					- count
					: mScroll;
			mLastSlideTime = System.currentTimeMillis();
			if (oldScroll != mScroll) {
				// The current folder moves only if the window moved. For example, with 15 folders
				// and mScroll already at 5, a +1 slide changes nothing.
				int folderIndex = mCat.mFolders.indexOf(mCat.mCurrentFolder)
						+ mSlide;
				if (folderIndex > -1 && folderIndex < mCat.mFolders.size())
					mCat.setCurrentFolder(mCat.mFolders.get(folderIndex));
			}
			doDraw = true;
		}
		super.step(delta);
	}
}
