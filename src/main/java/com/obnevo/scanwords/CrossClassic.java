/*
 * Runs one classic crossword on an OpenGL surface, building on BaseScanword. The constructor sizes
 * per-cell tile, letter and fixed-letter matrices to mColls by mRows. It wraps each non-null
 * record of the grid's scan data in a ScanItem, selects the first word, builds the head-text
 * texture and advert image, recomputes progress, saves the grid and attaches a CrosswordsPanel.
 * Taps and long taps turn pixels into a cell and pick a word through findWords and mFindRet.
 * keyPress writes letters into mCharMatrix along the selected word and reacts when the word
 * becomes finished. doDraw repaints the background, cells, cursor, word heads and letters; release
 * nulls the matrices under mSync, which makes isReleased true and makes clicks and drawing return
 * early.
 */
package com.obnevo.scanwords;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.angle.AngleBitmapTexture;
import com.angle.AngleFont;
import com.angle.AngleObject;
import com.angle.AngleSurfaceView;
import com.dorvifen.R;

import java.io.File;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class CrossClassic extends BaseScanword {

	int countMsec;
	long totalMSec;
	int mArrowSize = 256;

	public CrossClassic(AngleSurfaceView glView, Context pContext, ScanWordGrid pGrid,
			ScanWordObject pParent) throws Exception {
		super(glView, pContext, pGrid, pParent);

		mTileMatrix = new int[mColls][mRows];
		mCharMatrix = new char[mColls][mRows];
		mTileMatrixFixed = new int[mColls][mRows];
		// Every cell starts with tile value 6, which doDraw's switch skips like any value other
		// than 0 or 2, so a cell is only painted once its value changes to 0 or 2.
		for (int i = 0; i < mColls; i++)
			for (int j = 0; j < mRows; j++)
				mTileMatrix[i][j] = 6;

		// Start time for the load-time log line written after the words and head texture are
		// built.
		long start = SystemClock.uptimeMillis();

		mImageNum = 1;
		// idx only advances for records that produce a ScanItem, so item indices stay consecutive
		// when null records are skipped.
		int idx = 0;
		for (ScanWordContainer line : pGrid.mScanData) {
			if (line != null) {
				try {
					mScanWords.add(new ScanItem(line, this, idx++));
				} catch (Exception e) {
					e.printStackTrace();
					// A failing record is printed and rethrown, so construction aborts rather than
					// leaving a partly built word list.
					throw e;
				}
			} else {
				Log.e(Game.TAG, "Invalid container record. ");
				// A null record is skipped; the words around it are still set up.
				continue;
			}

		}

		// Needs at least one valid record: with an empty word list, get(0) throws
		// IndexOutOfBoundsException.
		mSelectedWords = mScanWords.get(0);
		mSelectedWords.setSelected(true);

		Game.mHeadTextTexture = new HeadTextTexture(mGLSurfaceView.getTextureEngine(), mScanWords, true);

		Log.d(Game.TAG, "Load Time: " + (SystemClock.uptimeMillis() - start));

		loadAdvertTexture();
		percentComplete();
		recalcFinishedWords();
		// The percentage is taken again after recalcFinishedWords has set each word's isFixed
		// flag, and that value is what gets saved to the database.
		mGrid.percent = percentComplete();
		Game.mDB.updateGrid(mGrid);

		mCrossPanel = new CrosswordsPanel(mGLSurfaceView, pContext, this);
		mParent.addObject(mCrossPanel);

	}

	/**
	 * Writes the answer into every word from index 1 on; index 0 is left alone. A word that
	 * reports finished refreshes the completion percentage.
	 */
	private void helpFull() {
		for (int i = 1; i < mScanWords.size() ; i++) {
			ScanItem item = mScanWords.get(i);
			if (item != null) {
				item.setChars(item.mScanLine.word.toUpperCase().toCharArray());
				if(item.checkFinished()) percentComplete();
			}
		}
		doDraw = true;
	}

	private void loadAdvertTexture() {
		// An advert is only looked for when the grid has a positive ax and aw. The file is
		// <root>/<base>.images/<grid id>/<grid id>_ad.jpg.
		if (mGrid.ax > 0 && mGrid.aw > 0) {

			File file = new File(DBUtil.mRootPath + File.separator + DBUtil.mBasePath + ".images/"
					+ mGrid.mID + "/" + mGrid.mID + "_ad.jpg");

			Log.e(Game.TAG, "Load Advert: " + file.exists());

			// With no file, mBAdvertTexture keeps whatever it held before, so reloadImages does
			// not clear an existing texture.
			if (file.exists()) {
				mBAdvertTexture = new AngleBitmapTexture(mGLSurfaceView.getTextureEngine(),
						file.getAbsolutePath());
			}
		}
	}

	/**
	 * Marks a word fixed when its entered letters equal its answer, ignoring case and folding Й to
	 * И and Ё to Е on both sides. For example, typed "ЕЛИ" counts as a match for the answer "ЁЛИ".
	 */
	private void recalcFinishedWords() {
		for (final ScanItem item : mScanWords) {
			item.isFixed = item.mScanLine.word.replace('Й', 'И').replace('Ё', 'Е')
					.equalsIgnoreCase(item.getWord().replace('Й', 'И').replace('Ё', 'Е'));
		}

		// A second pass runs updateFixMatrix only after the first pass has set the isFixed flag of
		// every word.
		for (final ScanItem item : mScanWords) {
			item.updateFixMatrix();
		}
	}

	/**
	 * Re-checks the row and column words crossing cell (x, y) after a letter is written there. It
	 * always returns false, and its callers ignore the result.
	 */
	private boolean setCheckFixed(int x, int y) {
		findWords(x, y);
		for (final ScanItem item : mFindRet)
			if (item != null)
				item.checkFinished();

		return false;
	}

	@Override
	public void deleteImages() {
		// Each word with an image name has its file deleted from the grid's image folder, followed
		// by an attempt to delete that folder. java.io.File.delete fails on a non-empty directory,
		// so the folder only goes once its last file is removed. Per-item exceptions are caught so
		// one failure does not stop the rest.
		for (final ScanItem item : mScanWords) {
			File dir = null;
			try {
				if (item.mScanLine.iName != null && item.mScanLine.iName.length() > 0) {
					File file;
					String fileName = DBUtil.mRootPath + File.separator + DBUtil.mBasePath + ".images/"
							+ mGrid.mID + "/" + item.mScanLine.iName;
					file = new File(fileName);
					if (file.exists()) {
						dir = file.getParentFile();
						file.delete();
					}
				}
				if (dir != null)
					dir.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void doClick(int pX, int pY) {
		// Shares mSync with release, so a tap arriving after release sees the nulled matrix and
		// returns.
		synchronized (mSync) {
			if (mTileMatrix == null)
				return;
		}

		if (Settings.KEYBOARD_TYPE == 0)
			showKeyboard();

		ScanItem oldSelected = mSelectedWords;

		prevCursorX = cursorX;
		prevCursorY = cursorY;
		// Subtracts the grid margin and divides by the cell size; truncation gives the cell. With
		// mShift 10, mTileSize 40 and pX 95: (95-10)/40 = 2.125, so column 2. The result is then
		// clamped into 0..mColls-1 and 0..mRows-1.
		cursorX = (int) ((pX - mShift) / (float)mTileSize);
		cursorY = (int) ((pY - mShift) / (float)mTileSize);

		cursorX = cursorX < 0 ? 0 : cursorX;
		cursorY = cursorY < 0 ? 0 : cursorY;
		cursorX = cursorX >= mColls ? mColls - 1 : cursorX;
		cursorY = cursorY >= mRows ? mRows - 1 : cursorY;

		findWords(cursorX, cursorY);

		// mFindRet[0] is the word running along the row through the cell and mFindRet[1] the word
		// running down the column; either may be null.
		ScanItem findRetRow = mFindRet[0];
		ScanItem findRetCol = mFindRet[1];
		if (mSelectedWords != null)
			mSelectedWords.setSelected(false);

		// Tapping the same cell again toggles direction. A horizontal selection switches to the
		// crossing column word, and a vertical one switches to the crossing row word. When no
		// crossing word exists, the selection stays as it was.
		if (mSelectedWords != null && prevCursorY == cursorY && prevCursorX == cursorX) {
			mSelectedWords = mSelectedWords.mHorizontal && findRetCol != null ? findRetCol
					: mSelectedWords.mHorizontal || findRetRow == null ? mSelectedWords : findRetRow;
			mSelectedWords.setSelected(true);

		} else if (mSelectedWords != null
				&& (mSelectedWords == findRetRow || mSelectedWords == findRetCol)) {
			mSelectedWords.setSelected(true);
		} else {

			// Otherwise a row word wins over a column word. When neither exists, mSelectedWords
			// becomes null and the fallback search below runs.
			if (findRetRow != null && findRetCol != null) {

				if (mFindRet[0] != null)
					mSelectedWords = mFindRet[0];
				else
					mSelectedWords = mFindRet[1];
			} else if (findRetRow == null)
				mSelectedWords = findRetCol;
			else if (findRetCol == null)
				mSelectedWords = findRetRow;

			if (mSelectedWords == null) {
				// Fallback for cells outside any word: picks an item whose box from iX..iX+iC by
				// iY..iY+iR (bounds inclusive) holds the cell and moves the cursor to that word's
				// mX/mY. When several boxes match, the last one in the list wins.
				for (final ScanItem item : mScanWords)
					if (item.mScanLine.iC > 0
							&& cursorX >= item.mScanLine.iX
							&& cursorX <= item.mScanLine.iX + item.mScanLine.iC
							&& cursorY >= item.mScanLine.iY
							&& cursorY <= item.mScanLine.iY + item.mScanLine.iR) {
						mSelectedWords = item;
						cursorX = item.mX;
						cursorY = item.mY;
					}
			}

			// No word found: the previous word has already been deselected, and mSelectedWords
			// stays null until the next tap.
			if (mSelectedWords == null)
				return;

			mSelectedWords.setSelected(true);
		}

		// Landing on the selected word's mHX/mHY cell moves the cursor to the word's mX/mY cell.
		if (mSelectedWords != null && cursorX == mSelectedWords.mHX && cursorY == mSelectedWords.mHY) {
			cursorX = mSelectedWords.mX;
			cursorY = mSelectedWords.mY;
		}

		// A tooltip with the clue text appears only when the selection actually changed.
		if (mSelectedWords != oldSelected)
			mParent.addObject(new ToolTip(Settings.TOOLTIP_DELAY, mSelectedWords.getDescrText(),
					mGLSurfaceView, mContext));

		doDraw = true;
	}

	/**
	 * Paints one frame in three layers: background, grid cells with cursor and word heads, then
	 * letters. Whenever a texture has no GL id yet (mHWTextureID is -1), it is linked to GL and
	 * doDraw is set back to true so another frame is requested.
	 */
	public void doDraw(GL10 gl) {

		if (mTileMatrix == null || mCharMatrix == null)
			return;

		int lWndWidth = mGLSurfaceView.getWidth();
		int lWndHeight = mGLSurfaceView.getHeight();
		float lShift = mShift * mScale;
		float lCellSize = mScale * mTileSize;
		// The scaled margin, cell size and grid size are stored in the c* fields for use outside
		// this method.
		cShift = lShift;
		cTileSize = lCellSize;
		cHeight = lCellSize * mRows;
		cWidth = lCellSize * mColls;
		float lX = getPivot().mX * mScale;
		float lY = getPivot().mY * mScale;

		int lXX, lYY;

		doDraw = false;

		if (Game.mTileTex == null)
			Game.mTileTex = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.tiles);

		if (Game.mTileTex.mHWTextureID > -1) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, Game.mTileTex.mHWTextureID);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);

			if (Settings.INVERSE)
				gl.glColor4f(0.2f, 0.2f, 0.2f, 1);
			else
				gl.glColor4f(1f, 1f, 1f, 1);

			// Covers the screen with 500-pixel background tiles, one extra in each direction. A
			// 1080-pixel-wide surface gives 1080/500+1 = 3 columns, or 1500 pixels.
			int bgCols = AngleSurfaceView.roWidth / 500 + 1;
			int bgRows = AngleSurfaceView.roHeight / 500 + 1;

			// The crop rectangle is taken from the shared tile texture; its negative height
			// follows the draw-texture extension's flipped crop convention.
			mTextureIV[0] = 512;
			mTextureIV[1] = 500;
			mTextureIV[2] = 500;
			mTextureIV[3] = -500;

			((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES,
					mTextureIV, 0);

			for (int k = 0; k < bgRows; k++)
				for (int i = 0; i < bgCols; i++) {
					((GL11Ext) gl).glDrawTexfOES(i * 500, k * 500, 0, 500, 500);
				}

			// draw author's copyright

			if (mPosition.mY - mPivot.mY * mScale + h * mScale < mGLSurfaceView.getHeight()) {

				aAuthor.mPosition.mX = mGLSurfaceView.getWidth() - aAuthor.getWidth() - 10;
				aAuthor.mPosition.mY = mGLSurfaceView.getHeight() - 5;
				aAuthor.draw(gl);
			}

		} else {
			Game.mTileTex.linkToGL(gl);
			doDraw = true;
		}

		// Draw Grid of Crossword

		if (Game.mTileTex.mHWTextureID > -1) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, Game.mTileTex.mHWTextureID);
			gl.glColor4f(1, 1, 1, 1);

			mTextureIV[0] = mMipOffset;
			mTextureIV[1] = mMipLevel;
			mTextureIV[2] = mMipLevel;
			mTextureIV[3] = -mMipLevel;

			((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES,
					mTextureIV, 0);

			for (int i = 0; i < mRows; i++) {
				// glDrawTexfOES measures y from the bottom of the surface. The loop walks screen
				// rows upward, and the matrix row mRows-i-1 is read so that matrix row 0 is drawn
				// at the top.
				lYY = (int) (lShift + i * lCellSize + AngleSurfaceView.roHeight - (mPosition.mY - lY + lCellSize)
						- mRows * lCellSize);
				for (int j = 0; j < mColls; j++) {
					lXX = (int) (lShift + j * lCellSize + mPosition.mX - lX);

					// Cells wholly outside the window are skipped before any GL call.
					if (lXX + lCellSize < 0 || lXX > lWndWidth || lYY + lCellSize < 0
							|| lYY > lWndHeight)
						continue;

					// Tile 0 is an entry cell. With SCAN_FIX_CORRECT_LETTER on, a fixed cell gets
					// a blue tint (dark in INVERSE mode), while an unfixed one gets the grid's
					// empty colour or dark grey. Tile 2 uses the grid's second empty colour, and
					// every other value draws nothing.
					switch (mTileMatrix[j][mRows - i - 1]) {
					case 0: {
						if (Settings.SCAN_FIX_CORRECT_LETTER)
							if (mTileMatrixFixed[j][mRows - i - 1] > 0)
								if (Settings.INVERSE)
									gl.glColor4f(0.1f, 0.2f, 0.3f, 1);
								else
									gl.glColor4f(0.85f, 0.85f, 0.95f, 1);
							else if (Settings.INVERSE)
								gl.glColor4f(0.2f, 0.2f, 0.2f, 1);
							else
								mGrid.setEmptyColor(gl);
						else if (Settings.INVERSE)
							gl.glColor4f(0.2f, 0.2f, 0.2f, 1);
						else
							mGrid.setEmptyColor(gl);
					}
						break;
					case 2:
						mGrid.setEmptySColor(gl);
						break;
					default:
						continue;
					}

					((GL11Ext) gl).glDrawTexfOES(lXX, lYY, 0, lCellSize, lCellSize);

				}

			}
		} else {
			Game.mTileTex.linkToGL(gl);
			doDraw = true;
		}

		// Draw cursor on Crossword grid

		gl.glColor4f(mGrid.clr_es_r() / 1.5f, mGrid.clr_es_g() / 1.5f, mGrid.clr_es_b() / 1.5f, 1);

		// The cursor rectangle is placed at cursorX/cursorY in the same scaled and shifted space
		// as the cells, tinted with the grid's es colour divided by 1.5.
		float lXPos = lShift + (cursorX) * lCellSize + mPosition.mX - lX;
		float lYPos = lShift + (cursorY) * lCellSize + mPosition.mY - lY;

		G.draw(gl, mCursor, lXPos, lYPos, lCellSize, lCellSize);

		G.bindTexture(Game.mHeadTextTexture, gl, GL10.GL_LINEAR);

		gl.glColor4f(1, 1, 1, 1);
		for (final ScanItem item : mScanWords) {

			// Each word's head text is drawn at its start cell, inset by 3 scaled pixels and sized
			// 55 scaled pixels; words whose start lies off screen are skipped.
			float lRY = lShift + item.mY * lCellSize + mPosition.mY - lY + mScale * 3;
			float lRX = lShift + item.mX * lCellSize + mPosition.mX - lX + 3 * mScale;
			if (lCellSize + lRX < 0 || lRX > lWndWidth || lCellSize + lRY < 0 || lRY > lWndHeight)
				continue;

			G.draw(gl, item.mHeadText, lRX, lRY, 55 * mScale, 55 * mScale);

		}

		// draw letter to board
		AngleFont font = mScale * mTileSize < Settings.DRAW_MIN_TILE_SIZE ? Game.crossFontSmall
				: Game.crossFont;

		if (font.mTexture.mHWTextureID > -1) {

			gl.glBindTexture(GL10.GL_TEXTURE_2D, font.mTexture.mHWTextureID);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			if (Settings.INVERSE)
				gl.glColor4f(1f, 1f, 1f, 1);
			else
				gl.glColor4f(0, 0.06f, 0.4f, 1);

			for (int i = 0; i < mRows; i++) {
				lYY =
						(int) (lShift + i * lCellSize + AngleSurfaceView.roHeight - (mPosition.mY - lY + lCellSize)
								- cHeight + mScale * 14);
				for (int j = 0; j < mColls; j++) {

					char ch = mCharMatrix[j][mRows - i - 1];
					// A zero char marks an empty cell; only non-zero letters are drawn.
					if (ch != 0) {
						// The glyph is scaled to 60% of the cell, keeping the font's
						// width-to-height ratio. It is centred horizontally, so a 40-pixel cell
						// with a 16-pixel glyph starts 12 pixels into the cell. lYY is raised by
						// 14 scaled pixels.
						float fwidth =
								(float) (font.charWidth(ch) * mTileSize) / font.mHeight * mScale * 0.6f;

						lXX =
								(int) (lShift + j * lCellSize + mPosition.mX - lX + lCellSize / 2 - fwidth
										/ 2);

						if (lXX + lCellSize < 0 || lXX > lWndWidth || lYY + lCellSize < 0
								|| lYY > lWndHeight)
							continue;

						font.charTextureInt(ch, mTextureIV);

						((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D,
								GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureIV, 0);

						((GL11Ext) gl).glDrawTexfOES(lXX, lYY, 0, fwidth, lCellSize * 0.6f);
					}
				}

			}
		} else {
			// Both fonts are linked because the scale, and so the chosen font, can differ on the
			// next frame.
			Game.crossFont.mTexture.linkToGL(gl);
			Game.crossFontSmall.mTexture.linkToGL(gl);
			doDraw = true;
		}

	}

	@Override
	public void doLongClick(float pX, float pY) {
		
		// A positive cooldown only shows a dialog with the minutes left; no letters are revealed.
		int helpCooldownMinLeft = helpCooldownMinLeft();
		
		if(helpCooldownMinLeft > 0) {
			Game.Instance.showDialog(101, Game.r.getString(R.string.help_cap),
					String.format(Game.r.getString(R.string.help_cooldown), helpCooldownMinLeft), null);
		}
		else {
		
			int px, py;
	
			// Same pixel-to-cell mapping as doClick. Here only the upper bound is clamped.
			px = (int) ((pX - mShift) / (float)mTileSize);
			py = (int) ((pY - mShift) / (float)mTileSize);
	
			px = px >= mColls ? mColls - 1 : px;
			py = py >= mRows ? mRows - 1 : py;
	
			findWords(px, py);
	
			ScanItem lWord = null;
			ScanItem findRetRow = mFindRet[0];
			ScanItem findRetCol = mFindRet[1];
	
			if (findRetRow != null || findRetCol != null) {
	
				// The revealed word is the current selection when it crosses the pressed cell,
				// otherwise the row word, otherwise the column word.
				if (mSelectedWords != null && (findRetRow == mSelectedWords || findRetCol == mSelectedWords))
					lWord = mSelectedWords;
				else if (findRetRow != null)
					lWord = findRetRow;
				else if (findRetCol != null)
					lWord = findRetCol;
			}
	
			if (lWord != null) {
				// Writes the whole answer into the word. Completion handling runs only when
				// checkFinished returns true.
				lWord.setChars(lWord.mScanLine.word.toUpperCase().toCharArray());
	
				if (lWord.checkFinished()) {
					percentComplete();
					
					if (Settings.SCAN_VIBRO_ON_CORRECT)
						Game.mVibrator.vibrate(100);
	
					if (mPercentComplete == 100)
						scanWordDone();
				}
				
				// The cooldown starts whenever a word was found and filled, whatever checkFinished
				// returned.
				setHelpCooldown();
	
				doDraw = true;
			}
		}
	}

	@Override
	public void draw(GL10 gl) {
		doDraw(gl);
	}

	@Override
	public void erase() {
		// Clears every word's letters and resets the grid's start_time. The new percentage is
		// saved through mDB.update.
		for (final ScanItem item : mScanWords)
			item.resetChars();
		mGrid.start_time = 0;
		mGrid.percent = percentComplete();
		Game.mDB.update(mGrid);

		doDraw = true;
	}

	@Override
	public boolean isReleased() {
		// release nulls mTileMatrix, so a true result here means release has run.
		return mTileMatrix == null;
	}

	@Override
	public boolean keyPress(KeyEvent e, ArrayList<String> variants) {
		// -1 means no on-screen key: only the KeyEvent, or the variants, supply input.
		return keyPress(e, variants, -1);
	}

	@Override
	public boolean keyPress(KeyEvent e, ArrayList<String> variants, int key)
	{
		// With no KeyEvent these stay at their zero defaults, and only the variants or the key
		// code give input.
		int keyCode = 0;
		String	keyChar = null;
		int scancode = 0;
		int unicodeChar = 0;
		int flags = 0;

		if(variants != null)
		{
			// Picks one of the given variants: first the one equal to the answer ignoring case,
			// then the first with the answer's length, then the first entry. An empty list makes
			// get(0) throw.
			String curr = null;
			if(mSelectedWords != null)
			{
				for(String s : variants)
					if(s.equalsIgnoreCase(mSelectedWords.mScanLine.word))
					{
						curr = s;
						break;
					}
				if(curr == null)
					for(String s : variants)
						if(s.length() == mSelectedWords.mScanLine.word.length())
						{
							curr = s;
							break;
						}
			}
			if(curr == null) curr = variants.get(0);
			
			// A chosen variant that fails the word_regexp pattern is consumed without any change.
			if(curr != null && !curr.matches(Game.r.getString(R.string.word_regexp)))
				return true;
			keyChar = curr;
		}

		// input without a key event is handled like a key release
		int action = KeyEvent.ACTION_UP;
		if(e != null)
		{
			// A real KeyEvent replaces any variant text with its own characters; getCharacters is
			// non-null only for ACTION_MULTIPLE character events.
			action = e.getAction();
			keyChar = e.getCharacters();
			keyCode = e.getKeyCode();
			scancode = e.getScanCode();
			unicodeChar = e.getUnicodeChar();
			flags = e.getFlags();
		}
		
		if(key != -1)
		{
			switch(key)
			{
			// Keys 3 and 4 either zoom out or in by 10% around the cursor, or call
			// pointCursor(100) or pointCursor(0) on the selected word, depending on
			// ON_KEYBOARD_ZOOM.
			case 3:
				if(Settings.ON_KEYBOARD_ZOOM)
					mParent.setScaleByCursor(mParent.getScale() * 0.9f);
				else
				{
					if(mSelectedWords != null)
					{
						mSelectedWords.pointCursor(100);
						ensureCursorVisible();
						doDraw = true;
					}
				}
				return true;
			case 4:
				if(Settings.ON_KEYBOARD_ZOOM)
					mParent.setScaleByCursor(mParent.getScale() * 1.1f);
				else
				{
					if(mSelectedWords != null)
					{
						mSelectedWords.pointCursor(0);
						ensureCursorVisible();
						doDraw = true;
					}
				}
				
				return true;
			case 0:
				Game.Instance.voiceRequest();
				return true;
			// Key 1 acts as delete, and key 2 as space. Any other key code is typed as the
			// character with that value.
			case 1:
				keyCode = KeyEvent.KEYCODE_DEL;
				break;
			case 2: // space
				keyCode = KeyEvent.KEYCODE_SPACE;
				unicodeChar = (int)' ';
				break;
			// After the help dialog, processing continues with no character, so the edit branch
			// below either returns false or only reacts to the dialog key's keyCode.
			case 63: // Help
				Game.Instance.showDialog(101, Game.r.getString(R.string.help_cap), Game.r.getString(R.string.help_scanwords), null);
				break;
			default:
				keyChar = new String(new char[]{(char)key});
				break;
			}
		}
		boolean ret = false;
		// Only non-DOWN actions are processed, so a physical key is handled once, on release.
		if (action != KeyEvent.ACTION_DOWN)
		{
			if(Settings.DEBUG_SHOW_KEYCHAR && e != null)
			{
				Toast.makeText(mContext,
						"Symbol: '" + keyChar+ "' , Code: " + keyCode
						+ " , ScanCode: " + scancode
						+ " , Flags: " + flags, Toast.LENGTH_SHORT).show();
			}

			char[] keyCodes = null;
			// No character text means a control key; with the Russian locale, keyCodeCorrect may
			// map its key code to letters.
			boolean controlKey = (keyChar == null);

			if (keyCode == KeyEvent.KEYCODE_ENTER)
			{
				// Enter hides the soft keyboard instead of editing.
				mKeyMngr.toggleSoftInput(0, 0);
				keyVisible = false;
			}
			else
			{
				if (mSelectedWords != null)
				{
					int xoffset = cursorX - mSelectedWords.mX;
					int yoffset = cursorY - mSelectedWords.mY;

					if (keyCode == KeyEvent.KEYCODE_DEL)
					{
						// Deleting on a fixed cell leaves it intact. The cursor moves back to the
						// nearest non-fixed cell at or before it within the word, and if there is
						// none, the cursor stays.
						if (Settings.SCAN_FIX_CORRECT_LETTER && isCheckFixed(cursorX, cursorY))
						{

							if (Settings.SCAN_VIBRO_ON_TRY_CHANGE_FIXED)
								Game.mVibrator.vibrate(100);

							int x = cursorX;
							int y = cursorY;

							if (mSelectedWords.mHorizontal)
							{
								for (x = cursorX; x >= mSelectedWords.mX; x--)
									if (!isCheckFixed(x, cursorY))
									{
										cursorX = x;
										break;
									}

							} else
								for (y = cursorY; y >= mSelectedWords.mY; y--)
									if (!isCheckFixed(cursorX, y))
									{
										cursorY = y;
										break;
									}
							doDraw = true;
						} else
						{
							// Clears the cell and steps back one cell, but not past the word's
							// first cell.
							mCharMatrix[cursorX][cursorY] = 0;

							if (mSelectedWords.mHorizontal) {
								cursorX = xoffset > 0 ? cursorX - 1 : cursorX;
							} else
								cursorY = yoffset > 0 ? cursorY - 1 : cursorY;

							ensureCursorVisible();
							mSelectedWords.checkFinished();
							ret = true;
							doDraw = true;
						}
					} else
					{
						// Space becomes a single zero char, and writing zero empties the cell,
						// since zero marks an empty cell.
						if (keyCode == KeyEvent.KEYCODE_SPACE)
							keyCodes = new char[1];

						if (controlKey && (Game.isRu()))
							keyCodes = keyCodeCorrect(keyCode, keyCodes);

						if((keyChar == null || keyChar.length() == 0) && keyCodes == null)
						{
							// Non-text keys fall back to their unicode value. Keys without one
							// return false, so the event is not consumed.
							if (unicodeChar > 0) 
								keyCodes = new char[] { (char)unicodeChar };
							else
								return false;
						}
						char[] charArr = keyCodes == null ? keyChar.toCharArray() : keyCodes;

						charArr = new String(charArr).toUpperCase().toCharArray();

						// Finished state is taken before editing so the completion reaction below
						// fires only on the change from unfinished to finished.
						boolean wasFinished = mSelectedWords.checkFinished();

						// When the whole typed text matches the word, all letters are written in
						// one go, and charArr is emptied so the per-letter loops below do nothing.
						if (mSelectedWords.match(charArr))
						{
							for (int i = 0; i < mSelectedWords.mLen; i++)
								if (mSelectedWords.mHorizontal)
									mCharMatrix[mSelectedWords.mX + i][mSelectedWords.mY] =
									charArr[i];
								else
									mCharMatrix[mSelectedWords.mX][mSelectedWords.mY + i] =
									charArr[i];

							mSelectedWords.pointCursor(100);

							charArr = new char[0];
						}

						if (mSelectedWords.mHorizontal && xoffset < mSelectedWords.mLen) {

							// Letters are written from the cursor toward the end of the word: l is
							// the cells left, and extra letters are dropped.
							int l = mSelectedWords.mLen - (cursorX - mSelectedWords.mX);
							for (int i = 0; i < l && i < charArr.length; i++) {

								if (Settings.SCAN_FIX_CORRECT_LETTER) {
									// A fixed cell is never overwritten, and the letter is still
									// consumed. The cursor only moves on if the typed letter
									// equals the fixed one.
									if (isCheckFixed(cursorX, cursorY)) {
										if (Settings.SCAN_VIBRO_ON_TRY_CHANGE_FIXED)
											Game.mVibrator.vibrate(100);

										if (mCharMatrix[cursorX][cursorY] == charArr[i])
											cursorX = (cursorX + 1 == mSelectedWords.mLen + mSelectedWords.mX ? 0 : 1)
													+ cursorX;
										continue;

									} else
										mCharMatrix[cursorX][cursorY] = charArr[i];
								} else
									mCharMatrix[cursorX][cursorY] = charArr[i];

								setCheckFixed(cursorX, cursorY);

								// Jump-over moves the cursor to the first empty cell from the
								// cursor to the end of the word. Failing that, it skips forward
								// past fixed filled cells, or else steps one cell.
								if (Settings.SCAN_JUMP_OVER_LETTER) {
									boolean found = false;

									for (int j = cursorX; j < mSelectedWords.mX
											+ mSelectedWords.mLen; j++) {
										if (mCharMatrix[j][cursorY] == 0) {
											cursorX = j;
											found = true;
											break;
										}
									}

									if (!found) {
										if (Settings.SCAN_FIX_CORRECT_LETTER && isCheckFixed(cursorX + 1, cursorY)) {
											for (int k = cursorX + 1; k < mSelectedWords.mX
													+ mSelectedWords.mLen; k++)
												if (mCharMatrix[k][cursorY] == 0
														|| !isCheckFixed(k, cursorY)) {
													cursorX = k;
													break;
												}
										} else
											cursorX =
													(cursorX + 1 == mSelectedWords.mLen + mSelectedWords.mX ? 0 : 1)
															+ cursorX;
									}
								} else
									cursorX =
											(cursorX + 1 == mSelectedWords.mLen + mSelectedWords.mX ? 0 : 1)
													+ cursorX;
								cursorX = cursorX < 0 ? 0 : cursorX;
								cursorX = cursorX >= mColls ? mColls - 1 : cursorX;
							}
						} else if (!mSelectedWords.mHorizontal && yoffset < mSelectedWords.mLen)
						{
							// Same per-letter writing as the horizontal case, moving down the
							// column within the word.
							int l = mSelectedWords.mLen - (cursorY - mSelectedWords.mY);
							for (int i = 0; i < l && i < charArr.length; i++) {

								if (Settings.SCAN_FIX_CORRECT_LETTER) {
									if (isCheckFixed(cursorX, cursorY)) {
										if (Settings.SCAN_VIBRO_ON_TRY_CHANGE_FIXED)
											Game.mVibrator.vibrate(100);

										if (mCharMatrix[cursorX][cursorY] == charArr[i])
											cursorY = (cursorY + 1 == mSelectedWords.mLen + mSelectedWords.mY ? 0 : 1)
													+ cursorY;
										continue;

									} else
										mCharMatrix[cursorX][cursorY] = charArr[i];
								} else
									mCharMatrix[cursorX][cursorY] = charArr[i];

								setCheckFixed(cursorX, cursorY);

								if (Settings.SCAN_JUMP_OVER_LETTER) {
									boolean found = false;

									for (int j = cursorY; j < mSelectedWords.mY
											+ mSelectedWords.mLen; j++) {
										if (mCharMatrix[cursorX][j] == 0) {

											cursorY = j;
											found = true;
											break;
										}
									}

									if (!found) {
										if (Settings.SCAN_FIX_CORRECT_LETTER && isCheckFixed(cursorX, cursorY + 1)) {
											for (int k = cursorY + 1; k < mSelectedWords.mY
													+ mSelectedWords.mLen; k++)
												if (mCharMatrix[cursorX][k] == 0
														|| !isCheckFixed(cursorX, k)) {
													cursorY = k;
													break;
												}
										} else
											cursorY =
													(cursorY + 1 == mSelectedWords.mLen + mSelectedWords.mY ? 0 : 1)
															+ cursorY;
									}
								} else
									cursorY =
											(cursorY + 1 == mSelectedWords.mLen + mSelectedWords.mY ? 0 : 1)
													+ cursorY;

								cursorY = cursorY < 0 ? 0 : cursorY;
								cursorY = cursorY >= mRows ? mRows - 1 : cursorY;
							}
						}

						// Keeps the cursor inside the selected word's range after any movement
						// above.
						cursorX = cursorX < mSelectedWords.mX ? mSelectedWords.mX : cursorX >= mSelectedWords.mX
								+ mSelectedWords.mLen ? mSelectedWords.mX + mSelectedWords.mLen - 1
										: cursorX;
						cursorY = cursorY < mSelectedWords.mY ? mSelectedWords.mY : cursorY >= mSelectedWords.mY
								+ mSelectedWords.mLen ? mSelectedWords.mY + mSelectedWords.mLen - 1
										: cursorY;

						// On newly finishing the word, the panel recolours its text, and the
						// percentage is refreshed. The puzzle is closed out via scanWordDone once
						// it reaches 100.
						if (!wasFinished && mSelectedWords.checkFinished()) {

							mCrossPanel.colorString();

							doDraw = true;

							percentComplete();

							if (Settings.SCAN_VIBRO_ON_CORRECT)
								Game.mVibrator.vibrate(100);

							if (this.mPercentComplete == 100)
								scanWordDone();
						}
						// Restarts the input method on the surface after each edit.
						mKeyMngr.restartInput(mGLSurfaceView);

						ensureCursorVisible();

						ret = true;
						doDraw = true;
					}

				}
			}

		}
		return ret;
	}

	@Override
	public void release() {

		// Holds mSync while nulling the matrices so doClick's check sees either a live or a
		// released board. super.release runs after the lock is dropped.
		synchronized (mSync) {

			mTileMatrix = null;
			mCharMatrix = null;
			if (mParent != null)
			{
				mParent.removeObject(mCrossPanel);
			}

			mGLSurfaceView.getTextureEngine().deleteTexture(mBAdvertTexture);

			if (Game.mHeadTextTexture != null)
				mGLSurfaceView.getTextureEngine().deleteTexture(Game.mHeadTextTexture);

			// Any tooltips still shown for this board are removed from the parent.
			for (AngleObject item : mParent.mChilds) {
				if (item instanceof ToolTip) {
					mParent.removeObject(item);
				}
			}

			// Each word drops its texture, data and arrow references after its texture is deleted.
			for (final ScanItem item : mScanWords) {
				mGLSurfaceView.getTextureEngine().deleteTexture(item.mBTexture);
				item.mBTexture = null;
				item.dInfo = null;
				item.mScanLine = null;
				item.mArrow = null;
			}
		}
		super.release();
	}

	@Override
	public void releaseImages() {
		// Frees the advert and word textures but keeps the words, so reloadImages can rebuild
		// them.
		mGLSurfaceView.getTextureEngine().deleteTexture(mBAdvertTexture);

		for (final ScanItem item : mScanWords) {
			mGLSurfaceView.getTextureEngine().deleteTexture(item.mBTexture);
		}
	}

	@Override
	public void reloadImages() {
		// Restarts mImageNum at 1, as the constructor does, before each word reloads its images.
		mImageNum = 1;
		for (final ScanItem item : mScanWords) {

			item.loadImages();
		}
		loadAdvertTexture();
	}

	/**
	 * Lock shared by doClick and release around the matrix null check.
	 */
	final Object mSync = new Object();

	/**
	 * Scratch crop rectangle for glTexParameteriv, overwritten before every draw call that uses it
	 * in doDraw.
	 */
	protected int[] mTextureIV = new int[4];

	/**
	 * Panel added to the parent in the constructor and removed again in release.
	 */
	private CrosswordsPanel mCrossPanel;

	/**
	 * Advert texture, null unless the advert file existed when loadAdvertTexture ran.
	 */
	private AngleBitmapTexture mBAdvertTexture;

}
