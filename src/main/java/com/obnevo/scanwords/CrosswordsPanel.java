/*
 * Shows a pull-down sheet that lists the classic crossword's clues, horizontal ones first and
 * vertical ones after blank lines. The constructor builds the text once into sText, and reValidate
 * wraps it to the screen width and sizes the sheet. The sheet sits above the screen with only its
 * bottom 20 units showing. A vertical drag moves y up to 0, which fully opens it, and step applies
 * a slowing fling that is clamped between -height+20 and 0. colorString marks where each clue
 * begins and dims clues whose item is fixed.
 */
package com.obnevo.scanwords;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.angle.AngleVector;
import com.dorvifen.R;

import java.util.Date;

import javax.microedition.khronos.opengles.GL10;

public class CrosswordsPanel extends ScreenObject {
	Context mContext;
	AngleSurfaceView mGLSurfaceView;
	CrossClassic mCrossClassic;
	
	/**
	 * Texture rectangles for the background and for the left, right and centre pieces of the
	 * bottom pull tab.
	 */
	int[] bg = new int[]{0, 384, 128, -128};
	int[] tap_l = new int[]{384, 194, 46, -25};
	int[] tap_r = new int[]{458, 194, 46, -25};
	int[] tap_c = new int[]{430, 194, 28, -25};
	
	float mScrollTotal = 0;
	private long mLastClick = 0;
	private AngleVector mClickPosition = new AngleVector();
	String sText;
	private AngleString aText;
	
	public CrosswordsPanel(	AngleSurfaceView GLSurfaceView, Context c, 
							CrossClassic cc) {
		mContext = c;
		mGLSurfaceView = GLSurfaceView;
		mCrossClassic = cc;
		
		sText = Game.r.getString(R.string.horizontal) + ":  \n";
		
		String vStr = "\n\n\n" + Game.r.getString(R.string.vertical) + ":  \n";
		// Each item's first info string goes into the horizontal or vertical section by its scan
		// line's direction.
		for(ScanItem scan : mCrossClassic.mScanWords) {
			if(scan.mScanLine.horizontal) {
				sText += "  " + scan.dInfo[0];
			}
			else {
				vStr += "  " + scan.dInfo[0];
			}
		}
		sText += vStr;
		aText = new AngleString(Game.dialogFontCustom, "", 
				(int)(20 * AngleSurfaceView.rScale), 0, 0, 0, 0, 0, 1);
		reValidate();
	}
	
	private void reValidate() {
		width = AngleSurfaceView.roWidth;
		height = AngleSurfaceView.roHeight;

		aText.set("");
		aText.mDisplayWidth = (int) (width - 120 * AngleSurfaceView.rScale);
		aText.set(sText);
		// Height is the wrapped text height plus 80 scaled units of margin, and y hides all but
		// the bottom 20 units.
		height = aText.getHeight() + 80 * AngleSurfaceView.rScale;
		y = -height + 20;
		colorString();
	}
	
	@Override
	public void added() {
		commit();
	}
	
	@Override
	public float getWidth() {
		return width;
	}
	
	public void colorString() {
		// Holds one colour slot per character, all null; only the first character of each clue's
		// first word gets a colour.
		aText.mColors = new float[aText.mString.length()][4];
		for (int i = 0; i < aText.mColors.length; i++) 
			aText.mColors[i] = null;
		for(ScanItem item : mCrossClassic.mScanWords) {
			try {
				String word = item.dInfo[0].split(" ")[0];
				// indexOf finds the first match in the whole text, so a word that also appears
				// earlier colours that earlier position instead.
				int j = aText.mString.indexOf(word);
				if(j >= 0) {
					if(!item.isFixed)
						aText.mColors[j] = new float[]{0, 0, 0, 1};
					else
						aText.mColors[j] = new float[]{0, 0, 0, 0.2f};
					continue;
				}
				else
					System.out.println();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void draw(GL10 gl) {
		doDraw = false;
		G.bindTexture(Game.mTileTex, gl, GL10.GL_NEAREST);
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		
		G.draw(gl, bg, x, y, width, height);
		// The tab pieces are drawn from 20 units above the sheet's lower edge, the strip left
		// showing when hidden, with the centre piece at its native width.
		G.draw(gl, tap_l, x, y + height - 20, width / 2, 25);
		G.draw(gl, tap_r, x + width / 2, y + height - 20, width / 2, 25);
		G.draw(gl, tap_c, x + width / 2 - tap_c[2] / 2f, y + height - 20, tap_c[2], 25);
		
		// A change in screen width, such as a rotation, triggers a new layout.
		if(width != AngleSurfaceView.roWidth) 
			reValidate();
		
		aText.mPosition.mY = y + aText.mFont.mHeight * 2;
		// The text is skipped while the sheet is within 10 units of fully hidden.
		if(y > -height + 30)
			aText.draw(gl);
		
		super.draw(gl);
	}

	@Override
	public float getHeight() {
		return height;
	}
	
	public void hide() {
		y = -height + 20;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if(e.getY() > getHeight() && !isScrolling)
			return false;
		
		switch (e.getAction()) 
        {
        case MotionEvent.ACTION_DOWN: 
        	isScrolling = true;
        	mSavedY = y;
        	mSavedTime = SystemClock.uptimeMillis();
        	mClickPosition.mX = e.getX();
        	mClickPosition.mY = e.getY();
        	break;
        case MotionEvent.ACTION_MOVE: 
        	// Drag moves are clamped only at 0 here; the lower limit is applied by the fling in
        	// step.
        	y = (int)(mSavedY + e.getY() - mClickPosition.mY);
        	y = y > 0 ? 0 : y;
        	break;
        case MotionEvent.ACTION_UP: 
        	isScrolling = false;
        	int elapsedMs = (int)(SystemClock.uptimeMillis() - mSavedTime);
        	// Release speed is the average vertical pixels per millisecond, times 40.
        	mScrollSpeed = (e.getY() - mClickPosition.mY) / elapsedMs * 40;
        	int dt = (int) (new Date().getTime() - mLastClick);
			// A tap only requests a redraw of the sheet and the crossword.
			if(dt < 500 && mClickPosition.distance(e.getX(), e.getY()) < 20) {
				mCrossClassic.doDraw = true;
				doDraw = true;
			}
        	break;
        }
		mLastClick = new Date().getTime();
		return true;
	}

	private float mSavedY;
	private long mSavedTime;
	private float mScrollSpeed;
	private boolean isScrolling;
	@Override
	public void step(float dt) {
		if(!isScrolling && Math.abs(mScrollSpeed) > 0.2f) {
			mScrollSpeed *= 0.94f;
			y += mScrollSpeed;
			y = y > 0 ? 0 : y;
			// Keeps at least the bottom 20 units of the sheet on screen.
			y = (int) (y < -height + 20 ? -height + 20 : y);
			doDraw = true;
		}
		super.step(dt);
	}
}
