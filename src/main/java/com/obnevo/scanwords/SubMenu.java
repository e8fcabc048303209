/*
 * Drives a bottom strip that slides up over five steps and holds four fixed command icons, a
 * separator and one tile per recent scanword; the strip scrolls sideways by drag or fling. added
 * reloads the scanword tiles and restarts the slide-in. step advances the slide and the fling, and
 * removes the menu from its parent once it has slid back out. onTouchEvent turns drags into
 * scrolling, a downward drag into hide, and a short tap into selector.itemPressed with the item's
 * id and grid. draw and getSelected walk the same left-to-right layout, so hit tests match what is
 * drawn.
 */
package com.obnevo.scanwords;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.angle.AngleVector;
import com.dorvifen.R;

import java.util.ArrayList;
import java.util.Date;

import javax.microedition.khronos.opengles.GL10;

public class SubMenu extends ScreenObject{
	/**
	 * mShift is the strip's offset below its resting place: mTHeight hides it and 0 shows it
	 * fully. A speed of 128 / 5 = 25.6 units per step covers that distance in five steps.
	 */
	float mShowSteps = 5;
	int mTHeight = 128;
	float mShift = mTHeight;
	float mSpeed = mTHeight / mShowSteps;
	/**
	 * Each icon rectangle is left, top, width, then height negated; its width also sets the item's
	 * slot width in the layout.
	 */
	int[] bg_n = {1, 512, 1, -128};
	int[] icn_erase = {   3, 457, 73,-73};
	int[] icn_delete = {  76, 457, 73,-73};
	int[] icn_browse = { 149, 457, 73,-73};
	int[] icn_settings = { 222, 457, 73,-73};
	int[] icn_grid = { 295, 475, 74,-91};
	int[] icn_progress = { 296, 481, 1,-6};
	int[] icn_delim = {1, 388, 1, -1};
	private int[] mTextureIV = new int[4];
	IPressButton selector;
	Context mContext;
	AngleSurfaceView mGLSurfaceView;
	float mScroll = 0;
	float mScrollTotal = 0;
	private long mLastClick = 0;
	private AngleVector mClickPosition = new AngleVector();
	/**
	 * mScrollTotal is kept within [-mMaxPos, mMinPos], and mMaxPos is recomputed on every step.
	 */
	private int mMinPos = 0;
	private int mMaxPos = 1024;
	/**
	 * This fixed per-item width is used only to estimate the scroll range, not the real icon
	 * widths.
	 */
	int mtWidth = 100;
	ArrayList<SubMenuItem> mMenus = new ArrayList<SubMenuItem>();
	SubMenuItem mSelected = null;
	private int mIcnSpacing = 20;
	
	
	public SubMenu(AngleSurfaceView surfaceView, Context context, IPressButton selector){
		mContext = context;
		mGLSurfaceView = surfaceView;
		this.selector = selector;
		mMenus.add(new SubMenuItem(this, icn_erase, Game.r.getString(R.string.erase),    null, -1));
		mMenus.add(new SubMenuItem(this, icn_delete, Game.r.getString(R.string.delete),    null, -2));
		mMenus.add(new SubMenuItem(this, icn_browse, Game.r.getString(R.string.load),    null, -3));
		mMenus.add(new SubMenuItem(this, icn_settings, Game.r.getString(R.string.settings),    null, -4));
		mMenus.add(new SubMenuItem(this, icn_delim, null,    null, 0));
	}
	private SubMenuItem getSelected(float x){
		// Removes the scroll offset, then walks the items with the same spacing as draw. Items
		// without text, such as the separator, are never returned but still advance the position.
		// Example with no scroll: x 50 hits erase (20 to 93), while x 100 falls in the gap before
		// delete (113 to 186) and returns null.
		int localX = (int) (x - mScrollTotal);
		SubMenuItem ret = null;
		int r = mIcnSpacing;
		for (SubMenuItem si : mMenus){
			if (si.text != null){
				if (localX >= r && localX <= r + si.icn[2]){
					ret = si;
					break;
				}
			}
			r += si.icn[2] + mIcnSpacing;
		}
		return ret;
	}
	class SubMenuItem{
		int id = 0;
		AngleString text;
		AngleString textPercent;
		int[] icn;
		int w;
		int h;
		SubMenu m;
		ScanWordGrid grid;
		float alpha = 1f;
		int percent;
		SubMenuItem(SubMenu m, int[] icn, String text, ScanWordGrid grid, int id){
			this.icn = icn;
			this.grid = grid;
			this.m = m;
			this.id = id;
			// Grid tiles take their name and completion percent from the grid; fixed items keep
			// the given text and a percent of 0, so they draw no progress bar.
			percent = grid!=null?grid.percent:0;
			if (grid != null) text = grid.mName;
			if (text != null){
				if (text.length() > 10) text = text.substring(0, 10);
				this.text = new AngleString(grid!=null?Game.dialogFont12:Game.dialogFont16, text, 0, mGLSurfaceView.getHeight() + 12, 0);
				this.text.color(1,1,1,1);
			}
			if (grid != null){
				String str;
				if (percent > 0) str = percent + "%";
				else str = Game.r.getString(R.string.clear);
				// The currently open scanword shows the opened label in green at full alpha, and
				// every other tile is drawn grey at 0.7 alpha.
				if (this.id == JustScanwords.mCurrentScanwordId){
					str = Game.r.getString(R.string.opened);
				}else alpha = 0.7f;
				textPercent = new AngleString(Game.dialogFont12, str, 0, mGLSurfaceView.getHeight() + 12, 0);
				if (this.id == JustScanwords.mCurrentScanwordId){
					textPercent.color(0, 0.3f, 0, alpha);
				}else textPercent.color(0.3f, 0.3f, 0.3f, alpha);
				this.text.color(0, 0, 0, alpha);
				this.text.mDisplayWidth = (60);
			}
			w = this.icn[2];
			// Icon rectangles store the height negated, so h comes out positive.
			h = -this.icn[3];
		}
		public void clear(){
			m = null;
		}
		public void draw(GL10 gl, float x, float y){
			G.bindTexture(Game.mTileTex, gl, GL10.GL_LINEAR);
			gl.glColor4f(1, 1, 1, alpha);
			if (grid == null){
				gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
				if (mSelected == this){
					// A selected fixed icon grows 1.3 times about its centre; for w 73 the shift
					// is 0.15 × 73, about 11 units.
					G.draw(gl, icn, x - (w * 1.3f / 2f - w / 2f), y + 25f - (h * 1.3f / 2f - h / 2f), 1.3f * w, 1.3f * h );
				} else 	G.draw(gl, icn, x, y + 25f, w, h);
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			} else {
				G.draw(gl, icn, x, y + 33f, w, h);
			}
			if (percent > 0){
				// The progress bar is 0.6 units per percent, so 60 units at 100%.
				G.draw(gl, icn_progress, x + 5, y + 82f, .6f * percent, 6);
			}
			if (text != null){
				// A zero width causes the font texture to be linked to this GL context before the
				// width is used to place the label.
				if (text.getWidth() == 0)text.mFont.mTexture.linkToGL(gl);
				if (grid == null){
					text.mPosition.mX = (int) (x + w / 2f - text.getWidth() / 2f);
					text.mPosition.mY = (int) (y + 115f);				
				}else {
					text.mPosition.mX = (int) (x + 4f);
					text.mPosition.mY = (int) (y + 25f);
				}
				text.draw(gl);
			}
			if (textPercent != null) {
				
				textPercent.mPosition.mX = (int) (x + 9f);
				textPercent.mPosition.mY = (int) (y + 102f);				
				textPercent.draw(gl);				
			}
		}
	}
	private void testBorders(){
		// The order matters: when mMaxPos is negative, the first clamp pushes the scroll to a
		// positive value and the second brings it back to 0.
		if (mScrollTotal < -mMaxPos)mScrollTotal = -mMaxPos;
		if (mScrollTotal > mMinPos)mScrollTotal = mMinPos;
	}
	@Override
	public void added(){
		// Starts fully below the resting place, with a positive speed that slides the strip up.
		mShift = mTHeight;
		start_time = SystemClock.uptimeMillis();
		mSpeed = mTHeight / mShowSteps;
		ArrayList<ScanWordGrid> lastGames = Game.mDB.getScanWords(10);
		// keep the first five fixed items, drop the previously listed scanwords
		for (int i=5,size=mMenus.size();i<size;i++){
			// The loop runs size minus 5 times and always takes the last element, so the fixed
			// items and the separator remain; each removed tile has its menu link cleared.
			mMenus.get(mMenus.size() - 1).clear();
			mMenus.remove(mMenus.size() - 1);
		}
		commit();
		for (ScanWordGrid sg : lastGames){
			// A grid tile's id is the scanword's mID, which selector.itemPressed receives together
			// with the grid.
			mMenus.add(new SubMenuItem(this, icn_grid, null, sg, sg.mID));
		}
		commit();
	}
	@Override
	public void draw(GL10 gl){
		G.bindTexture(Game.mTileTex, gl, GL10.GL_NEAREST);
		gl.glColor4f(1, 1, 1, 1);
		// The strip and its items share the y offset roHeight + mShift - mTHeight, so they slide
		// together.
		G.draw(gl, bg_n, 0f, AngleSurfaceView.roHeight + mShift - mTHeight, AngleSurfaceView.roWidth, mTHeight);
		int r = mIcnSpacing;
		for (SubMenuItem sm : mMenus){
			if (sm != null)sm.draw(gl, r + mScrollTotal, AngleSurfaceView.roHeight + mShift - mTHeight);
			r+=sm.icn[2] + mIcnSpacing;
		}
		super.draw(gl);
	}
	long start_time;
	public void hide(){
		// Snaps the strip to fully shown and reverses the speed to -25.6, so step slides it down
		// over five steps before removing it.
		mShift = 0f;
		mSpeed = mTHeight / -mShowSteps;
	}
	private float mSavedX, mSavedY, mSavedScroll;
	private boolean isScrolling;
	private long mSavedTime;
	private float mScrollSpeed;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Handling starts only for touches in the bottom mTHeight pixels; once scrolling, later
		// events are handled anywhere until ACTION_UP.
		if (!(event.getY() < mGLSurfaceView.getHeight() - mTHeight) || isScrolling){
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				isScrolling = true;
				mSavedX = event.getX();
				mSavedY = event.getY();
				mSavedScroll = mScrollTotal;
				mSavedTime = SystemClock.uptimeMillis();
				mClickPosition.mX = event.getX();				
				mClickPosition.mY = event.getY();
				mSelected = getSelected(event.getX());
				break;
			case MotionEvent.ACTION_MOVE:
				// A drag more than 80 pixels downward hides the menu instead of scrolling it.
				if ((int)(event.getY() - mSavedY) > 80){
					hide();
					return true;
				}
				float diff = (int)(event.getX() - mSavedX);
				mScrollTotal = (mSavedScroll + diff);
				testBorders();
				mScroll = mScrollTotal % 512;
				break;
			case MotionEvent.ACTION_UP:
				isScrolling = false;
				long time = (int)(SystemClock.uptimeMillis() - mSavedTime);
				// Fling speed in units per step: 200 pixels in 100 ms gives 2 × 20 = 40.
				mScrollSpeed = ((event.getX() - mSavedX) / time) * 20;
				
				// mLastClick was set at the end of the previous handled event, so this measures
				// the time since the last down or move. Under 500 ms together with under 20 pixels
				// of travel counts as a tap.
				if ((int)(new Date().getTime() - mLastClick) < 500){
					if (mClickPosition.distance(event.getX(), event.getY()) < 20 ){
						SubMenuItem item = getSelected(event.getX());
						hide();
						if (item != null){
							selector.itemPressed(item.id, item.grid);
							if (Settings.SCAN_VIBRO_ON_MENU)Game.mVibrator.vibrate(100);
						}
					}
				}
				mSelected = null;
				break;
			}
			mLastClick = new Date().getTime();
			return true;
		}
		return false;
	}
	@Override
	public void step(float dt){
		// Example: 15 items on a 1080-pixel surface give 1500 - 1080 - 60 = 360, so scrolling
		// ranges over -360 to 0.
		mMaxPos = mtWidth * mMenus.size() - mGLSurfaceView.getWidth() - 60;
		if (!isScrolling && Math.abs(mScrollSpeed) > 0.2f){
			// The fling loses 6% per step and stops once its magnitude is 0.2 or less.
			mScrollSpeed *= 0.94f;
			mScrollTotal += mScrollSpeed;
			testBorders();
			mScroll = mScrollTotal % 512;
		}
		mShift -= mSpeed ;
		// Sliding stops at either end and mShift is clamped to [0, mTHeight]; if mShift reaches
		// mTHeight while the speed is still negative, the menu is removed from its parent.
		if (mShift <= 0 || mShift > mTHeight)mSpeed = 0;
		if (mShift < 0)mShift = 0;
		if (mShift > mTHeight)mShift = mTHeight;
		if (mShift >= mTHeight && mSpeed < 0 && mParent!=null){
			mParent.removeObject(this);
		}
		doDraw = true;
		super.step(dt);
	}
}
