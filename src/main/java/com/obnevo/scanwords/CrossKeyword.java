/*
 * Runs a keyword crossword on OpenGL: each grid cell carries a numeric code, and cells sharing a
 * code show the same letter. The constructor builds per-cell matrices, creates a ScanItem for each
 * non-null container and reads each word's codes into mKeyMatrix. It then selects the first word
 * and creates a CrossKeywordPanel filled from the letters already present. doClick picks a word
 * and cursor, keyPress types, deletes or handles panel buttons, and doLongClick reveals a word;
 * mCharMatrix and mKeyLinks are kept in step, then percentComplete and scanWordDone run. release
 * nulls the matrices, after which isReleased is true and drawing and clicks return early.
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

/**
 * Extends BaseScanword, whose fields (mColls, mRows, cursor, scale, grid record) this class reads
 * and writes directly.
 */
public class CrossKeyword extends BaseScanword{
	
	// texture coordinates buffer
	protected int[] mTextureIV = new int[4];
	
	// letters by key code
	char[] mKeyLinks = new char[34];
	
	// key matrix
	int[][] mKeyMatrix;
	
	// graphycal keypanel 
	CrossKeywordPanel mKeyPanel;
	
	/**
	 * Any exception from building a ScanItem is printed and rethrown, so a bad container aborts
	 * construction.
	 */
	public CrossKeyword(AngleSurfaceView glSurfaceView, Context context, ScanWordGrid scanWordGrid, ScanWordObject parent) throws Exception
	{
		
		super(glSurfaceView,  context, scanWordGrid, parent);
		
		// All matrices are indexed [column][row], that is [x][y], throughout the class.
		mTileMatrix = new int[mColls][mRows];
		mCharMatrix = new char[mColls][mRows]; 
		mArrowsMatrix = new ArrayList[mColls][mRows];
		mTileMatrixFixed = new int[mColls][mRows];
		mKeyMatrix = new int[mColls][mRows];
		
		// The array is replaced before anything writes to it, so no letters are lost.
		if(!Game.isRu()){
			mKeyLinks = new char[27];
		}
		
		for(int i= 0; i < mColls; i++)
		{
			for(int j= 0; j < mRows; j++)
			{
				mArrowsMatrix[i][j] = new ArrayList<Arrow>();
				// Every cell starts as type 6, which setTileColor paints with the header color
				// unless the value is later changed.
				mTileMatrix[i][j] = 6;
			}	
		}
		
		long time = SystemClock.uptimeMillis();
		mImageNum = 1;
		
		// i counts only non-null containers, so ScanItem indexes stay contiguous when null records
		// are skipped.
		int i = 0;
		for(ScanWordContainer sc : scanWordGrid.mScanData)
		{
			if(sc != null){
				try{
					mScanWords.add(new ScanItem(sc, this, i));
					i++;
				}catch(Exception e){
					e.printStackTrace();
					throw e;
				}
			}else{
				Log.e(Game.TAG, "Invalid container record. ");
				// A null container is skipped; the words around it are still set up.
				continue;
			}
		}
		
		// dInfo[0] holds comma-separated codes, one per letter, laid along the word from (mX,mY).
		// Example: "3, 12,5" on a horizontal word at (2,4) sets (2,4)=3, (3,4)=12, (4,4)=5. A
		// non-numeric entry throws NumberFormatException out of the constructor.
		for(ScanItem si: mScanWords)
		{
			String code_position = null;
			if(si.dInfo != null && si.dInfo.length > 0)
				code_position = si.dInfo[0];
			
			if(code_position != null)
			{
				String cpars[] = code_position.split(",");
				for(int ci = 0, sX1 = si.mX, sY1 = si.mY; ci < cpars.length; ci++)				
				{
					 mKeyMatrix[sX1][sY1] = Integer.parseInt(cpars[ci].trim());
					 if(si.mHorizontal)
						 sX1++;
					 else
						 sY1++;
				}
			}
		}
		
		// Requires at least one word: an empty mScanWords makes get(0) throw
		// IndexOutOfBoundsException.
		mSelectedWords = mScanWords.get(0);
		mSelectedWords.setSelected(true);
		cursorX = mSelectedWords.mX;
		cursorY = mSelectedWords.mY;
		
		Log.d(Game.TAG, "Load Time: " + (SystemClock.uptimeMillis() - time));
		percentComplete();
		recalcFinishedWords();
		// The stored percent is taken after recalcFinishedWords has marked the words that are
		// already solved.
		mGrid.percent = percentComplete();
		
		Game.mDB.updateGrid(mGrid);
		
		// The panel is created only after the key matrix and letters exist; updateKeyPanel ends by
		// calling mKeyPanel.updateKeyLetters, so it would fail on a null panel before this line.
		mKeyPanel = new CrossKeywordPanel(mGLSurfaceView, context, this);
		mParent.addObject(mKeyPanel);
		updateKeyPanel();
		
		doDraw = true;
	}
	
	/**
	 * Compares each answer with the entered word ignoring case and folding Й to И and Ё to Е on
	 * both sides, so answer "ЁЛКА" and input "елка" count as fixed. All flags are set in the first
	 * pass, so every updateFixMatrix call in the second pass runs after all flags are final.
	 */
	private void recalcFinishedWords(){
		
		for(ScanItem it:mScanWords){
			it.isFixed = it.mScanLine.word.replace('Й', 'И').replace('Ё', 'Е')
											.equalsIgnoreCase(it.getWord().replace('Й', 'И').replace('Ё', 'Е'));
		}
		
		for(ScanItem it:mScanWords){
			it.updateFixMatrix();
		}
	}
	
	/**
	 * Re-checks the up to two words that findWords places in mFindRet for the cell; the result is
	 * always false and callers ignore it.
	 */
	private boolean setCheckFixed(int x, int y) {
		
		this.findWords(x, y);
		
		for(ScanItem si:mFindRet){
			if(si != null)
				si.checkFinished();
		}
		
		return false;		
	}

	/**
	 * Returns false only for type 5, which callers skip. Types 1, 3 and 6 share the header color,
	 * and type 0 uses a fixed dark gray in inverse mode. Any unlisted value keeps the previous GL
	 * color and is still drawn.
	 */
	private boolean setTileColor(GL10 gl, int x, int y) {
		
		switch(mTileMatrix[x][y])
		{
		case 0:
			if(Settings.INVERSE)
				gl.glColor4f(0.2f, 0.2f, 0.2f, 1.0f);
			else
				mGrid.setEmptyColor(gl);
			break;
		case 1:
			mGrid.setHeaderColor(gl);
			break;
		case 2:
			mGrid.setEmptySColor(gl);
			break;	
		case 5:
			return false;
		case 3:
			mGrid.setHeaderColor(gl);
			break;		
		case 6:
			mGrid.setHeaderColor(gl);
			break;
		}
		
		return true;
	}
	
	/**
	 * Rewrites only cells that already hold a letter, from their code's entry in mKeyLinks, so
	 * empty cells stay empty and a code whose letter is 0 empties its cells.
	 */
	private void updateCharMatrix()
	{
		for(int j = 0; j < mRows; j++)
		{
			for(int i = 0; i < mColls; i++)
			{
				if(mCharMatrix[i][j] != 0)
					mCharMatrix[i][j] = mKeyLinks[mKeyMatrix[i][j]]; 
			}
		}
	}
	
	/**
	 * Assigns c to the cell's code and rewrites every non-empty cell with that code. Example: code
	 * 7 at (1,1) and (4,3) both show 'А'; typing 'О' at (1,1) turns (4,3) into 'О' as well.
	 * Passing 0 empties all those cells, and empty cells with the same code are not filled.
	 */
	private void updateKeyCode(char c, int xPos, int yPos)
	{
		int key = mKeyMatrix[xPos][yPos];
		mKeyLinks[key] = c;
		for(int j = 0; j < this.mRows; j++)
		{
			for(int i = 0; i < this.mColls; i++)
			{
				if(mKeyMatrix[i][j] == key && mCharMatrix[i][j] != 0)
				{
					mCharMatrix[i][j] = c;
				}
			}	
		}
		mKeyPanel.updateKeyLetters();
	}

	/**
	 * Rebuilds mKeyLinks from the letters on the grid in row-major order, so when two cells with
	 * one code disagree the later one wins. Codes with no letter on the grid keep their old entry.
	 */
	private void updateKeyPanel()
	{
		for(int j = 0; j < this.mRows; j++)
		{
			for(int i = 0; i < this.mColls; i++)
			{
				if(mKeyMatrix[i][j] != 0 && mCharMatrix[i][j] != 0)
				{
					mKeyLinks[mKeyMatrix[i][j]] = mCharMatrix[i][j];
				} 
			}
		}
		mKeyPanel.updateKeyLetters();
	}
	
	/**
	 * Deletes each word's image file under root/base.images/<grid id>/ and then tries its folder;
	 * File.delete returns false on a non-empty directory, so the folder goes only once emptied.
	 * Errors are printed and the loop goes on to the next word.
	 */
	@Override
	public void deleteImages() {
		for(ScanItem si: mScanWords)
		{
			File dir = null;
			try{
				if(si.mScanLine.iName != null && si.mScanLine.iName.length() > 0){
				File f = new File(DBUtil.mRootPath+File.separator+DBUtil.mBasePath+".images/"+this.mGrid.mID+"/"+si.mScanLine.iName);
					if(f.exists())
					{
						dir = f.getParentFile();
						f.delete();
					}
				}
				if(dir != null)
					dir.delete();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	@Override
	public void doClick(int x, int y) {
		if(mTileMatrix == null)
			return;
		
		// With keyboard type 0 every tap brings up the soft keyboard.
		if(Settings.KEYBOARD_TYPE == 0)
			showKeyboard();
			
		// The previous cell is kept both to detect a repeated tap and to restore the cursor when
		// the tap selects nothing.
		prevCursorX = cursorX;
		prevCursorY = cursorY;
		// 64 is the unscaled tile size, so coordinates are in grid space before scaling. Example:
		// x=200 and mShift=8 give (192)/64 = column 3. The result is then clamped into the
		// grid.
		cursorX = (int)((x - mShift)/(float) mTileSize);
		cursorY = (int)((y - mShift)/(float) mTileSize);
		cursorX = cursorX < 0 ? 0 : cursorX;
		cursorY = cursorY < 0 ? 0 : cursorY;
		cursorX = cursorX >= mColls ? mColls - 1 : cursorX;
		cursorY = cursorY >= mRows ? mRows - 1 : cursorY;
			
		boolean hasH = false;
		boolean hasV = false;
		
		// Records whether the cell's arrows fall in the horizontal id set (hasH) or elsewhere (hasV).
		// This breaks the tie when both a horizontal and a vertical word cross the cell.
		for(Arrow ar:mArrowsMatrix[cursorX][cursorY]){
			switch(ar){
			case T_R:
			case RT_R:
			case R_R:
			case RB_R:
			case B_R:
			case LB_R:
			case LT_R:
				hasH = true;
				break;
			default: hasV = true;
			}
		}
		
		// The code reads mFindRet[0] as the horizontal and mFindRet[1] as the vertical word
		// through the cell; either may be null.
		findWords(cursorX, cursorY);
		
		ScanItem scanItemHorizontal = mFindRet[0];
		ScanItem scanItemVertical = mFindRet[1];
				
		if(mSelectedWords != null)
			mSelectedWords.setSelected(false);
		
		ScanItem wi = scanItemHorizontal;
		if(wi == null)
			wi = scanItemVertical;
		// A tap inside a word's image block, columns iX to iX+iC-1 and rows iY to iY+iR-1, drops
		// both candidates so the image search below picks the word. Example: iX=2, iC=3 covers
		// columns 2 to 4.
		if(wi != null)
		{
			if(wi.mScanLine.iC > 0 &&
					cursorX >= wi.mScanLine.iX
					&& cursorX < wi.mScanLine.iX + wi.mScanLine.iC
					&& cursorY >= wi.mScanLine.iY
					&& cursorY < wi.mScanLine.iY + wi.mScanLine.iR)
					{
						scanItemHorizontal = null;
						scanItemVertical = null;
					}
		}
		
		if(mSelectedWords != null && prevCursorY == cursorY && prevCursorX == cursorX)
		{
			// repeated click on the same cell toggles direction
			if(mSelectedWords.mHorizontal && scanItemVertical != null)
				mSelectedWords = scanItemVertical;
			else if(!mSelectedWords.mHorizontal && scanItemHorizontal != null)
					mSelectedWords = scanItemHorizontal;
			
			mSelectedWords.setSelected(true);
		}else
		{
			// A tap on another cell of the selected word keeps that word and only moves the
			// cursor.
			if(mSelectedWords != null && (mSelectedWords == scanItemHorizontal || mSelectedWords == scanItemVertical))
			{
				mSelectedWords.setSelected(true);
			}else
			{
				// When both directions cross the cell, the arrow kinds decide; if both kinds or
				// neither are present, the horizontal word wins.
				if(scanItemHorizontal != null && scanItemVertical != null)
				{
					if(hasH && !hasV)
						mSelectedWords = scanItemHorizontal;
					else if(!hasH && hasV)
						mSelectedWords = scanItemVertical;
					else
						mSelectedWords = mFindRet[0] != null ? mFindRet[0] : mFindRet[1];
				}
				else
				{
					mSelectedWords = scanItemHorizontal == null ? scanItemVertical : scanItemHorizontal;	
				}
							
				// Fallback: the word whose image contains the tap is selected and the cursor jumps
				// to its first letter cell.
				if(mSelectedWords == null)
				{
					for(ScanItem sw: this.mScanWords)
					{
						if(sw.mScanLine.iC > 0
							&& cursorX >= sw.mScanLine.iX
							&& cursorX < sw.mScanLine.iX + sw.mScanLine.iC
							&& cursorY >= sw.mScanLine.iY
							&& cursorY < sw.mScanLine.iY + sw.mScanLine.iR)
						{
							mSelectedWords = sw;
							cursorX = sw.mX;
							cursorY = sw.mY;
							break;
						}
					}
				}
				
				// Nothing matched: the cursor returns to its previous cell and no word stays
				// selected, because the old one was deselected above.
				if(mSelectedWords == null){
					
					cursorX = prevCursorX;
					cursorY = prevCursorY;
					doDraw = true;
					return;
				}
				
				mSelectedWords.setSelected(true);
			}
		}	
		
		// A tap on the word's header cell (mHX,mHY) moves the cursor onto its first letter cell.
		if(mSelectedWords != null && cursorX == mSelectedWords.mHX && cursorY == mSelectedWords.mHY )
		{
			cursorX = mSelectedWords.mX;
			cursorY = mSelectedWords.mY;
		}

		// The panel highlights the code under the cursor, which is 0 for a cell without one.
		mKeyPanel.selectItemByCode(mKeyMatrix[cursorX][cursorY]);
		
		doDraw = true;
		
	}
			
	/**
	 * Draws back to front: page background, author label, grid backing with shadows, tiles,
	 * cursor, word images, arrows, key numbers, then letters. Each layer binds its own texture and
	 * color, and cells outside the view are skipped by comparing positions with its width and
	 * height.
	 */
	public void doDraw(GL10 gl)	{
		
		if(mTileMatrix == null || mCharMatrix == null)
			return;
		
		doDraw = false;
		
		int screenWidth = mGLSurfaceView.getWidth();
		int screenHeight = mGLSurfaceView.getHeight();
		
		// mShift and mTileSize are in grid units; the c-prefixed values are the same sizes
		// multiplied by the current scale.
		cShift = mShift * mScale;
		cTileSize = mScale * mTileSize;
		cHeight = cTileSize*mRows;
		cWidth = cTileSize*mColls;
		
		float lX = getPivot().mX*mScale, lY = getPivot().mY*mScale;
		
		float posx, posy;
		
		// Load tiles
		if(Game.mTileTex == null)
		{	
			Game.mTileTex = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.tiles);				
		}
		
		G.bindTexture(Game.mTileTex, gl, GL10.GL_NEAREST);
		
		if(Settings.INVERSE) gl.glColor4f(0.2f, 0.2f, 0.2f, 1.0f);
		else 	gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);		
		
		// The page is tiled with 500-pixel squares, one extra per axis to cover the remainder.
		// Example: roWidth 1080 gives 1080/500+1 = 3 columns.
		int foneXdim = AngleSurfaceView.roWidth/500 + 1;
		int foneYdim = AngleSurfaceView.roHeight/500 + 1;
		
		for(int j = 0; j < foneYdim; j++){
			for(int i = 0; i < foneXdim; i++)
				G.draw(gl, bgFone, i*500, j*500, 500, 500);
		}

		
		// draw author label
		if(mPosition.mY-mPivot.mY*mScale+h*mScale <mGLSurfaceView.getHeight()){
			aAuthor.mPosition.mX = mGLSurfaceView.getWidth() - aAuthor.getWidth()-10;
			aAuthor.mPosition.mY = mGLSurfaceView.getHeight()-5;
			aAuthor.draw(gl);
		}
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, Game.mTileTex.mHWTextureID);
		
		/* Draw matrix background */
		int shadowHeight = 10;
		int bgXNum = w/bgTileWidth;
		int bgYNum = h/bgTileWidth;
		// Rounds the tile size so exactly bgXNum tiles span w. Example: w=700 with
		// bgTileWidth=128 gives 5 tiles of 140.
		float bgXWidth = (int)(w/(float)bgXNum + 0.5f);
		float bgYWidth = (int)(h/(float)bgYNum + 0.5f);
		
		if(Settings.INVERSE) 
			gl.glColor4f(0.2f, 0.2f, 0.2f, 1.0f);
		else
			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		
		G.draw(gl, bgShadowTop, mPosition.mX-lX, mPosition.mY - lY+h*mScale, w*mScale, shadowHeight);
		G.draw(gl, bgShadowBot, mPosition.mX-lX, mPosition.mY - lY-shadowHeight, w*mScale, shadowHeight);

		for(int i = 0; i < bgXNum; i++)
		{
			for(int j = 0; j < bgYNum; j++)
			{
				G.draw(gl, bgTile, mPosition.mX -lX + i*mScale*bgXWidth, mPosition.mY - lY + j*mScale*bgYWidth, bgXWidth*mScale, bgYWidth*mScale);
			}
		}
		
		// draw matix
		if(cTileSize >= Settings.DRAW_MIN_TILE_SIZE)
		{			
			G.bindTexture(Game.mTileTex, gl, GL10.GL_LINEAR);
			
			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			
			for(int j=0; j < mRows; j++)
			{				
				posy = cShift + j*cTileSize + mPosition.mY - lY;
							
				for(int i=0; i < mColls; i++)
				{
					posx = cShift + i*cTileSize + mPosition.mX - lX;
					if(posx +cTileSize < 0 || posx > screenWidth) continue;
					if(posy +cTileSize < 0 || posy > screenHeight) continue;
					
					if(!setTileColor(gl, i,j))
						continue;
					
					// draw item tile
					G.draw(gl, mTile, posx, posy, cTileSize, cTileSize);
				}	
			}
			
		}else
		{
			G.bindTexture(Game.mTileTex, gl, GL10.GL_LINEAR);
						
			for(int j=0; j <mRows; j++)
			{
				posy = cShift + j*cTileSize + (mPosition.mY - lY);
						
				for(int i=0; i < mColls; i++)
				{
					posx = cShift + i*cTileSize + mPosition.mX - lX + 1;		
					if(posx +cTileSize < 0 || posx > screenWidth) continue;
					if(posy +cTileSize < 0 || posy > screenHeight) continue;
					
					if(!setTileColor(gl, i,j))
						continue;
					
					// if is current cursor position
					if(i == cursorX && j == cursorY)
						gl.glColor4f(mGrid.clr_es_r()/1.2f, mGrid.clr_es_g()/1.2f, mGrid.clr_es_b()/1.2f, 1.0f);
									
					G.draw(gl, mLowTile, posx, posy, cTileSize, cTileSize);
				}	
			}
	
			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			int []px = mDarkPixel;
			if(Settings.INVERSE) 
			{
				px = mLightPixel;
				gl.glColor4f(0.6f, 0.6f, 0.6f, 1.0f);
			}
			
			// Loops run to mRows and mColls inclusive, so mRows+1 and mColls+1 lines draw both
			// outer borders.
			for(int j=0; j<= mRows; j++)
			{
				posy = cShift + j*cTileSize + (mPosition.mY - lY);
				G.draw(gl, px, mPosition.mX + cShift- lX, posy, cWidth + 1, 2);
			}
			
			for(int i=0; i <= mColls; i++)
			{
				posx = cShift +  i*cTileSize + mPosition.mX - lX;
				G.draw(gl, px, posx, cShift + (mPosition.mY - lY), 2, cHeight);
			}	
		}
		
		// draw cursor
		if(cTileSize >= Settings.DRAW_MIN_TILE_SIZE
			&& cursorX > -1 && cursorY > -1)
		{
			gl.glColor4f(mGrid.clr_es_r()/1.2f, mGrid.clr_es_g()/1.2f, mGrid.clr_es_b()/1.2f, 1.0f);
			posx = cShift + cursorX*cTileSize + mPosition.mX - lX;
			posy = cShift +cursorY*cTileSize + mPosition.mY - lY;
			
			// draw cursor tile
			G.draw(gl, mCursor, posx, posy, cTileSize, cTileSize);
		}
		
		
		float imageX, imageY, nDrawWidth, nDrawHeight;
		for(ScanItem si: mScanWords)
		{
			if(si.mBTexture != null)
			{
				G.bindTexture(si.mBTexture, gl, GL10.GL_LINEAR);
				gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
				// An image spans iC by iR tiles less a 3-pixel scaled margin; in small mode it is
				// shifted by (2,1) and shrunk by 2 pixels instead.
				nDrawWidth = cTileSize*si.mScanLine.iC - 3*mScale;
				nDrawHeight = cTileSize*si.mScanLine.iR - 3*mScale;
				imageY = cShift + si.mScanLine.iY*cTileSize + mPosition.mY - lY;
				imageX = cShift + si.mScanLine.iX*cTileSize + mPosition.mX - lX;

				if(cTileSize < Settings.DRAW_MIN_TILE_SIZE)
				{
					imageX = imageX + 2;
					imageY = imageY + 1;
					nDrawWidth = cTileSize*si.mScanLine.iC - 2;
					nDrawHeight = cTileSize*si.mScanLine.iR - 2;
				}
				
				if(imageX + nDrawWidth < 0 || imageX > screenWidth) continue;	
				if(imageY + nDrawHeight< 0 || imageY > screenHeight) continue;	
				
				G.draw(gl, si.HeadImage(), imageX, imageY, nDrawWidth, nDrawHeight);
			}
		}
		
		// draw arrows
		if(Game.mArrowsTexture == null)
			Game.mArrowsTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.big_tilecross);
			
		G.bindTexture(Game.mArrowsTexture, gl, GL10.GL_LINEAR);
			
		if(Settings.INVERSE) gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		else gl.glColor4f(0.0f, 0.0f, 0.0f, 1.0f);
				
		int pX, pY;
	
		for(int j=0; j<mRows; j++)
		{
			pY = (int) (cShift + j*cTileSize + mPosition.mY - lY);
			
			for(int i=0; i<mColls; i++)
			{
				if(mArrowsMatrix[i][j] != null)
				{
					pX = (int) (cShift + i*cTileSize + mPosition.mX - lX);
					if(pX + cTileSize < 0 || pX > screenWidth) continue;
					if(pY +cTileSize < 0 || pY > screenHeight) continue;
					
					for(Arrow arrow: mArrowsMatrix[i][j])
					{
						// Each arrow is a 256-texel square at (arrow.x, arrow.y+256) with height
						// -256, which flips it vertically.
						mTextureIV[0]= arrow.x; mTextureIV[1]= arrow.y+256;
						mTextureIV[2]= 256; mTextureIV[3] = -256;
						
						G.draw(gl, mTextureIV, pX, pY, cTileSize, cTileSize);
					}
				}
			}
		}
			
		// draw key numbers
		AngleFont headAngleFont = Game.headerFont30;
		
		G.bindTexture(headAngleFont.mTexture, gl, GL10.GL_LINEAR);
		
		if(Settings.INVERSE) gl.glColor4f(0.7f, 0.7f, 0.7f, 1.0f);
		else gl.glColor4f(0.3f, 0.3f, 0.3f, 1.0f);
		
		for(int j=0; j<mRows; j++)
		{
			posy = cShift + j*cTileSize + mPosition.mY - lY + 1*mScale;
			
			for(int i=0; i<mColls; i++)
			{
				// The code is drawn at the cell's top left as up to two digits, one scaled pixel
				// apart; for c=27 '2' and then '7' are drawn. Only the first two digits of a code
				// of 100 or more appear.
				int c = mKeyMatrix[i][j];
				if(c > 0)
				{
					String c_str = c + "";
					
					char digit1 = c_str.charAt(0);
					char digit2 = (char) 0;
					
					if(c_str.length() == 2)
						digit2 = c_str.charAt(1);
					
					// Dividing by ftSize scales glyph widths so the digits come out 20*mScale
					// high.
					float ftSize = headAngleFont.mHeight/(20.0f*mScale);
					float ftWidth = headAngleFont.charWidth(digit1) / ftSize;					
					
					posx = (int) (cShift + i*cTileSize + mPosition.mX - lX + 5*mScale);
					if(posx + cTileSize < 0 || posx > screenWidth) continue;
					if(posy + cTileSize < 0 || posy > screenHeight) continue;
					
					headAngleFont.charTextureInt(digit1, mTextureIV);
					G.draw(gl, mTextureIV, posx, posy, ftWidth, 20.0f*mScale);
					
					if(digit2 > 0)
					{
						headAngleFont.charTextureInt(digit2, mTextureIV);
						G.draw(gl, mTextureIV, posx + ftWidth + 1.0f*mScale, posy, headAngleFont.charWidth(digit2) / ftSize, 20.0f*mScale);							
					}
				}
			}
		}
		
		// draw letters
		AngleFont bodyAngleFont;
		
		// The small font is used in the same low-detail mode that draws mLowTile.
		if(mTileSize*mScale < Settings.DRAW_MIN_TILE_SIZE){
			bodyAngleFont = Game.crossFontSmall;
		}else{
			bodyAngleFont = Game.crossFont;
		}
		
		G.bindTexture(bodyAngleFont.mTexture, gl, GL10.GL_LINEAR);
			
		if(Settings.INVERSE) gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		else gl.glColor4f(0.0f, 0.06f, 0.4f, 1.0f);
			
		for(int j=0; j<mRows; j++)
		{
			posy = cShift + j*cTileSize + mPosition.mY - lY + 14*mScale;
			
			for(int i=0; i<mColls; i++)
			{
				if(mCharMatrix[i][j] != 0)
				{
					char letter = mCharMatrix[i][j];
					
					// The glyph width is scaled in proportion to a height of 0.6 of the tile and
					// then centered horizontally in the cell.
					float ftWidth = bodyAngleFont.charWidth(letter)*mTileSize/(float)bodyAngleFont.mHeight
									 * mScale * 0.6f;					
					
					posx = cShift + i*cTileSize + mPosition.mX - lX + cTileSize/2.0f - ftWidth/2.0f;
					
					if(posx + cTileSize < 0 || posx > screenWidth) continue;
					if(posy + cTileSize < 0 || posy > screenHeight) continue;
											
					bodyAngleFont.charTextureInt(letter, mTextureIV);
					G.draw(gl, mTextureIV, posx, posy, ftWidth,
							cTileSize*  0.6f);					
				}
			}
		}
	}
	
	/**
	 * Reveals the whole answer of the word under a long press unless the help cooldown is running,
	 * in which case a dialog shows the minutes left. The selected word wins when it crosses the
	 * cell, otherwise the horizontal one.
	 */
	@Override
	public void doLongClick(float X, float Y) {
		int help_time = helpCooldownMinLeft();
		
		if(help_time > 0){
			Game.Instance.showDialog(101, Game.r.getString(R.string.help_cap), String.format(Game.r.getString(R.string.help_cooldown),help_time), null);
			return;
		}
		
		int a = (int)((X - mShift)/(float) mTileSize);
		int b = (int)((Y - mShift)/(float) mTileSize);
		a = (a >= mColls) ? mColls - 1: a;
		b = (b >= mRows) ? mRows - 1: b;		
		
		findWords(a, b);
		
		ScanItem scanItem = null;
		
		if(mFindRet[0] != null || mFindRet[1] != null)
		{
			ScanItem hor = mFindRet[0];
			ScanItem ver = mFindRet[1];
			
			if(mSelectedWords != null && (hor == mSelectedWords || ver == mSelectedWords))
				scanItem = mSelectedWords;
			else
				scanItem = hor != null ? hor : ver;
		}
		
		if(scanItem !=null){
			// updateKeyPanel then copies the revealed letters into mKeyLinks and the panel; other
			// cells sharing those codes are not filled here.
			scanItem.setChars(scanItem.mScanLine.word.toUpperCase().toCharArray());
			updateKeyPanel();
			
			if(scanItem.checkFinished()){
				percentComplete();
				if(Settings.SCAN_VIBRO_ON_CORRECT)
					Game.mVibrator.vibrate(100L);
				if(mPercentComplete == 100){
					scanWordDone();
				}
			}
			// The cooldown starts only when a word was actually revealed.
			setHelpCooldown();
			doDraw = true;
		}
	}
	
	@Override
	public void draw(GL10 gl) {
		doDraw(gl);
	}
	
	/**
	 * Clears every word, every code letter and the start time, and saves the new percent through
	 * update rather than updateGrid.
	 */
	@Override
	public void erase() {
		for(ScanItem si: mScanWords)
			si.resetChars();
		for(int i = 0; i <  mKeyLinks.length; i++)
			mKeyLinks[i] = 0;
		mKeyPanel.updateKeyLetters();
		mGrid.start_time = 0;
		
		mGrid.percent = percentComplete();
		Game.mDB.update(mGrid);
		doDraw = true;
	}
	
	@Override
	public boolean isReleased() {
		// release sets mTileMatrix to null, which also makes doClick and doDraw return at once.
		return mTileMatrix == null;
	}
	
	@Override
	public boolean keyPress(KeyEvent event, ArrayList<String> cword) {
		// -1 means no panel button was pressed.
		return keyPress(event, cword, -1);
	}
	
	/**
	 * Main input path. Text comes from the candidate words, or else from the key event, or from a
	 * panel button. Only non-ACTION_DOWN events are applied: Enter, letters for the panel when no
	 * word is selected, delete, whole-word input, or letter-by-letter typing with cursor advance.
	 * The cursor is then clamped to the word, progress is updated and the panel highlight follows
	 * the cursor.
	 */
	@Override
	public boolean keyPress(KeyEvent event, ArrayList<String> cword, int ext_keycode) {
		boolean ret = false;
		int keycode = 0;
		
		char[] keyChar = null;
		
		String alternative_keys = null;
		
		// pick the best matching recognized word
		if(cword != null){
			if(mSelectedWords != null){
				for(String cw: cword){
					if(cw.equalsIgnoreCase(mSelectedWords.mScanLine.word)){
						alternative_keys = cw;
						break;
					}
				}
			
				if(alternative_keys == null){
					for(String cw: cword){
						if(cw.length() == mSelectedWords.mScanLine.word.length()){
							alternative_keys = cw;
							break;
						}
					}
				}			
			}
			
			if(alternative_keys == null){
				alternative_keys = cword.get(0);
			}
			
			if(alternative_keys != null && !alternative_keys.matches(Game.r.getString(R.string.word_regexp)))
				return true;
		}
		
		// handle events
		int action = KeyEvent.ACTION_UP;	
		int unicodeChar = 0;
		if(event != null)
		{
			// ACTION_DOWN events are ignored by the action check below. Without an event, action
			// stays ACTION_UP and the input is processed.
			action = event.getAction();
			// With an event present, its characters replace any chosen candidate, even when
			// getCharacters returns null.
			alternative_keys = event.getCharacters();
			keycode = event.getKeyCode();
			unicodeChar = event.getUnicodeChar();
		}
		
		// Panel buttons: 1 maps to delete, 2 to space. 0 requests voice input, and 3/4
		// zoom or move the cursor. 63 shows help, then continues with keycode 0. Any other value
		// is taken as the character itself.
		if(ext_keycode!= -1)
			switch(ext_keycode)
			{
				case 1:
					keycode = KeyEvent.KEYCODE_DEL;
					break;
				case 2:
					keycode = KeyEvent.KEYCODE_SPACE; 
					unicodeChar = 32; 
					break;
				case 0:
					Game.Instance.voiceRequest();
					return true;
				case 3:
					if(Settings.ON_KEYBOARD_ZOOM)
						mParent.setScaleByCursor(mParent.getScale() * 0.9f);
					else{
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
					else{
						if(mSelectedWords != null)
						{
							mSelectedWords.pointCursor(0);
							ensureCursorVisible();
							doDraw = true;
						}
					}
					return true;
				case 63:
					Game.Instance.showDialog(101, Game.r.getString(R.string.help_cap), Game.r.getString(R.string.help_keywords), null);
					break;
				default: 
					alternative_keys = new String(new char[]{(char)ext_keycode});
			}
		
		
		if(action != KeyEvent.ACTION_DOWN)
		{
			boolean isKey = false;
			
			// isKey is true only when no text arrived; on Russian locale keyCodeCorrect then turns
			// the key code into a character.
			if(alternative_keys == null)
				isKey = true;
			
			// Enter hides the soft keyboard and reports the key as unhandled.
			if(keycode == KeyEvent.KEYCODE_ENTER){
				mKeyMngr.toggleSoftInput(0, 0);
				keyVisible = false;
				return false;
			}
			
			// Space yields a one-element array holding char 0, which later writes an empty cell.
			if(keycode == KeyEvent.KEYCODE_SPACE)
				keyChar = new char[1];
			
			if(isKey && Game.isRu())
				keyChar = keyCodeCorrect(keycode, keyChar);
			
			// With no selected word the key goes to the panel: setChar returns the code it
			// assigned or -1, space becomes 0 and clears that code, and updateCharMatrix refreshes
			// the cells already filled.
			if(mSelectedWords == null)
			{
				char key = 0;
				
				if(keyChar == null && alternative_keys != null && alternative_keys.length()> 0)
					key = alternative_keys.toCharArray()[0];
				else if(keyChar != null && keyChar[0] > 0)
					key = keyChar[0];
				else if(unicodeChar > 0)
					key = (char)unicodeChar;
				
				key = new String(new char[]{key}).toUpperCase().toCharArray()[0];
				
				if(key > 0){
					if(key == ' ')key = 0;
					
					
					int num = mKeyPanel.setChar(key);
					if(num != -1)
					{
						mKeyLinks[num] = key;
						updateCharMatrix();
						percentComplete();
						if(mPercentComplete == 100)
							scanWordDone();						
					}
				}
				return true;	
			}		
							
			// Offsets of the cursor inside the word, taken before any move; delete uses them to
			// stop at the first cell.
			int dX = cursorX - mSelectedWords.mX; int dY = cursorY - mSelectedWords.mY;
			
			// Clears the cell and its code everywhere, then steps back one cell unless the cursor
			// is on the word's first cell.
			if(keycode == KeyEvent.KEYCODE_DEL)
			{
				mCharMatrix[cursorX][cursorY] = 0;
				updateKeyCode((char) 0, cursorX, cursorY);
				
				if(mSelectedWords.mHorizontal)
				{
					if(dX > 0)cursorX--;
				}
				else
				{
					if(dY > 0)cursorY--;
				}
				
				ensureCursorVisible();
				mSelectedWords.checkFinished();
				doDraw = true;
				
				return true;
			}
			else if((alternative_keys == null || alternative_keys.length() == 0) && keyChar == null)
			{
				// Keys without text or a Unicode character return false so they stay unhandled by
				// this method.
				if(unicodeChar <= 0)
				{
					return false;
				}
				keyChar = new char[]{(char) unicodeChar};
			}
			
			char []text_chars;
			
			if(keyChar == null) text_chars = alternative_keys.toCharArray();
			else text_chars = keyChar;
			
			text_chars = new String(text_chars).toUpperCase().toCharArray();
			
			// Taken before the edit so vibration fires only when the word turns from unfinished to
			// finished.
			boolean wasFinished = mSelectedWords.checkFinished();
			
			// When match accepts the input, its first mLen characters fill the word and every code
			// is updated; emptying text_chars stops the letter-by-letter loops below from writing
			// anything more.
			if(mSelectedWords.match(text_chars))
			{
				for(int i = 0; i < mSelectedWords.mLen; i++)
				{
					if(mSelectedWords.mHorizontal)
						mCharMatrix[mSelectedWords.mX + i][mSelectedWords.mY] = text_chars[i];
					else
						mCharMatrix[mSelectedWords.mX][mSelectedWords.mY + i] = text_chars[i];
					// As for typed letters: the code takes the letter, in its cells and the key panel.
					updateKeyCode(text_chars[i], mSelectedWords.mX + (mSelectedWords.mHorizontal ? i : 0), mSelectedWords.mY + (mSelectedWords.mHorizontal ? 0 : i));
				}
				mSelectedWords.pointCursor(100);
				text_chars = new char[0];
			}
			
			// Letter by letter: count is the number of cells from the cursor to the word's end, so
			// longer input fills only the rest. Example: mX=2, mLen=5, cursorX=4 gives count 3. On
			// the last cell the cursor stays put instead of leaving the word.
			if(mSelectedWords.mHorizontal
				&& dX < mSelectedWords.mLen)
			{
				int count = mSelectedWords.mLen - (cursorX - mSelectedWords.mX);
				
				for(int i = 0; i < count && i < text_chars.length; i++)
				{
					mCharMatrix[cursorX][cursorY] = text_chars[i];
					updateKeyCode(mCharMatrix[cursorX][cursorY], cursorX, cursorY);
					setCheckFixed(cursorX, cursorY);
					if(Settings.SCAN_JUMP_OVER_LETTER)
					{
						// Jumps to the first empty cell from the cursor to the word's end. If
						// there is none, the cursor advances one cell, but not past the word.
						boolean done = false;
						for(int j = cursorX; j < mSelectedWords.mX + mSelectedWords.mLen; j++)
						{
							if(mCharMatrix[j][cursorY] == 0)
							{
								cursorX=j;
								done = true;
								break;
							}
						}
						if(!done)
							cursorX+= (cursorX+1 == (mSelectedWords.mX + mSelectedWords.mLen)
								? 0 : 1);
					}
					else
						cursorX+= (cursorX+1 == (mSelectedWords.mX + mSelectedWords.mLen)
							? 0 : 1);
					
					cursorX = cursorX < 0 ? 0 : cursorX;
					cursorX = cursorX >= mColls ? mColls - 1 : cursorX;
				}
			}
			else if(!mSelectedWords.mHorizontal
				&& dY < mSelectedWords.mLen	)
			{
				// Same as the horizontal branch, along the y axis.
				int count = mSelectedWords.mLen - (cursorY - mSelectedWords.mY);
				for(int i = 0; i < count && i < text_chars.length; i++)
				{
					mCharMatrix[cursorX][cursorY] = text_chars[i];
					updateKeyCode(mCharMatrix[cursorX][cursorY], cursorX, cursorY);
					setCheckFixed(cursorX, cursorY);
					if(Settings.SCAN_JUMP_OVER_LETTER)
					{
						boolean done = false;
						
						for(int j = cursorY; j < mSelectedWords.mY + mSelectedWords.mLen; j++)
						{
							if(mCharMatrix[cursorX][j] == 0)
							{
								cursorY=j;
								done = true;
								break;
							}
						}
						if(!done)
						cursorY+= (cursorY+1 == (mSelectedWords.mY + mSelectedWords.mLen)
								? 0 : 1);
					}else
					cursorY+= (cursorY+1 == (mSelectedWords.mY + mSelectedWords.mLen)
								? 0 : 1);
					
					cursorY = cursorY < 0 ? 0 : cursorY;
					cursorY = cursorY >= mRows ? mRows - 1 : cursorY;
				}
			}
			
			// Clamps the cursor into the word's span on both axes; for a horizontal word cursorY
			// stays at mY because mY lies inside that span.
			cursorX = cursorX < mSelectedWords.mX ? mSelectedWords.mX : cursorX >= (mSelectedWords.mX + mSelectedWords.mLen) ? (mSelectedWords.mX + mSelectedWords.mLen)-1 : cursorX;
			cursorY = cursorY < mSelectedWords.mY ? mSelectedWords.mY : cursorY >= (mSelectedWords.mY + mSelectedWords.mLen) ? (mSelectedWords.mY + mSelectedWords.mLen)-1 : cursorY;
			
			if(!wasFinished && mSelectedWords.checkFinished())
				if(Settings.SCAN_VIBRO_ON_CORRECT)
					Game.mVibrator.vibrate(100L);
			
			percentComplete();
			
			if(mPercentComplete == 100)
				scanWordDone();
			
			// Restarts the soft keyboard input on the view after the edit.
			mKeyMngr.restartInput(mGLSurfaceView);		

			ensureCursorVisible();
			
			if(cursorX > -1 && cursorY > -1)
				mKeyPanel.selectItemByCode(mKeyMatrix[cursorX][cursorY]);
			
			doDraw = true;
			ret = true;
		}	
		return ret;
	}
	
	/**
	 * Nulls the matrices first so isReleased turns true and drawing stops, then removes the panel
	 * and tooltips, deletes textures and word data; super.release runs last.
	 */
	@Override
	public void release() {
		mTileMatrix = null;
		mCharMatrix = null;
		if(mParent!=null) 
			mParent.removeObject(mKeyPanel);
		if(Game.mHeadTextTexture != null)
			mGLSurfaceView.getTextureEngine().deleteTexture(Game.mHeadTextTexture);
		
		for(AngleObject ao: mParent.mChilds){
			if(ao instanceof ToolTip){
				mParent.removeObject(ao);
			}
		}
		
		for(ScanItem si: mScanWords){
			mGLSurfaceView.getTextureEngine().deleteTexture(si.mBTexture);
			si.mBTexture = null;
			si.dInfo = null;
			si.mScanLine = null;
		}
		
		super.release();
	}
	
	/**
	 * Deletes the textures but leaves the references set; reloadImages loads them again.
	 */
	@Override
	public void releaseImages() {
		for(ScanItem si:mScanWords){
			mGLSurfaceView.getTextureEngine().deleteTexture(si.mBTexture);
		}
	}
	
	@Override
	public void reloadImages() {
		// Resets the image counter to 1, the same value the constructor sets, before the words
		// reload their images.
		mImageNum = 1;
		
		for(ScanItem si:mScanWords){
			if(si!=null)
				si.loadImages();
		}
	}

}
