/*
 * Runs one American-style crossword board: the letter grid, the clue header blocks inside it, and
 * typing, tapping and OpenGL drawing. The constructor builds a ScanItem per grid record, restores
 * finished-word state and places the cursor. Two parallel arrays indexed [column][row] carry the
 * shared state: mTileMatrix holds per-cell tile codes and mCharMatrix holds the typed letters,
 * with 0 meaning empty. A tap goes through doClick, findWordsAmerican, doSelect and correctCursor.
 * Typed input goes through keyPress, which writes letters, moves the cursor and rechecks words and
 * completion. release nulls both matrices, and isReleased and doDraw test for that.
 */
package com.obnevo.scanwords;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import com.angle.AngleFont;
import com.angle.AngleObject;
import com.angle.AngleSurfaceView;
import com.dorvifen.R;

import java.io.File;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class CrossAmerican extends BaseScanword {
	/**
	 * When true, setTileColor tints empty cells whose mTileMatrixFixed entry is positive.
	 */
	boolean mFixLetters = true;

	/**
	 * Reused for every letter in doDraw: font.charTextureInt fills it before each G.draw, so
	 * drawing creates no array per glyph.
	 */
	protected int[] mTextureIV = new int[4];

	int bgWidth = 50;
	int bgTileWidth = 128;
	/**
	 * Rectangles in the tile texture passed to G.draw; bgFone is drawn in 500 by 500 steps to
	 * cover the whole view.
	 */
	int[] bgFone = new int[] { 512, 500, 500, -500 };
	int[] bgTile = new int[] { 0, 384, bgTileWidth, -bgTileWidth + 1 };
	int[] bgShadowTop = new int[] { 375, 313, 1, -10 };
	int[] bgShadowBot = new int[] { 375, 303, 1, 10 };
	/**
	 * Direction of the active line: doSelect marks the cursor's row when true and its column when
	 * false, and typing, delete and correctCursor move along it.
	 */
	boolean selectHorizontal = true;
	long totalMSec;
	int countMsec;

	@Override
	public void doLongClick(float screenX, float screenY) {
		// A positive cooldown only shows a dialog with the minutes left; the reveal and
		// setHelpCooldown run only when it is zero or below.
		int helpCooldownMinLeft = helpCooldownMinLeft();
		if (helpCooldownMinLeft > 0) {
			Game.Instance.showDialog(
					101,
					Game.r.getString(R.string.help_cap),
					String.format(Game.r.getString(R.string.help_cooldown), helpCooldownMinLeft), null);
		} else {
			// Screen position to cell, for example screenX 150, mShift 10, mTileSize 40 gives
			// (150-10)/40 = 3.5, truncated to column 3; only the upper bound is clamped here.
			int col = (int) ((screenX - mShift) / mTileSize);
			int row = (int) ((screenY - mShift) / mTileSize);

			col = col >= mColls ? mColls - 1 : col;
			row = row >= mRows ? mRows - 1 : row;

			findWords(col, row);
			ScanItem scanItem = null;
			if (mFindRet[0] != null || mFindRet[1] != null) {
				ScanItem ret0 = mFindRet[0];
				ScanItem ret1 = mFindRet[1];
				// Prefers the word running in the current direction (slot 0 horizontal, slot 1
				// vertical) and falls back to whichever slot is filled.
				if (selectHorizontal && ret0 != null) {
					scanItem = ret0;
				} else if (!selectHorizontal && ret1 != null) {
					scanItem = ret1;
				} else if (ret0 != null) {
					scanItem = ret0;
				} else if (ret1 != null) {
					scanItem = ret1;
				}
			}
			if (scanItem != null) {
				// Fills the word with its own upper-cased answer, then completion is rechecked so
				// a reveal can finish the whole board.
				scanItem.setChars(scanItem.mScanLine.word.toUpperCase().toCharArray());

				if (scanItem.checkFinished()) {
					percentComplete();
					if (mPercentComplete == 100) {
						scanWordDone();
					}
				}

				setHelpCooldown();
				doDraw = true;
			}
		}
	}

	public CrossAmerican(AngleSurfaceView surface, Context context, ScanWordGrid grid, ScanWordObject parent)
			throws Exception {
		super(surface, context, grid, parent);

		// All three matrices are indexed [column][row], so every loop below uses x for columns and
		// y for rows.
		mTileMatrix = new int[mColls][mRows];
		mCharMatrix = new char[mColls][mRows];
		mTileMatrixFixed = new int[mColls][mRows];
		for (int i = 0; i < mColls; i++) {
			for (int j = 0; j < mRows; j++) {
				// Every cell starts as code 6, unused; cells not claimed by a word keep that code
				// and are drawn grey.
				mTileMatrix[i][j] = 6;
			}
		}

		int id = 0;
		long time = SystemClock.uptimeMillis();

		mImageNum = 1;

		for (ScanWordContainer element : grid.mScanData) {
			// Null records are logged and skipped, so ids stay consecutive over the valid records
			// only.
			if (element == null) {
				Log.e(Game.TAG, "Invalid container record. ");
				continue;
			}
			try {
				// A failing ScanItem is rethrown after printing, so no board is built from part of
				// the data.
				mScanWords.add(new ScanItem(element, this, id++));
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}

		// Requires at least one valid record; with none, get(0) fails and construction aborts.
		mSelectedWords = mScanWords.get(0);

		// The header text texture is kept in a static Game field shared by the app; release
		// deletes it.
		Game.mHeadTextTexture = new HeadTextTexture(mGLSurfaceView.getTextureEngine(), mScanWords, false);

		Log.d(Game.TAG, "Load Time: " + (SystemClock.uptimeMillis() - time));
		percentComplete();
		// recalcFinishedWords must run before the percentage that is stored in mGrid and written
		// to the database.
		recalcFinishedWords();
		mGrid.percent = percentComplete();
		Game.mDB.updateGrid(mGrid);

		// Place the cursor on the first empty cell
		cursorX = -1;
		cursorY = -1;
		// Row-major scan for the first cell with code 0 or 2; the inner break leaves the x loop
		// and the check on cursorY leaves the y loop, and if none is found the cursor stays at -1,
		// -1.
		for (int y = 0; y < mRows; y++) {
			for (int x = 0; x < mColls; x++) {
				if (mTileMatrix[x][y] == 0 || mTileMatrix[x][y] == 2) {
					cursorX = x;
					cursorY = y;
					break;
				}
				if (cursorX != -1 && cursorY != -1) {
					break;
				}
			}
			if (cursorY != -1) {
				break;
			}
		}

		// Highlights the cursor's row, since selectHorizontal starts true.
		doSelect(selectHorizontal);

		doDraw = true;
	}

	/**
	 * Clamps the cursor into the grid, then moves it onto a letter cell (code 0 or 2) along the
	 * active direction: forward first, then backward from the same cell. For example, on a header
	 * at column 4 of a row whose letter cells start at column 5, it moves to 5. If the line has no
	 * letter cell, the cursor stays on the clamped cell.
	 */
	private void correctCursor() {
		cursorX = cursorX < 0 ? 0 : cursorX;
		cursorY = cursorY < 0 ? 0 : cursorY;

		cursorX = cursorX >= mColls ? mColls - 1 : cursorX;
		cursorY = cursorY >= mRows ? mRows - 1 : cursorY;

		if (mTileMatrix[cursorX][cursorY] != 0) {
			int i;
			boolean targetFound = false;
			if (selectHorizontal) {
				for (i = cursorX; i < mColls; i++) {
					if (mTileMatrix[i][cursorY] == 0 || mTileMatrix[i][cursorY] == 2) {
						targetFound = true;
						break;
					}
				}
				if (targetFound) {
					cursorX = i;
				} else {
					for (i = cursorX; i >= 0; i--) {
						if (mTileMatrix[i][cursorY] == 0 || mTileMatrix[i][cursorY] == 2) {
							cursorX = i;
							break;
						}
					}
				}
			} else {
				for (i = cursorY; i < mRows; i++) {
					if (mTileMatrix[cursorX][i] == 0 || mTileMatrix[cursorX][i] == 2) {
						targetFound = true;
						break;
					}
				}
				if (targetFound) {
					cursorY = i;
				} else {
					for (i = cursorY; i >= 0; i--) {
						if (mTileMatrix[cursorX][i] == 0 || mTileMatrix[cursorX][i] == 2) {
							cursorY = i;
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Clears the previous highlight (2 back to 0, 3 back to 1), marks the selected word's header
	 * block as 3, then marks every empty cell in the cursor's whole row or column as 2. The whole
	 * line is marked, not just one word. Returns whether any cell was marked, so doClick can fall
	 * back to the other direction.
	 */
	private boolean doSelect(boolean horizontal) {
		selectHorizontal = horizontal;

		boolean ret = false;
		for (int x = 0; x < mColls; x++) {
			for (int y = 0; y < mRows; y++) {
				if (mTileMatrix[x][y] == 2) {
					mTileMatrix[x][y] = 0;
				} else if (mTileMatrix[x][y] == 3) {
					mTileMatrix[x][y] = 1;
				}
			}
		}
		if (mSelectedWords != null) {
			for (int x = mSelectedWords.mHX; x < mSelectedWords.mHX + mSelectedWords.mHW; x++) {
				for (int y = mSelectedWords.mHY; y < mSelectedWords.mHY + mSelectedWords.mHH; y++) {
					mTileMatrix[x][y] = 3;
				}
			}
		}
		if (selectHorizontal) {
			for (int x = 0; x < mColls; x++) {
				if (mTileMatrix[x][cursorY] == 0) {
					ret = true;
					mTileMatrix[x][cursorY] = 2;
				}
			}
		} else {
			for (int y = 0; y < mRows; y++) {
				if (mTileMatrix[cursorX][y] == 0) {
					ret = true;
					mTileMatrix[cursorX][y] = 2;
				}
			}
		}
		return ret;
	}

	/**
	 * Sets the coordinate along the active direction and lets correctCursor clamp it: keyPress
	 * passes 100 to reach the last column or row and 0 to reach the first.
	 */
	private void pointCursor(int coord) {
		if (selectHorizontal) {
			cursorX = coord;
		} else {
			cursorY = coord;
		}
		correctCursor();
	}

	private void recalcFinishedWords() {
		for (ScanItem item : mScanWords) {
			item.isFixed = item.mScanLine.word.replace('\u0419', '\u0418').replace('\u0401', '\u0415')
					.equalsIgnoreCase(item.getWord().replace('\u0419', '\u0418').replace('\u0401', '\u0415'));
		}
		// A second pass, so every isFixed flag is set before any updateFixMatrix call reads them.
		for (ScanItem aw : mScanWords) {
			aw.updateFixMatrix();
		}
	}

	/**
	 * Uses the base findWords on the cell and lets each word found recheck itself; the returned
	 * value is the constant false.
	 */
	private boolean setCheckFixed(int x, int y) {
		super.findWords(x, y);

		for (ScanItem element : mFindRet) {
			if (element != null) {
				element.checkFinished();
			}
		}

		return false;
	}

	// Tile codes: 0 empty, 1 header, 2 and 3 their selected forms, 5 not drawn, 6 unused cell
	private boolean setTileColor(GL10 gl, int x, int y) {
		// Returns false only for code 5, which makes doDraw skip the cell; every other code sets
		// the GL colour and returns true. Unlisted codes keep the current colour. INVERSE selects
		// the dark palette for empty cells.
		switch (mTileMatrix[x][y]) {
		case 5:
			return false;
		case 0:
			if (mFixLetters) {
				if (mTileMatrixFixed[x][y] > 0) {
					if (Settings.INVERSE) {
						gl.glColor4f(0.1f, 0.2f, 0.3f, 1.0f);
					} else {
						gl.glColor4f(0.85f, 0.85f, 0.95f, 1.0f);
					}
				} else {
					if (Settings.INVERSE) {
						gl.glColor4f(0.2f, 0.2f, 0.2f, 1.0f);
					} else {
						mGrid.setEmptyColor(gl);
					}
				}
			} else {
				if (Settings.INVERSE) {
					gl.glColor4f(0.2f, 0.2f, 0.2f, 1.0f);
				} else {
					mGrid.setEmptyColor(gl);
				}
			}
			break;
		case 1:
			mGrid.setHeaderColor(gl);
			break;
		case 2:
			mGrid.setEmptySColor(gl);
			break;
		case 3:
			mGrid.setHeaderSColor(gl);
			break;
		case 6:
			gl.glColor4f(0.7f, 0.7f, 0.7f, 1.0f);
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public void deleteImages() {
		for (ScanItem item : mScanWords) {
			File f = null;
			try {
				// Records without an image name are skipped.
				if (item.mScanLine.iName != null && item.mScanLine.iName.length() > 0) {
					String path = DBUtil.mRootPath + File.separator + DBUtil.mBasePath + ".images/" + mGrid.mID + "/"
							+ item.mScanLine.iName;
					File image = new File(path);
					if (image.exists()) {
						// The parent folder is kept so it can be removed after the file;
						// File.delete on a folder succeeds only when it is empty, so the folder
						// goes with the grid's last image.
						f = image.getParentFile();
						image.delete();
					}
				}
				if (f != null)
					f.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void doClick(int x, int y) {
		if (mTileMatrix != null) {
			// Keyboard type 0 is the only one that opens the keyboard on a tap.
			if (Settings.KEYBOARD_TYPE == 0) {
				showKeyboard();
			}

			ScanItem prev = mSelectedWords;
			prevCursorX = cursorX;
			prevCursorY = cursorY;
			cursorX = (int) ((x - mShift) / mTileSize);
			cursorY = (int) ((y - mShift) / mTileSize);
			cursorX = cursorX < 0 ? 0 : cursorX;
			cursorY = cursorY < 0 ? 0 : cursorY;

			cursorX = cursorX >= mColls ? mColls - 1 : cursorX;
			cursorY = cursorY >= mRows ? mRows - 1 : cursorY;

			// Selects the word whose header block contains the tapped cell, the horizontal one
			// when both match; a tap on a letter cell finds no header here and leaves
			// mSelectedWords null.
			ScanItem[] sWordsAr = findWordsAmerican(cursorX, cursorY);
			mSelectedWords = sWordsAr != null ? (sWordsAr[0] != null ? sWordsAr[0] : sWordsAr[1]) : null;
			boolean dir = selectHorizontal;
			// A second tap on the same cell flips the direction.
			if ((prevCursorY == cursorY) && (prevCursorX == cursorX)) {
				dir = !selectHorizontal;
			}
			// doSelect has already stored dir in selectHorizontal, so this retry takes the
			// opposite of dir when that line has no empty cell.
			if (!doSelect(dir)) {
				doSelect(!selectHorizontal);
			}
			// A tap on a header cell that shares a row or column with the previous cursor puts the
			// cursor back where it was, so the cursor does not jump along the line.
			if ((mTileMatrix[cursorX][cursorY] == 1 || mTileMatrix[cursorX][cursorY] == 3)
					&& (prevCursorX == cursorX || prevCursorY == cursorY)) {
				cursorX = prevCursorX;
				cursorY = prevCursorY;
			}
			correctCursor();
			if (mSelectedWords != null && mSelectedWords != prev) {
				// The clue tooltip appears only when the selection changed and tiles are smaller
				// than the tooltip threshold.
				if (cTileSize < Settings.TOOLTIP_SHOW_LEVEL) {
					mParent.addObject(new ToolTip(Settings.TOOLTIP_DELAY, mSelectedWords.getDescrText(), mGLSurfaceView,
							mContext));
				}
			}
			doDraw = true;
		}
	}

	public void doDraw(GL10 gl) {
		if (mTileMatrix == null || mCharMatrix == null) {
			return;
		}
		int screenWidth = mGLSurfaceView.getWidth();
		int screenHeight = mGLSurfaceView.getHeight();
		// Cached scaled sizes, also read by doClick and the letters pass below.
		cShift = mShift * mScale;
		cTileSize = mTileSize * mScale;
		cHeight = cTileSize * mRows;
		cWidth = cTileSize * mColls;
		float pivotX = (getPivot().mX * mScale);
		float pivotY = (getPivot().mY * mScale);

		doDraw = false;
		if (Game.mTileTex == null) {
			Game.mTileTex = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.tiles);
		}
		G.bindTexture(Game.mTileTex, gl, GL10.GL_NEAREST);

		// Fone
		if (Settings.INVERSE) {
			gl.glColor4f(0.2f, 0.2f, 0.2f, 1.0f);
		} else {
			gl.glColor4f(1f, 1f, 1f, 1.0f);
		}

		// Enough 500-pixel background blocks to cover the view, for example 1080 wide gives
		// 1080/500 + 1 = 3 columns.
		int foneXdim = (AngleSurfaceView.roWidth / 500) + 1;
		int foneYdim = (AngleSurfaceView.roHeight / 500) + 1;
		for (int y = 0; y < foneYdim; y++) {
			for (int x = 0; x < foneXdim; x++) {
				G.draw(gl, bgFone, x * 500, y * 500, 500, 500);
			}
		}

		// The author label is drawn only when the board's far edge, position minus pivot plus the
		// scaled height, is inside the view height.
		if (mPosition.mY - mPivot.mY * mScale + h * mScale < mGLSurfaceView.getHeight()) {
			aAuthor.mPosition.mX = mGLSurfaceView.getWidth() - aAuthor.getWidth() - 10;
			aAuthor.mPosition.mY = mGLSurfaceView.getHeight() - 5;
			aAuthor.draw(gl);
		}
		gl.glBindTexture(GL10.GL_TEXTURE_2D, Game.mTileTex.mHWTextureID);

		// Tile count along each side, with the tile stretched to fill it exactly, for example w
		// 500 gives 3 tiles of (int)(166.7 + 0.5) = 167; a w below 128 gives no tiles.
		int bgXNum = (w / bgTileWidth);
		int bgYNum = (h / bgTileWidth);
		float bgXWidth = (int) (w / (float) bgXNum + 0.5f);
		float bgYWidth = (int) (h / (float) bgYNum + 0.5f);

		if (Settings.INVERSE) {
			gl.glColor4f(0.2f, 0.2f, 0.2f, 1.0f);
		} else {
			gl.glColor4f(1f, 1f, 1f, 1.0f);
		}
		G.draw(gl, bgShadowTop, mPosition.mX - pivotX, mPosition.mY - pivotY + h * mScale, w * mScale, 10);
		G.draw(gl, bgShadowBot, mPosition.mX - pivotX, mPosition.mY - pivotY - 10, w * mScale, 10);
		for (int x = 0; x < bgXNum; x++) {
			for (int y = 0; y < bgYNum; y++) {
				G.draw(gl, bgTile, mPosition.mX - pivotX + x * mScale * bgXWidth, mPosition.mY - pivotY + y
						* mScale * bgYWidth, bgXWidth * mScale, bgYWidth * mScale);
			}
		}

		// Tiles
		if (cTileSize >= Settings.DRAW_MIN_TILE_SIZE) {
			G.bindTexture(Game.mTileTex, gl, GL10.GL_LINEAR);

			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

			int xi, yi;
			int yc, xc;
			for (yi = 0; yi < mRows; yi++) {
				yc = (int) (cShift + yi * cTileSize + mPosition.mY - pivotY);
				for (xi = 0; xi < mColls; xi++) {
					xc = (int) (cShift + xi * cTileSize + mPosition.mX - pivotX);
					if (xc + cTileSize < 0 || xc > screenWidth) {
						continue;
					}
					if (yc + cTileSize < 0 || yc > screenHeight) {
						continue;
					}
					if (!setTileColor(gl, xi, yi)) {
						continue;
					}
					if(mTileMatrix[xi][yi] != 1 && mTileMatrix[xi][yi] != 3){
						G.draw(gl, mTile, xc, yc, cTileSize, cTileSize);
					}
				}
			}
			for (ScanItem item : mScanWords) {
				setTileColor(gl, item.mHX, item.mHY);
				yc = (int) (cShift + item.mHY * cTileSize + mPosition.mY - pivotY);
				xc = (int) (cShift + item.mHX * cTileSize + mPosition.mX - pivotX);
				// A header spanning several cells is built from four half-tile corners and a
				// stretched middle along its longer side, for example mHW 2, mHH 1 and tile 64
				// gives 32 by 32 corners and a 64 by 64 middle starting at xc + 32.
				if (item.mHW > 1 || item.mHH > 1) {
					float wx = item.mHW * cTileSize;
					float wy = item.mHH * cTileSize;
					float tx = cTileSize / 2;

					G.draw(gl, mTl_t_l, xc, yc, tx, tx);
					G.draw(gl, mTl_t_r, xc + wx - tx, yc, tx, tx);
					G.draw(gl, mTl_b_l, xc, yc + wy - tx, tx, tx);
					G.draw(gl, mTl_b_r, xc + wx - tx, yc + wy - tx, tx, tx);

					if (item.mHW > item.mHH) {
						G.draw(gl, mTl_m_w, xc + tx, yc, wx - cTileSize, wy);
					} else {
						G.draw(gl, mTl_m_h, xc, yc + tx, wx, wy - cTileSize);
					}
				} else {
					G.draw(gl, mTile, xc, yc, cTileSize, cTileSize);
				}
			}
		} else {
			G.bindTexture(Game.mTileTex, gl, GL10.GL_LINEAR);

			int xi, yi;
			float yc, xc;
			for (yi = 0; yi < mRows; yi++) {
				yc = cShift + yi * cTileSize + (mPosition.mY - pivotY);
				for (xi = 0; xi < mColls; xi++) {
					xc = cShift + xi * cTileSize + mPosition.mX - pivotX + 1;
					if (xc + cTileSize < 0 || xc > screenWidth) {
						continue;
					}
					if (yc + cTileSize < 0 || yc > screenHeight) {
						continue;
					}
					if (!setTileColor(gl, xi, yi)) {
						continue;
					}
					if (xi == cursorX && yi == cursorY) {
						gl.glColor4f(1 - mGrid.clr_es_r(), 1 - mGrid.clr_es_g(), 1 - mGrid.clr_es_b(), 1.0f);
					}
					G.draw(gl, mLowTile, xc, yc, cTileSize, cTileSize);
				}
			}
			// Grid lines
			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			int[] grayPixel;
			if (Settings.INVERSE) {
				grayPixel = mLightPixel;
				gl.glColor4f(0.6f, 0.6f, 0.6f, 1.0f);
			} else {
				grayPixel = mDarkPixel;
			}
			// Lines are 2 pixels thick and one more than the cell count, so the outer border is
			// drawn too.
			for (yi = 0; yi <= mRows; yi++) {
				yc = cShift + yi * cTileSize + (mPosition.mY - pivotY);
				G.draw(gl, grayPixel, mPosition.mX + cShift - pivotX, yc, (cWidth + 1), 2.0f);
			}
			for (xi = 0; xi <= mColls; xi++) {
				xc = cShift + xi * cTileSize + mPosition.mX - pivotX;
				G.draw(gl, grayPixel, xc, cShift + (mPosition.mY - pivotY), 2.0f, cHeight);
			}

			// Multi-cell headers are drawn again as one block inset by 2 pixels so the grid lines
			// do not cross them.
			for (ScanItem item : mScanWords) {
				if (item.mHW > 1 || item.mHH > 1) {
					setTileColor(gl, item.mHX, item.mHY);
					yc = cShift + item.mHY * cTileSize + mPosition.mY - pivotY + 2;
					xc = cShift + item.mHX * cTileSize + mPosition.mX - pivotX + 2;
					float wx = item.mHW * cTileSize - 2;
					float wy = item.mHH * cTileSize - 2;
					G.draw(gl, mLowTile, xc, yc, wx, wy);
				}
			}
		}

		// The cursor sprite is drawn only with large tiles; small tiles mark the cursor by colour
		// above.
		if (cTileSize >= Settings.DRAW_MIN_TILE_SIZE) {
			gl.glColor4f(mGrid.clr_es_r() / 1.5f, mGrid.clr_es_g() / 1.5f, mGrid.clr_es_b() / 1.5f, 1.0f);
			float xc = cShift + cursorX * cTileSize + mPosition.mX - pivotX;
			float yc = cShift + cursorY * cTileSize + mPosition.mY - pivotY;
			G.draw(gl, mCursor, xc, yc, cTileSize, cTileSize);
		}

		// Images
		for (ScanItem item : mScanWords) {
			if (item.mBTexture != null) {
				G.bindTexture(item.mBTexture, gl, GL10.GL_LINEAR);
				gl.glColor4f(1f, 1f, 1f, 1.0f);
				// An image covers iC by iR cells, less a 3-pixel scaled margin.
				float xWidth = (cTileSize * item.mScanLine.iC - 3 * mScale);
				float yHeight = (cTileSize * item.mScanLine.iR - 3 * mScale);
				float yc = cShift + item.mScanLine.iY * cTileSize + mPosition.mY - pivotY;
				float xc = cShift + item.mScanLine.iX * cTileSize + mPosition.mX - pivotX;
				if (cTileSize < Settings.DRAW_MIN_TILE_SIZE) {
					// At small scale the image is shifted and shrunk by fixed pixels
					xc += 2;
					yc += 1;
					xWidth = (cTileSize * item.mScanLine.iC - 2);
					yHeight = (cTileSize * item.mScanLine.iR - 2);

				}
				if (xc + xWidth < 0 || xc > screenWidth) {
					continue;
				}
				if (yc + yHeight < 0 || yc > screenHeight) {
					continue;
				}
				G.draw(gl, item.HeadImage(), xc, yc, xWidth, yHeight);
			}
		}

		// Headers
		if (cTileSize >= Settings.DRAW_MIN_TILE_SIZE) {
			G.bindTexture(Game.mHeadTextTexture, gl,GL10.GL_LINEAR);
			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		} else {
			G.bindTexture(Game.mTileTex, gl,GL10.GL_LINEAR);
			gl.glColor4f(1.0f, 1.0f, 1.0f, 0.4f);
		}

		for (ScanItem item : mScanWords) {
			float yc = cShift + item.mHY * cTileSize + mPosition.mY - pivotY + 3 * mScale;
			float xc = cShift + item.mHX * cTileSize + mPosition.mX - pivotX + 3 * mScale;
			if (xc + cTileSize < 0 || xc > screenWidth) {
				continue;
			}
			if (yc + cTileSize < 0 || yc > screenHeight) {
				continue;
			}
			float offsetX = 0;
			float offsetY = 0;

			// Centers the header text in a multi-cell header, for example mHW 3 with a tile of 64
			// gives offsetX = 96 - 32 = 64, one tile to the right.
			if (item.mHW > 1) {
				// Centers the header text in a multi-cell header. Example: mHW 3 with a tile of 64
				// gives offsetX = 96 - 32 = 64, one tile to the right.
				offsetX = (item.mHW * cTileSize / 2 - cTileSize / 2);
			}
			if (item.mHH > 1) {
				offsetY = (item.mHH * cTileSize / 2 - cTileSize / 2);
			}

			if (cTileSize >= Settings.DRAW_MIN_TILE_SIZE) {
				G.draw(gl, item.mHeadText, offsetX + xc, offsetY + yc, 55 * mScale, 55 * mScale);
			} else {
				G.draw(gl, mQuestion, offsetX + xc, offsetY + yc, cTileSize, cTileSize);
			}
		}
		// Letters
		AngleFont font;
		// Same test as cTileSize against DRAW_MIN_TILE_SIZE, so the small font goes with
		// small-tile mode.
		if (mTileSize * mScale < Settings.DRAW_MIN_TILE_SIZE) {
			font = Game.crossFontSmall;
		} else {
			font = Game.crossFont;
		}
		G.bindTexture(font.mTexture, gl, GL10.GL_LINEAR);

		if (Settings.INVERSE) {
			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		} else {
			gl.glColor4f(0, 0.06f, 0.4f, 1.0f);
		}

		int i, i0;
		float size;
		for (i0 = 0; i0 < mRows; i0++) {
			int y = (int) (cShift + i0 * cTileSize + mPosition.mY - pivotY + 14 * mScale);
			for (i = 0; i < mColls; i++) {
				if (mCharMatrix[i][i0] == 0) {
					continue;
				}
				// Glyph width scaled to 0.6 of a tile by height, for example charWidth 20,
				// mTileSize 40, mHeight 50, mScale 1 gives 20*40/50*0.6 = 9.6, then x centres it
				// in the cell.
				size = (float) (font.charWidth(mCharMatrix[i][i0]) * mTileSize) / font.mHeight * mScale * 0.6f;
				int x = (int) (cShift + i * cTileSize + mPosition.mX - pivotX + cTileSize / 2 - size / 2);
				if (x + cTileSize < 0 || x > screenWidth) {
					continue;
				}
				if (y + cTileSize < 0 || y > screenHeight) {
					continue;
				}
				font.charTextureInt(mCharMatrix[i][i0], mTextureIV);
				G.draw(gl, mTextureIV, x, y, size, cTileSize * 0.6f);
			}
		}
	}

	@Override
	public void draw(GL10 gl) {
		doDraw(gl);
	}

	@Override
	public void erase() {
		// Resets every word's letters, the start time and the stored percentage, and writes the
		// grid back with update.
		for (ScanItem item : mScanWords) {
			item.resetChars();
		}
		mGrid.start_time = 0;
		mGrid.percent = percentComplete();
		Game.mDB.update(mGrid);

		doDraw = true;
	}

	/**
	 * Matches the cell against each word's header rectangle (mHX, mHY, mHW, mHH), not against its
	 * letters; horizontal words go in slot 0 and vertical in slot 1, and a later match overwrites
	 * an earlier one. The shared mFindRet array is returned, so a caller must read it before the
	 * next search.
	 */
	protected ScanItem[] findWordsAmerican(int X, int Y) {
		mFindRet[0] = null;
		mFindRet[1] = null;
		for (ScanItem item : mScanWords) {
			if (X >= item.mHX && X < item.mHX + item.mHW && Y >= item.mHY && Y < item.mHY + item.mHH) {
				mFindRet[item.mHorizontal ? 0 : 1] = item;
			}
		}
		return mFindRet[0] == null && mFindRet[1] == null ? null : mFindRet;
	}

	@Override
	public boolean isReleased() {
		return mTileMatrix == null;
	}

	@Override
	public boolean keyPress(KeyEvent e, ArrayList<String> symbol) {
		// -1 means no on-screen key; the input comes from the symbol list or the KeyEvent.
		return keyPress(e, symbol, -1);
	}

	@Override
	public boolean keyPress(KeyEvent e, ArrayList<String> symbol, int key) {
		boolean ret;
		int action = KeyEvent.ACTION_UP;
		String s = null;
		int keyCode = 0;
		int unicodeChar = 0;

		if (symbol != null) {
			// Only the first entry of the symbol list is used; one that fails the word pattern is
			// consumed without effect.
			s = symbol.get(0);
			if (s != null && !s.matches(Game.r.getString(R.string.word_regexp))) {
				return true;
			}
		}

		// A KeyEvent overrides the action, the text and the codes taken from the symbol list.
		if (e != null) {
			action = e.getAction();
			s = e.getCharacters();
			keyCode = e.getKeyCode();
			unicodeChar = e.getUnicodeChar();
		}

		if (key != -1) {
			// On-screen keys: 0 voice input, 1 delete, 2 space, 3 and 4 zoom out and in or jump to
			// the line end and start, 63 help; after the help dialog, handling goes on below.
			switch (key) {
			case 0:
				Game.Instance.voiceRequest();
				return true;
			case 1:
				keyCode = KeyEvent.KEYCODE_DEL;
				break;
			case 2:
				keyCode = KeyEvent.KEYCODE_SPACE;
				unicodeChar = ' ';
				break;
			case 3:
				if (Settings.ON_KEYBOARD_ZOOM) {
					mParent.setScaleByCursor(mParent.getScale() * 0.9f);
				} else {
					pointCursor(100);
					ensureCursorVisible();
				}
				doDraw = true;
				return true;
			case 4:
				if (Settings.ON_KEYBOARD_ZOOM) {
					mParent.setScaleByCursor(mParent.getScale() * 1.1f);
				} else {
					pointCursor(0);
					ensureCursorVisible();
				}
				doDraw = true;
				return true;
			case 63:
				Game.Instance.showDialog(101, Game.r.getString(R.string.help_cap),
						Game.r.getString(R.string.help_american), null);
				break;
			default:
				// Any other key code is the typed character itself
				s = new String(new char[] { (char) key });
				break;
			}
		}

		// Key-down only reports false; all effects happen on key-up, which is the default when no
		// KeyEvent is given.
		if (action == KeyEvent.ACTION_DOWN) {
			ret = false;
		} else {
			boolean isKey = s == null;
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				mKeyMngr.toggleSoftInput(0, 0);
				keyVisible = false;
				ret = false;
			} else if (keyCode == KeyEvent.KEYCODE_DEL) {
				// Delete clears the current cell, then moves back to the previous letter cell on
				// the line without clearing it; at the line start the cursor stays.
				mCharMatrix[cursorX][cursorY] = 0;

				if (selectHorizontal) {
					for (int i = cursorX - 1; i >= 0; i--) {
						if (mTileMatrix[i][cursorY] == 0 || mTileMatrix[i][cursorY] == 2) {
							cursorX = i;
							break;
						}
					}
				} else {
					for (int i = cursorY - 1; i >= 0; i--) {
						if (mTileMatrix[cursorX][i] == 0 || mTileMatrix[cursorX][i] == 2) {
							cursorY = i;
							break;
						}
					}
				}

				ensureCursorVisible();
				doDraw = true;
				ret = true;
			} else {
				char[] cChar = null;
				// Space becomes one zero char, which marks the cell empty in mCharMatrix, so space
				// clears the cell and advances.
				if (keyCode == KeyEvent.KEYCODE_SPACE) {
					cChar = new char[1];
				}
				// isKey means no text came with the input, so for Russian the key code is turned
				// into a letter by keyCodeCorrect.
				if (isKey && Game.isRu()) {
					cChar = keyCodeCorrect(keyCode, cChar);
				}
				if ((s == null || s.length() == 0) && cChar == null) {
					// Input with no text, no corrected char and no Unicode character is ignored
					// and reported as unhandled.
					if (unicodeChar <= 0) {
						return false;
					}
					cChar = new char[] { (char) unicodeChar };
				}
				char[] sChar;
				if (cChar == null) {
					sChar = s.toCharArray();
				} else {
					sChar = cChar;
				}
				sChar = new String(sChar).toUpperCase().toCharArray();
				int x = cursorX;
				int y = cursorY;

				// The fixed state of the start cell is taken before typing, so vibration marks
				// only a change to solved.
				boolean wasFixed = isCheckFixed(x, y);

				if (selectHorizontal) {
					// Each char is written at the cursor, then the cursor advances along the row;
					// at the row end it stays, so later chars overwrite the last cell.
					for (int i = 0; i < sChar.length; i++) {
						mCharMatrix[cursorX][cursorY] = sChar[i];
						// Jump-over looks, from the current cell, for the next letter cell still
						// empty; the cell just filled fails that test. When none is found the
						// cursor is still at startX, and it moves to the next letter cell anyway.
						if (Settings.SCAN_JUMP_OVER_LETTER) {
							int startX = cursorX;
							for (int j = cursorX; j < mColls; j++) {
								if (mCharMatrix[j][cursorY] == 0
										&& (mTileMatrix[j][cursorY] == 0
												|| mTileMatrix[j][cursorY] == 2)) {
									cursorX = j;
									break;
								}
							}
							if (startX == cursorX) {
								for (int j = cursorX + 1; j < mColls; j++) {
									if (mTileMatrix[j][cursorY] == 0
											|| mTileMatrix[j][cursorY] == 2) {
										cursorX = j;
										break;
									}
								}
							}
						} else {
							for (int j = cursorX + 1; j < mColls; j++) {
								if (mTileMatrix[j][cursorY] == 0
										|| mTileMatrix[j][cursorY] == 2) {
									cursorX = j;
									break;
								}
							}
						}
					}
				} else {
					// The same stepping as above, down the column.
					for (int i = 0; i < sChar.length; i++) {
						mCharMatrix[cursorX][cursorY] = sChar[i];
						if (Settings.SCAN_JUMP_OVER_LETTER) {
							int startY = cursorY;
							for (int j = cursorY; j < mRows; j++) {
								if (mCharMatrix[cursorX][j] == 0
										&& (mTileMatrix[cursorX][j] == 0
												|| mTileMatrix[cursorX][j] == 2)) {
									cursorY = j;
									break;
								}
							}
							if (startY == cursorY) {
								for (int j = cursorY + 1; j < mRows; j++) {
									if (mTileMatrix[cursorX][j] == 0
											|| mTileMatrix[cursorX][j] == 2) {
										cursorY = j;
										break;
									}
								}
							}
						} else {
							for (int j = cursorY + 1; j < mRows; j++) {
								if (mTileMatrix[cursorX][j] == 0
										|| mTileMatrix[cursorX][j] == 2) {
									cursorY = j;
									break;
								}
							}
						}
					}
				}
				// Only words through the start cell are rechecked.
				setCheckFixed(x, y);
				if (!wasFixed && isCheckFixed(x, y)) {
					if (Settings.SCAN_VIBRO_ON_CORRECT) {
						Game.mVibrator.vibrate(100L);
					}
				}
				// Completion is recomputed after every typed input, and a full board calls
				// scanWordDone.
				if (percentComplete() == 100) {
					scanWordDone();
				}
				mKeyMngr.restartInput(mGLSurfaceView);
				ensureCursorVisible();

				doDraw = true;
				ret = true;
			}
		}
		return ret;
	}

	@Override
	public void release() {
		// Nulling the matrices first makes isReleased true and turns doDraw into a no-op.
		mTileMatrix = null;
		mCharMatrix = null;

		if (Game.mHeadTextTexture != null) {
			mGLSurfaceView.getTextureEngine().deleteTexture(Game.mHeadTextTexture);
		}

		// Removes every ToolTip that doClick added to the parent.
		for (AngleObject item : mParent.mChilds) {
			if (item instanceof ToolTip) {
				mParent.removeObject(item);
			}
		}
		// Item textures and data are dropped as well, so the items cannot be drawn or reloaded
		// after this.
		for (ScanItem item : mScanWords) {
			mGLSurfaceView.getTextureEngine().deleteTexture(item.mBTexture);
			item.mBTexture = null;
			item.dInfo = null;
			item.mScanLine = null;
		}

		super.release();
	}

	@Override
	public void releaseImages() {
		for (ScanItem item : mScanWords) {
			// Deletes the textures but keeps the references, unlike release; reloadImages loads
			// them again.
			mGLSurfaceView.getTextureEngine().deleteTexture(item.mBTexture);
		}
	}

	@Override
	public void reloadImages() {
		// The image counter is reset before each item loads its images again.
		mImageNum = 1;
		for (ScanItem item : mScanWords) {
			if (item == null) {
				continue;
			}
			item.loadImages();
		}
	}
}
