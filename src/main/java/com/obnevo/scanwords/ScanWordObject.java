/*
 * Shows one scanword puzzle as a pannable, zoomable screen object and passes touches, keys and
 * voice results to it. The view state is dx/dy (the pivot point on screen), the pivot in scanword
 * coordinates, and the scale; the scanword's top-left on screen is dx - pivot * scale.
 * onTouchEvent changes this state directly, and step animates it through fling, move and zoom
 * targets, long-click help, autosave and a timeout for the floating buttons. draw clamps the state
 * with testBorders, pushes it into mScan and draws the scanword with a header; dragging well past
 * a side edge switches to a neighbouring scanword. erase, destroy, getScan and several other
 * methods use mScan without a null check, so they need a successful loadScan first.
 */
package com.obnevo.scanwords;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.angle.AngleVector;
import com.dorvifen.R;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

class ScanWordObject extends ScreenObject implements IPressButton {
	/**
	 * Milliseconds a press must be held for a long click; step starts showing hint progress at
	 * 2000 ms (this minus 3000).
	 */
	private static final long LONG_CLICK_DELAY = 5000;

	/**
	 * draw holds this lock while it clamps the view, pushes it into the scanword and draws.
	 */
	public final Object sync = new Object();
	/**
	 * Screen position of the pivot point, not of the top-left corner; getScreenX and getScreenY
	 * subtract pivot * scale.
	 */
	public float dx = 0; //position of scan
	public float dy = 0;

	private float scale = 1;
	/**
	 * Zero means not yet computed; testBorders fills it on first use, and cleanField resets it to
	 * zero so a scanword of a new size gets its own minimum.
	 */
	private float minScale = 0;
	/**
	 * Pivot in unscaled scanword coordinates; scaling keeps this point fixed on screen.
	 */
	private AngleVector pivot = new AngleVector();
	/**
	 * -1 means no scale animation is running.
	 */
	private float goToScale = -1;
	private float scaleSpeed = 0;
	private float goToX = -1;
	private float goToY = -1;
	private float speedX = 0;
	private float speedY = 0;

    /**
     * Step calls left per axis; each step call adds speedX/speedY to dx/dy until these reach zero.
     */
    private float mStepsLeftX = 0;
    private float mStepsLeftY = 0;

	private boolean isTouchMoving = false;
	private long mLastClick = 0;
	/**
	 * Non-zero while the current press still qualifies as a tap or long click; moving, a second
	 * finger, release or a fired long click set it to 0.
	 */
	private long mLongClickStart = 0;
	private AngleVector mClickPosition = new AngleVector();
	private int mClickCounts = 0;
	int mPrevAction = -1;
	private long lastSave = System.currentTimeMillis();
	/**
	 * Counts step calls, not time, until both floating buttons are removed.
	 */
	private int onscreenKeyStepsLeft = 0;
	/**
	 * Last completion percent written into the header; -1 makes the first draw rebuild the text.
	 */
	int percent = -1;

	/**
	 * Fling speed in pixels per step call, set on a quick release and decayed in step.
	 */
	private float mScrollSpeedX;
	private float mScrollSpeedY;
	private boolean isScrolling;
	/**
	 * Offset from the finger to the scanword's top-left, kept so a drag moves the picture without
	 * a jump.
	 */
	private float mDiffX;
	private float mDiffY;
	/**
	 * An ACTION_UP counts as a tap only if the scale still equals this value.
	 */
	private float mScaleAtDown = 1f;
	/**
	 * Set when a neighbouring scanword is requested, so testBorders asks only once; loadScan
	 * clears it.
	 */
	private boolean loadingNext;
	private BaseScanword mScan;
	private SButton mKeyboardButton;
	private AngleSurfaceView mGLSurfaceView;
	private Context mContext;
	private AngleString aName;
    private SButton mVoiceButton;

    /**
     * Size is taken from the surface view here. The header starts hidden, and both floating
     * buttons get this object as their press listener, so their presses come back through
     * itemPressed.
     */
    public ScanWordObject(AngleSurfaceView glSurfaceView, Context context) {
		mGLSurfaceView = glSurfaceView;
		mContext = context;
		width = mGLSurfaceView.getWidth();
		height = mGLSurfaceView.getHeight();
		aName = new AngleString(Game.headerFont30, Game.r.getString(R.string.naming), 0, 0, 0);
		aName.setScale(0.7f);
		aName.doDraw = false;
		aName.color(1, 1, 1, 0.9f);
		mKeyboardButton = new SButton(mGLSurfaceView, mContext, "", 8, 0, this);
        mVoiceButton = new SButton(mGLSurfaceView, mContext, "", 15, 1, this);
	}


    /**
     * minScale fits the whole scanword on screen: for a 480x800 surface and a 960x1200 scanword,
     * kX = 0.5 and kY = 0.667, so minScale = 0.5, never below 0.1.
     */
    private void testBorders() {
		if (minScale == 0) {
			float kX = ((float) mGLSurfaceView.getWidth() / (float) mScan.w);
			float kY = ((float) mGLSurfaceView.getHeight() / (float) mScan.h);
			if (kX < kY)
				minScale = kX;
			else
				minScale = kY;
			if (minScale < 0.1f)
				minScale = 0.1f;
		}
		if (scale < minScale)
			setScale(minScale);

		float w = mScan.w * scale;
		float h = mScan.h * scale;
		// The top edge may go no lower than H/2 + h/2 and the bottom edge no higher than H/2 -
		// h/2; for H = 800 and h = 600 the top y stays between -500 and 1100.
		float top = mGLSurfaceView.getHeight() / 2f + h / 2;
		if (top < 0)
			top = 0;
		float bottom = mGLSurfaceView.getHeight() / 2f - h / 2;
		if (bottom > mGLSurfaceView.getHeight())
			bottom = mGLSurfaceView.getHeight();
		// When the scaled width is at least the screen width, left is 0 and right is the width, so
		// no edge can be pulled inside. When it is narrower, x is pinned to the centred slot: W =
		// 480 and w = 300 give left = 90, right = 390, x = 90.
		float left = mGLSurfaceView.getWidth() / 2f - w / 2;
		if (left < 0)
			left = 0;
		float right = mGLSurfaceView.getWidth() / 2f + w / 2;
		if (right > mGLSurfaceView.getWidth())
			right = mGLSurfaceView.getWidth();

		float y = getScreenY();
		float x = getScreenX();

		if (y > top) {
			y = top;
		} else if (y + h < bottom) {
			y = bottom - h;
		}
		if (x > left) {
			// Pulling the left edge in by more than 85% of roWidth while attached asks for the
			// previous scanword. IDs are walked downward past fake or blocked grids until a
			// playable one or null is found.
			if (!loadingNext && x - left > AngleSurfaceView.roWidth * 0.85f && getParent() != null) {
				int k = JustScanwords.mCurrentScanwordId - 1;
				ScanWordGrid s = Game.mDB.getScanWord(k);
				while (s != null && (s.isFake() || s.isBlocked()))
					s = Game.mDB.getScanWord(--k);
				if (s != null && (!s.isFake() && !s.isBlocked())) {
					loadingNext = true;
					Game.mScanUI.showWait = true;
					JustScanwords.mCurrentScanwordId = k;
					Game.mScanUI.setAction(JustScanwords.GameAction.ReLoadScanWord);
				}
			}
			x = left;
		} else if (x + w < right) {
			// Mirror of the left case: pulling the right edge in asks for the next playable
			// scanword with a higher ID.
			if (!loadingNext && right - w - x > AngleSurfaceView.roWidth * 0.85f && getParent() != null) {
				int k = JustScanwords.mCurrentScanwordId + 1;
				ScanWordGrid s = Game.mDB.getScanWord(k);
				while (s != null && (s.isFake() || s.isBlocked()))
					s = Game.mDB.getScanWord(++k);
				if (s != null && (!s.isFake() && !s.isBlocked())) {
					loadingNext = true;
					Game.mScanUI.showWait = true;
					JustScanwords.mCurrentScanwordId = k;
					Game.mScanUI.setAction(JustScanwords.GameAction.ReLoadScanWord);
				}
			}
			x = right - w;
		}
		// dx/dy are rewritten only when the clamped corner differs after rounding to whole pixels,
		// so sub-pixel differences leave the position untouched.
		if ((int) (0.5f + x) != (int) (getScreenX() + 0.5f)
			|| (int) (0.5f + y) != (int) (getScreenY() + 0.5f)) {
			dx = x + pivot.mX * scale;
			dy = y + pivot.mY * scale;
		}
	}

	@Override
	public void added() {
		doDraw = true;
		super.added();
	}

	/**
	 * Saves and releases the scanword, then resets the view to scale 1, origin and zero pivot, so
	 * the next scanword starts unzoomed. mScan keeps pointing at the released object.
	 */
	public void cleanField() {
		if (mScan != null) {
			mScan.save();
			mScan.release();
			minScale = 0;
			setScale(1);
			dx = 0;
			dy = 0;
			pivot.mX = 0;
			pivot.mY = 0;
		}
	}

	/**
	 * Saves, removes images and clears the database record, then nulls mGrid so getScanId returns
	 * 0. mScan itself stays set.
	 */
	public void deleteScanword() {
		if (mScan != null) {
			if (mScan.mGrid != null) {
				mScan.save();
				mScan.deleteImages();
				Game.mDB.clearScanWord(mScan.mGrid);
				mScan.mGrid = null;
			}
		}
	}

	public void destroy() {
		mScan.release();
	}

	public boolean doClick(MotionEvent event) {
		// Screen to scanword coordinates: a touch at x = 300 with the top-left at 100 and scale 2
		// gives 100.
		int x = (int) ((event.getX() - getScreenX()) / scale);
		int y = (int) ((event.getY() - getScreenY()) / scale);
		// A tap counts only while mLongClickStart is still set, meaning the press has not moved
		// over 50 px or fired a long click. Returning false lets onTouchEvent treat the tap as a
		// possible double tap on empty space.
		if (mScan == null || mScan.isReleased() || x <= 0 || x >= mScan.w || y <= 0 || y >= mScan.h || mLongClickStart == 0)
			return false;
		mScan.doClick(x, y);
		doDraw = true;
		// With keyboard type 3 and no keyboard shown, a tap puts the keyboard button at the cursor
		// and keeps it for 1000 step calls.
		if (Settings.KEYBOARD_TYPE == 3 && !keyboardVisible()) {
			mKeyboardButton.x = mScan.getCursorScreenPos().mX;
			mKeyboardButton.y = mScan.getCursorScreenPos().mY;
			if (mKeyboardButton.mParent == null) {
				addObject(mKeyboardButton);
				mKeyboardButton.mBaseScale = AngleSurfaceView.rScale;
			}
			onscreenKeyStepsLeft = 1000;
		}
        if (Settings.USE_VOICE && !keyboardVisible() && !Settings.USE_KEYBOARD) {
            mVoiceButton.x = mScan.getCursorScreenPos().mX;
            mVoiceButton.y = mScan.getCursorScreenPos().mY;
            // If the keyboard button is shown, the voice button sits to its right, offset by the
            // button's width plus 2 pixels.
            if (mKeyboardButton.getParent() != null) {
                mVoiceButton.x = mScan.getCursorScreenPos().mX + mKeyboardButton.getWidth() + 2f;
            }
            if (mVoiceButton.mParent == null) {
                addObject(mVoiceButton);
                mVoiceButton.mBaseScale = AngleSurfaceView.rScale;
            }
            onscreenKeyStepsLeft = 1000;
        }
		return true;
	}

	@Override
	public void draw(GL10 gl) {
		if (!mDie && mScan != null) {
			synchronized (sync) {
				testBorders();
				mScan.mPosition.set(dx, dy);
				mScan.setScale(scale);
				mScan.setPivot(pivot.mX, pivot.mY);
				// The floating buttons are re-anchored to the cursor every frame, so they follow
				// panning and zooming.
				if (Settings.KEYBOARD_TYPE == 3
					&& mKeyboardButton.getParent() != null) {
					mKeyboardButton.x = mScan.getCursorScreenPos().mX;
					mKeyboardButton.y = mScan.getCursorScreenPos().mY;
				}
                if (Settings.USE_VOICE
                        && mVoiceButton.getParent() != null) {
                    mVoiceButton.x = mScan.getCursorScreenPos().mX;
                    mVoiceButton.y = mScan.getCursorScreenPos().mY;
                    if (mKeyboardButton.getParent() != null) {
                        mVoiceButton.x = mScan.getCursorScreenPos().mX + mKeyboardButton.getWidth() + 2f;
                    }
                }
				mScan.draw(gl);
				// The header is drawn only while the scanword's top edge is below the screen top.
				if (getScreenY() > 0) {
					float panelHeight = 0;
					if (mScan instanceof CrossKeyword) {
						panelHeight = ((CrossKeyword) mScan).mKeyPanel.getHeight();
					}
					if (mScan instanceof CrossClassic) {
						panelHeight = 25;
					}
					aName.mPosition.mX = 2;
					aName.mPosition.mY = getRealScreenY() - aName.getHeight();
					// The header sits above the scanword but no lower than one line height minus 4
					// plus the panel height (the key panel for CrossKeyword, 25 for CrossClassic).
					if (aName.mPosition.mY > aName.getHeight() / aName.linesCount() - 4 + panelHeight) {
						aName.mPosition.mY = aName.getHeight() / aName.linesCount() - 4 + panelHeight;
					}
					// The text is rebuilt only when the completion percent changes, not every
					// frame.
					if (mScan.mPercentComplete != percent) {
						percent = mScan.mPercentComplete;
						aName.set(mScan.mGrid.mName + "\n" + Game.r.getString(R.string.scan_ready_for) + " " + percent + "%.");
					}
					aName.draw(gl);
				}
				super.draw(gl);
			}
			// After this, hasDraw relies on touch movement, the scanword or the children to ask
			// for another frame.
			doDraw = false;
		}
	}

	public void erase() {
		mScan.erase();
	}

	public float getRealScreenY() {
		// Uses the position and pivot last pushed into the scanword by draw, not the current
		// dx/dy.
		return mScan.mPosition.mY - mScan.mPivot.mY * mScan.getScale();
	}

	public float getScale() {
		return scale;
	}

	public ScanWordGrid getScan() {
		return mScan.mGrid;
	}

	public int getScanId() {
		return mScan != null && mScan.mGrid != null ? mScan.mGrid.mID : 0;
	}

	public String getScanName() {
		return mScan.mGrid.mName;
	}

	public int getScanWidth() {
		return mScan.w;
	}

	public float getScreenX() {
		// For dx = 250, pivot.mX = 100 and scale 1.5, the left edge is at 100.
		return dx - pivot.mX * scale;
	}

	public float getScreenY() {
		return dy - pivot.mY * scale;
	}

	@Override
	public boolean hasDraw() {
		return doDraw || isTouchMoving || mScan.shouldDraw() || super.hasDraw();
	}

	public void hideKeyboard() {
		if (mScan != null)
			mScan.hideKeyboard();
	}

	@Override
	public void itemPressed(int id, ScanWordGrid g) {
		// Id 0 toggles the keyboard and id 1 starts a voice request; each then removes the button
		// that was pressed.
		switch (id) {
			case 0:
				if (mScan != null){
                    mScan.toggleKeyboard();
                }
                removeObject(mKeyboardButton);
			break;
            case 1:
                Game.Instance.voiceRequest();
                removeObject(mVoiceButton);
                break;
        }
	}

	public void keyEnter(int keyCode) {
        // Passes a bare key code with no KeyEvent; voiceEnter passes recognised strings the same
        // way.
        mScan.keyPress(null, null, keyCode);
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// While a scanword exists, its answer is returned and the superclass is not consulted.
		if (mScan != null)
			return mScan.keyPress(event, null);
		return super.keyPressed(event);
	}

	public boolean keyboardVisible() {
		return mScan != null && (mScan.keyVisible || mScan.keyb != null && mScan.keyb.getParent() != null);
	}

	public void load(List<Object[]> data) {
		// Values are read by position, not by name, in loadKeys order: scale, pivot x, pivot y,
		// dx, dy; each must be a Float. setScale still applies its range check.
		setScale((Float) data.get(0)[1]);
		pivot.mX = (Float) data.get(1)[1];
		pivot.mY = (Float) data.get(2)[1];
		dx = (Float) data.get(3)[1];
		dy = (Float) data.get(4)[1];
		doDraw = true;
	}

	/**
	 * Name/default template shared by load and save, which fill the same five slots.
	 */
	public List<Object[]> loadKeys() {
		List<Object[]> data = new ArrayList<Object[]>(5);
		data.add(new Object[] { "scale", 0.0f });
		data.add(new Object[] { "pivot_x", 0.0f });
		data.add(new Object[] { "pivot_y", 0.0f });
		data.add(new Object[] { "pos_x", 0.0f });
		data.add(new Object[] { "pos_y", 0.0f });
        return data;
	}

	public void loadScan(ScanWordGrid grid) {
        try {
            mScan = BaseScanword.createScanword(grid, mGLSurfaceView, mContext, this);
            if (mScan == null) {
                // A null scanword shows an error whose action deletes it and clears the record; an
                // exception deletes the record and returns to the browser.
                Game.Instance.showDialog(101, Game.r.getString(R.string.error), Game.r.getString(R.string.err_grid_error), JustScanwords.GameAction.DeleteScanword);
                if (grid != null) {
                    Game.mDB.clearScanWord(grid);
                }
                return;
            }
            mScrollSpeedX = 0;
            mScrollSpeedY = 0;
            loadingNext = false;
        } catch (Exception e) {
            Game.Instance.showDialog(101, Game.r.getString(R.string.error), Game.r.getString(R.string.err_grid_error), JustScanwords.GameAction.None);
            if (grid != null) {
				Game.mDB.deleteScanWord(grid);
            }
            e.printStackTrace();
            Log.e(Game.TAG, e.getMessage(), e);
            Game.mScanUI.setAction(JustScanwords.GameAction.LoadBrowser);
            return;
        }

		mScan.percentComplete();
		// This uses the previously shown percent; draw replaces the text once mPercentComplete
		// differs from percent.
		aName.set(grid.mName + "\n" + Game.r.getString(R.string.scan_ready_for) + " " + percent + "%.");
	}

    /**
     * Relative move spread over step calls: x = 100 with step = 10 moves 10 pixels per call for 10
     * calls; an axis with zero offset gets no steps.
     */
    public void move(float x, float y, float step) {
        goToX = dx + x;
        goToY = dy + y;
        speedX = x != 0 ? (x / step) : 0;
        speedY = y != 0 ? (y / step) : 0;
        mStepsLeftX = x != 0 ? step : 0;
        mStepsLeftY = y != 0 ? step : 0;
        doDraw = true;
    }

    /**
     * Absolute target for dx/dy; an axis whose target is 0 is not moved, and (0, 0) does nothing.
     */
    public void moveTo(float x, float y, float step) {
		if(x!=0 || y!=0) {
			goToX = x;
			goToY = y;
			speedX = x != 0 ? ((goToX - dx) / step) : 0;
			speedY = y != 0 ? ((goToY - dy) / step) : 0;
			mStepsLeftX = x != 0 ? step : 0;
			mStepsLeftY = y != 0 ? step : 0;
			doDraw = true;
		}
    }

	/**
	 * Ring buffer of the last five first-pointer positions; ACTION_MOVE averages the non-zero
	 * entries to smooth jitter, so zero marks an empty slot.
	 */
	int normIdx;
	float[] mNormBufferX = new float[5];
	float[] mNormBufferY = new float[5];
	private boolean isScaling;
	private double mStartDistance;
	private float mBaseScale;
	private long mSavedTime;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Children such as the floating buttons get the event first; this object handles it only
		// when they do not.
		if (!super.onTouchEvent(event)) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				// A fresh press or the second finger lifting restarts the drag; only ACTION_DOWN
				// records the origin, time and scale used for tap and fling detection.
				case MotionEvent.ACTION_POINTER_2_UP:
					isScrolling = true;
					mScrollSpeedX = 0;
					mScrollSpeedY = 0;
					mLongClickStart = System.currentTimeMillis();
					for (int i = 0; i < mNormBufferX.length; i++) {
						mNormBufferX[i] = 0;
						mNormBufferY[i] = 0;
					}
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						isScaling = false;
						mSavedTime = System.currentTimeMillis();
						mScaleAtDown = scale;
						mClickPosition.mX = event.getX();
						mClickPosition.mY = event.getY();
					}

					mDiffX = event.getX() - getScreenX();
					mDiffY = event.getY() - getScreenY();
					// More than 1000 ms since the last press or release restarts double-tap
					// counting.
					if (System.currentTimeMillis() - mLastClick > 1000) {
						mLastClick = System.currentTimeMillis();
						mClickCounts = 0;
					}
					break;

				case MotionEvent.ACTION_MOVE:
					mNormBufferX[normIdx] = event.getX(0);
					mNormBufferY[normIdx++] = event.getY(0);
					if (normIdx == mNormBufferY.length)
						normIdx = 0;
					int c = 0;
					float px = 0;
					float py = 0;
					for (int i = 0; i < mNormBufferX.length; i++) {
						if (mNormBufferX[i] != 0) {
							px += mNormBufferX[i];
							py += mNormBufferY[i];
							c++;
						}
					}
					px /= c;
					py /= c;
					try {
						// Once the averaged point moves over 50 px from the press, the press can
						// no longer be a tap or long click.
						if (Math.sqrt(Math.pow(mClickPosition.mX - px, 2) + Math.pow(mClickPosition.mY - py, 2)) > 50) {
							mLongClickStart = 0;
						}
					} catch (Exception e) {
						mLongClickStart = 0;
					}
					if (event.getPointerCount() == 2) {
						isScaling = true;
						isTouchMoving = true;
						// Pinch scale is the base scale times the current distance over the
						// starting distance: 200 px growing to 300 px at base 1 gives 1.5.
						double d = Math.sqrt(Math.pow(px - event.getX(1), 2) + Math.pow(py - event.getY(1), 2));
						setScale((float) (mBaseScale * (d / mStartDistance)));
					} else if (event.getPointerCount() == 1) {
						isTouchMoving = true;
						setPosition(px - mDiffX, py - mDiffY);
					}
					break;

				case MotionEvent.ACTION_UP:
					for (int i = 0; i < mNormBufferX.length; i++) {
						mNormBufferX[i] = 0;
						mNormBufferY[i] = 0;
					}
					int ms = (int) (System.currentTimeMillis() - mLastClick);
					// A release is a tap only if the scale did not change and the finger moved
					// under 20 px. If doClick does not take it, a second tap within 1000 ms
					// toggles the sub-menu.
					if (mScaleAtDown == scale && mClickPosition.distance(event.getX(), event.getY()) < 20) {
						if (ms < 1000)
							mClickCounts++;
						else {
							mClickCounts = 0;
						}
						if (!doClick(event)) {
							if (mClickCounts == 2) {
								Game.mScanUI.setAction(JustScanwords.GameAction.ToggleSubMenu);
								mClickCounts = 0;
							}
							if (mScan != null)
								mScan.hideKeyboard();
						}
					}
					mLastClick = System.currentTimeMillis();
					mLongClickStart = 0;
					isScrolling = false;
					if (!isScaling) {
						ms = (int) (System.currentTimeMillis() - mSavedTime);
						// Fling speed is the displacement per ms times 20, per step call: 100 px
						// in 200 ms gives 10 per step; gestures of 500 ms or longer, or pinches,
						// do not fling.
						if (ms < 500) {
							float kx = event.getX() - mClickPosition.mX;
							float ky = event.getY() - mClickPosition.mY;
							mScrollSpeedX = (kx / ms) * 20;
							mScrollSpeedY = (ky / ms) * 20;
						}
					}

					isTouchMoving = false;
					break;

				case MotionEvent.ACTION_POINTER_2_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					isScaling = true;
					mStartDistance = Math.sqrt(Math.pow(event.getX(0) - event.getX(1), 2) + Math.pow(event.getY(0) - event.getY(1), 2));
					mBaseScale = getScale();
					float x = (int) ((event.getX(0) + event.getX(1)) / 2);
					float y = (int) ((event.getY(0) + event.getY(1)) / 2);
					// The pivot moves to the midpoint between the fingers so the zoom centres
					// there; setPivot keeps the picture still.
					setPivot(x, y);
					mDiffX = x - getScreenX();
					mDiffY = y - getScreenY();
					mLongClickStart = 0;
					break;

				case MotionEvent.ACTION_POINTER_UP:
					for (int i = 0; i < mNormBufferX.length; i++) {
						mNormBufferX[i] = 0;
						mNormBufferY[i] = 0;
					}
					// After a finger lifts, the drag offset is recomputed from pointer index 1.
					mDiffX = event.getX(1) - getScreenX();
					mDiffY = event.getY(1) - getScreenY();
					break;
			}

			// three fingers on a move or on the third pointer going down reset the view
			if ((event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_POINTER_3_DOWN)
					&& event.getPointerCount() == 3) {
				setPivot(0, 0);
				setScale(1);
				setPosition(mGLSurfaceView.getWidth() / 2 - getScanWidth() / 2, 0);
			}
			mPrevAction = event.getAction();
		}
		// Every event is reported as consumed.
		return true;
	}

	public void reLoadScan(ScanWordGrid scanWord) {
		if (scanWord != null) {
			cleanField();
			loadScan(scanWord);
			doDraw = true;
		}
	}

	public List<Object[]> save() {
		List<Object[]> data = null;
		// Returns null when no live scanword is loaded; callers must expect that.
		if (mScan != null && !mScan.isReleased()) {
			data = loadKeys();
			data.get(0)[1] = scale;
			data.get(1)[1] = pivot.mX;
			data.get(2)[1] = pivot.mY;
			data.get(3)[1] = dx;
			data.get(4)[1] = dy;
			mScan.save();
		}
		return data;
	}

    public void setGoToPosition(float x, float y, float step) {
        // The target is a top-left corner, turned into a dx/dy target by adding pivot * scale;
        // both axes always move for step calls.
        goToX = x + pivot.mX * scale;
        goToY = y + pivot.mY * scale;
        speedX = ((goToX - dx) / step);
        speedY = ((goToY - dy) / step);
        mStepsLeftX = step;
        mStepsLeftY = step;
        doDraw = true;
    }

    public void setGoToScale(float scale, float speed) {
        goToScale = scale;
        // speed is a step count: going from 1 to 2 with speed 20 changes the scale by 0.05 per
        // step call.
        scaleSpeed = (goToScale - this.scale) / speed;
        doDraw = true;
    }

    public void setPivot(float x, float y) {
        // The new pivot is converted to scanword coordinates, then the old top-left is restored,
        // so moving the pivot does not move the picture.
        float prevX = getScreenX();
        float prevY = getScreenY();
        pivot.mX = tX(x);
        pivot.mY = tY(y);
        if (Float.isNaN(pivot.mX))
            pivot.mX = 0;
        if (Float.isNaN(pivot.mY))
            pivot.mY = 0;
        setPosition(prevX, prevY);
        doDraw = true;
    }

    public void setPosition(float x, float y) {
        // Takes the top-left corner and stores it as the pivot's screen point.
        if (Float.isNaN(x))
            x = 0;
        if (Float.isNaN(y))
            y = 0;
        dx = x + pivot.mX * scale;
        dy = y + pivot.mY * scale;
        doDraw = true;
    }

    public void setScale(float newScale) {
        // Out-of-range values reset to 1 instead of being clamped, so a pinch past 20 jumps back
        // to 1.
        if (Float.isNaN(newScale) || newScale < 0.1 || newScale > 20)
            newScale = 1;
        scale = newScale;
        doDraw = true;
    }

	public void setScaleByCursor(float newScale) {
		// Zooms about the screen centre.
		setPivot(mGLSurfaceView.getWidth() / 2, mGLSurfaceView.getHeight() / 2);
		setScale(newScale);
		doDraw = true;
    }

	public void start() {
		if (mScan != null) {
			mScan.reloadImages();
		}
	}

	@Override
	public void step(float deltaT) {
		long current = System.currentTimeMillis();
		// Fling slows by 6% per step call until both speeds fall to 0.2 or below.
		if (Settings.USE_INERTION_SCROLL && !isScrolling && (Math.abs(mScrollSpeedX) > 0.2f || Math.abs(mScrollSpeedY) > 0.2f)) {
			mScrollSpeedX *= 0.94f;
			mScrollSpeedY *= 0.94f;
			dx += mScrollSpeedX;
			dy += mScrollSpeedY;
			doDraw = true;
		}
		if (Settings.ENABLE_HELP) {
			if (mLongClickStart != 0 && mScan != null) {
				if (current - mLongClickStart > LONG_CLICK_DELAY - 3000) {
					if (!ToolWait.mInstance.isVisible()) {
						ToolWait.show();
					}
					// Progress runs from 0 at 2000 ms of holding to 100 at 5000 ms; 3500 ms gives
					// 50%.
					ToolWait.setPercent((int) (((3000 - (LONG_CLICK_DELAY - (current - 
							mLongClickStart)))) / 3000f * 100), Game.r.getString(R.string.hint));
				}
				if (mLongClickStart != 0 && current - mLongClickStart > LONG_CLICK_DELAY) {
					mLongClickStart = 0;
					// The long click uses the original press point and fires only inside the
					// scanword.
					float x = (int) ((mClickPosition.mX - getScreenX()) / scale);
					float y = (int) ((mClickPosition.mY - getScreenY()) / scale);
					if (x > 0 && x < mScan.w && y > 0 && y < mScan.h)
						mScan.doLongClick(x, y);
				}
				doDraw = true;
			} else if (ToolWait.mInstance.isVisible() && ToolWait.mInstance.percent != 0) {
				mLongClickStart = 0;
				ToolWait.hide();
				doDraw = true;
			}
		}
		// Autosave every 300000 ms while a scanword is loaded.
		if (mScan != null && current - lastSave > 300000) {
			lastSave = current;
			mScan.save();
		}
		// onscreenKeyStepsLeft counts step calls, not milliseconds. Reaching 0 removes both floating
		// buttons.
		if (onscreenKeyStepsLeft > 0) {
			onscreenKeyStepsLeft--;
			if (onscreenKeyStepsLeft == 0) {
				removeObject(mKeyboardButton);
                removeObject(mVoiceButton);
			}
		}
		// A scale animation runs before any move animation, and neither runs while a finger is
		// moving. The speed sign flips if the scale has to move the other way, and the animation
		// ends within 0.01 of the target.
		if (goToScale != -1 && !isTouchMoving) {
			if (goToScale < scale && scaleSpeed > 0 || goToScale > scale && scaleSpeed < 0) {
				scaleSpeed = -scaleSpeed;
			}
			setScale(scale + scaleSpeed);
			if (Math.abs(scale - goToScale) <= 0.01f) {
				goToScale = -1;
			}
			doDraw = true;
        } else if ((mStepsLeftX > 0 || mStepsLeftY > 0) && !isTouchMoving) {
            if(mStepsLeftX > 0) {
                dx += speedX;
                --mStepsLeftX;
            }
            if(mStepsLeftY > 0) {
                dy += speedY;
                --mStepsLeftY;
            }
            doDraw = true;
        }

        super.step(deltaT);
	}

	public void stop() {
		// Hides the keyboard and frees images; start reloads them.
		if (mScan != null) {
			mScan.hideKeyboard();
			mScan.releaseImages();
		}
	}

	public float tX(float touchX) {
		// Inverse of the screen mapping: screen point to unscaled scanword coordinates.
		return (touchX - getScreenX()) / scale;
	}

	public float tY(float touchY) {
		return (touchY - getScreenY()) / scale;
	}

	public void toggleKeyboard() {
		if (mScan != null)
			mScan.toggleKeyboard();
	}


    public void voiceEnter(ArrayList<String> res) {
        mScan.keyPress(null, res);
    }
}
