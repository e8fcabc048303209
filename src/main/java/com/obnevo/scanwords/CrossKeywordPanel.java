/*
 * Shows a horizontal strip of key tiles, one for each index from 1 up of mCrossKeyword.mKeyLinks,
 * each with its key number and the letter linked to it. The panel slides in from above as step
 * moves mShift from -mTHeight to 0, and hide runs that in reverse until the panel removes itself
 * from its parent. A horizontal drag scrolls the strip, and a release leaves a fling that slows
 * down in step. A tap selects the tile under the finger and clears the crossword's cursor and word
 * selection, after which setChar writes a letter into that tile; updateKeyLetters reloads every
 * tile from mKeyLinks.
 */
package com.obnevo.scanwords;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.angle.AngleFont;
import com.angle.AngleSurfaceView;
import com.angle.AngleVector;

import java.util.ArrayList;
import java.util.Date;

import javax.microedition.khronos.opengles.GL10;

public class CrossKeywordPanel extends ScreenObject {
	Context mContext;
	AngleSurfaceView mGLSurfaceView;
	CrossKeyword mCrossKeyword;
	
	long start_time;
	float mShowSteps = 5f;
	int mTHeight = 116;
	/**
	 * The panel starts fully hidden, and mSpeed covers mTHeight in mShowSteps steps, for example
	 * 116 / 5 = 23.2 units per step.
	 */
	float mShift = -mTHeight;
	float mSpeed = mTHeight / mShowSteps;
	
	float mScale = 1;
	/**
	 * Four-int rectangles passed to G.draw; for icn, element 2 is used as the unscaled icon width
	 * (64) and the negated element 3 as its height (96).
	 */
	int[] bg_n = new int[]{1, 512, 1, -128};
	int[] icn = new int[]{384, 160, 64, -96};
	
	float mScrollTotal = 0;
	private long mLastClick = 0;
	private AngleVector mClickPosition = new AngleVector();
	private int mMinPos = 0;
	/**
	 * Recomputed in every step from the tile count, so this starting value only lasts until the
	 * first step.
	 */
	private int mMaxPos = 1024;
	int mtWidth = 100;
	ArrayList<KeyLetter> mKeyLetters = new ArrayList<KeyLetter>();
	private int mIcnSpacing = 4;
	private int mIconPadding = 10;
	
	public CrossKeywordPanel(	AngleSurfaceView GLSurfaceView, Context c, 
								CrossKeyword cc) {
		mContext = c;
		mGLSurfaceView = GLSurfaceView;
		mCrossKeyword = cc;
		
		scaleChanged(Settings.KEY_PANEL_SCALE * AngleSurfaceView.rScale);
		width = AngleSurfaceView.roWidth;
		height = mTHeight;
		// The loop starts at 1, so mKeyLinks[0] never gets a tile, and tiles keep key order
		// 1..length-1.
		for(int i = 1; i < mCrossKeyword.mKeyLinks.length; i++) {
			mKeyLetters.add(new KeyLetter((char)0, i));
		}
		
		updateKeyLetters();
	}
	
	/**
	 * Derives all sizes from the scale: at 1.5 the icon is 96 wide, spacing is 6 and padding is
	 * 15.
	 */
	private void scaleChanged(float scale) {
		mScale = scale;
		icnWidth = icn[2] * mScale;
		
		mIcnSpacing = (int) (4 * mScale);
		mIconPadding = (int) (10 * mScale);
		doDraw = true;
	}
	
	class KeyLetter {
		int[] mTIV = new int[4];
		char mChar;
		char digit1;
		char digit2;
		int mKey;
		private float fWidth;
		private float nscale;
		private float w1;
		private float w2;
		private float tx;
		private float w3;
		
		KeyLetter(char ch, int key) {
			mChar = ch;
			mKey = key;
			// Only the first two digits of the key are shown; digit2 is 0 for single-digit keys.
			String digits = "" + mKey;
			digit1 = digits.charAt(0);
			digit2 = digits.length() == 2 ? digits.charAt(1) : 0;
		}
		
		public void draw(GL10 gl, float x, float y) {
			G.bindTexture(Game.mTileTex, gl, GL10.GL_LINEAR);
			if(mSelected == this)
				mCrossKeyword.mGrid.setEmptySColor(gl);
			else
				gl.glColor4f(1, 1, 1, 1);
			G.draw(gl, icn, x, y + mIconPadding, icnWidth, -icn[3] * mScale);
			
			AngleFont f = Game.headerFont30;
			G.bindTexture(f.mTexture, gl, GL10.GL_LINEAR);
			gl.glColor4f(0.3f, 0.3f, 0.3f, 1f);
			fWidth = 0;
			nscale = f.mHeight / (30 * mScale);
			w1 = f.charWidth(digit1) / nscale;
			w2 = digit2 > 0 ? f.charWidth(digit2) / nscale : 0;
			fWidth += w1;
			// A second digit adds its width plus a 1-unit gap, and tx then centres the pair on the
			// icon.
			fWidth += w2 > 0 ? 1 + w2 : 0;
			tx = x + icnWidth / 2 - fWidth / 2;
			f.charTextureInt(digit1, mTIV);
			G.draw(
					gl, 
					mTIV, 
					tx, 
					y + mIconPadding + 5 * mScale, 
					w1, 
					30 * mScale);
			if(digit2 > 0) {
				f.charTextureInt(digit2, mTIV);
				G.draw(gl, 
						mTIV, 
						tx + w1 + 1, 
						y + mIconPadding + 5 * mScale, 
						w2, 
						30 * mScale);
			}
			
			if(mChar > 0) {
				// Icons narrower than 40 units use the smaller cross font.
				AngleFont cf = icnWidth < 40 ? Game.crossFontSmall : Game.crossFont;
				G.bindTexture(cf.mTexture, gl, GL10.GL_LINEAR);
				gl.glColor4f(0, 0.1f, 0.4f, 1f);
				w3 = cf.charWidth(mChar) / (cf.mHeight / (45 * mScale));
				tx = x + icnWidth / 2 - w3 / 2;
				cf.charTextureInt(mChar, mTIV);
				G.draw(gl, 
						mTIV, 
						tx, 
						y + mIconPadding + 40 * mScale, 
						w3, 
						45 * mScale);
			}
		}
	}
	
	private float icnWidth;
	@Override
	public float getWidth() {
		return width;
	}
	
	/**
	 * The scroll offset is zero or negative: 0 shows the first tile and -mMaxPos puts the last
	 * tile at the right edge.
	 */
	private void testBorders() {
		if(mScrollTotal < -mMaxPos) 
			mScrollTotal = -mMaxPos;
		if(mScrollTotal > mMinPos) 
			mScrollTotal = mMinPos;
	}
	
	@Override
	public void added() {
		// Restarts the slide-in from the fully hidden position each time the panel is added.
		mShift = -mTHeight;
		start_time = SystemClock.uptimeMillis();
		mSpeed = mTHeight / mShowSteps;
		commit();
	}
	
	private KeyLetter mSelected;
	private KeyLetter getSelected(float x) {
		// Screen x becomes a strip coordinate by removing the scroll, and tiles are walked left to
		// right. With padding 10, width 64 and spacing 4, the tiles cover 10–74 and 78–142, so
		// stripX 76 falls in a gap and returns null.
		int stripX = (int) (x - mScrollTotal);
		int left = mIconPadding;
		for(KeyLetter k : mKeyLetters) {
			if(stripX >= left && stripX <= (left + icnWidth)) { 
				return k;
			}
			left += icnWidth + mIcnSpacing;
		}
		return null;
	}
	
	@Override
	public void draw(GL10 gl) {
		doDraw = false;
		G.bindTexture(Game.mTileTex, gl, GL10.GL_NEAREST);
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		
		G.draw(gl, bg_n, x, y + mShift, AngleSurfaceView.roWidth, mTHeight * mScale);
		int left = mIconPadding;
		for(KeyLetter kl : mKeyLetters) {
			if(kl != null) {
				// Only tiles that overlap the screen are drawn, but left still advances for
				// skipped ones so later tiles stay in place.
				if(left + mScrollTotal + icnWidth + mIcnSpacing > 0 
						&& left + mScrollTotal < AngleSurfaceView.roWidth) {
					kl.draw(gl, left + mScrollTotal, y + mShift);
				}
			}
			left += icnWidth + mIcnSpacing;
		}
		super.draw(gl);
		
	}

	@Override
	public float getHeight() {
		return height * mScale;
	}
	
	public void hide() {
		// Starts from fully shown and moves up by mTHeight/5 per step.
		mShift = 0;
		mSpeed = mTHeight / -mShowSteps;
	}

	private float mSavedX;
	private float mSavedY;
	private float mSavedScroll;
	private long mSavedTime;
	private float mScrollSpeed;
	private boolean isScrolling;
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Touches below the panel fall through unless a drag began on it.
		if(e.getY() > getHeight() && !isScrolling)
			return false;
		
		switch (e.getAction()) 
        {
        case MotionEvent.ACTION_DOWN: 
        	isScrolling = true;
        	mSavedX = e.getX();
        	mSavedY = e.getY();
        	mSavedScroll = mScrollTotal;
        	mSavedTime = SystemClock.uptimeMillis();
        	mClickPosition.mX = e.getX();
        	mClickPosition.mY = e.getY();
        	break;
        case MotionEvent.ACTION_MOVE: 
        	int offset = (int)(e.getX() - mSavedX);
        	// The scroll follows the finger's offset from where the drag began, not the last move.
        	mScrollTotal = mSavedScroll + offset;
        	testBorders();
        	break;
        case MotionEvent.ACTION_UP: 
        	isScrolling = false;
        	int elapsedMs = (int)(SystemClock.uptimeMillis() - mSavedTime);
        	// Fling speed is the average pixels per millisecond over the gesture, times 20.
        	mScrollSpeed = (e.getX() - mSavedX) / elapsedMs * 20;
        	int dt = (int) (new Date().getTime() - mLastClick);
			if(dt < 500 && mClickPosition.distance(e.getX(), e.getY()) < 20) {
				// A tap on a gap selects nothing, which clears the previous selection.
				mSelected = getSelected(e.getX());
				mCrossKeyword.cursorX = -1;
				mCrossKeyword.cursorY = -1;
				if(mCrossKeyword.mSelectedWords != null) 
					mCrossKeyword.mSelectedWords.setSelected(false);
				mCrossKeyword.mSelectedWords = null;
				mCrossKeyword.doDraw = true;
				doDraw = true;
			}
        	break;
        }
		// Updated on every event, so the 500 ms test on release measures the time since the
		// previous event, not since the press.
		mLastClick = new Date().getTime();
		return true;
	}

	@Override
	public void step(float dt) {
		if(Settings.KEY_PANEL_SCALE * AngleSurfaceView.rScale != mScale) {
			scaleChanged(Settings.KEY_PANEL_SCALE * AngleSurfaceView.rScale);
		}
		
		// Strip length minus panel width plus both paddings: 26 tiles of 64+4 on a 480-wide screen
		// give 1768 - 480 + 20 = 1308.
		mMaxPos = (int) ((icnWidth + mIcnSpacing) * mKeyLetters.size() - getWidth() + mIconPadding * 2);
		
		if(!isScrolling && Math.abs(mScrollSpeed) > 0.2f) {
			// Friction of 6% per step until the speed drops to 0.2 or below.
			mScrollSpeed *= 0.94f;
			mScrollTotal += mScrollSpeed;
			doDraw = true;
			testBorders();
		}
		doDraw |= mSpeed != 0;
		mShift += mSpeed;
		// A panel hidden all the way up leaves its parent.
		if(mShift < -mTHeight && mSpeed < 0 && mParent != null) {
			mParent.removeObject(this);
		}
		// Overshooting either end stops the animation and snaps mShift back into [-mTHeight, 0].
		if(mShift < -mTHeight || mShift > 0)
			mSpeed = 0;
		if(mShift < -mTHeight)
			mShift = -mTHeight;
		if(mShift > 0)
			mShift = 0;
		
		super.step(dt);
	}
	
	public void updateKeyLetters() {
		for(KeyLetter kl : mKeyLetters) 
			if(kl != null) 
				kl.mChar = mCrossKeyword.mKeyLinks[kl.mKey];
		doDraw = true;
	}

	/**
	 * Returns -1 when no tile is selected, and in that case nothing is changed.
	 */
	public int setChar(char ch) {
		int key = -1;
		if(mSelected != null) {
			mSelected.mChar = ch;
			key = mSelected.mKey;
		}
		return key;
	}
	
	public void selectItemByCode(int c) {
		for(KeyLetter kl : mKeyLetters) {
			if(kl.mKey == c) {
				mSelected = kl;
				break;
			}
		}
		// If no tile has code c, mSelected keeps its old value and that tile is the one scrolled
		// to.
		ensureVisible(mSelected);
	}
	
	public void ensureVisible(KeyLetter kl) {
		int idx = mKeyLetters.indexOf(kl);
		// The tile's left edge in strip coordinates; the early return keeps the scroll when the
		// whole tile and its spacing are on screen.
		float coord = mIconPadding + idx * (icnWidth + mIcnSpacing);
		if(	mScrollTotal + coord > 0 
				&& mScrollTotal + coord + icnWidth + mIcnSpacing < getWidth())
			return;
		// Otherwise the tile's left edge is put near mid-screen: coord 1370 on a 480-wide panel
		// gives -1370 + 4 + 240 = -1126, which testBorders then clamps.
		mScrollTotal = - coord + mIcnSpacing + getWidth() / 2;
		testBorders();
		doDraw = true;
	}
}
