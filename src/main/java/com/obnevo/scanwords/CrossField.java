/*
 * Shows a scanword puzzle grid with the OpenGL ES draw_texture extension and turns taps, long
 * presses, hardware and soft keys and voice results into cell selection and letter entry. State is
 * shared through the inherited matrices, indexed [column][row]. mTileMatrix sets each cell's tile
 * type, mArrowsMatrix holds the arrows drawn in it, mCharMatrix holds the typed letter (0 means
 * empty), and mTileMatrixFixed marks letters that are locked. The constructor allocates all four
 * matrices before building the ScanItem list. Input handlers then change mSelectedWords,
 * cursorX/cursorY and the letters, and set doDraw so the next frame repaints. release() nulls the
 * matrices under mSync, and doClick, doDraw and isReleased test for that null.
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
import java.util.HashMap;
import java.util.Iterator;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class CrossField extends BaseScanword {
	
	int countMsec;
	long totalMSec;

	/**
	 * Side, in texels, of each arrow sprite in the arrows texture; doDraw crops one such square
	 * per arrow and stretches it to fill a whole tile.
	 */
	int mArrowSize = 256;

	/**
	 * Lock taken by release() while it nulls the matrices and by doClick while it checks them, so
	 * a tap cannot start on matrices that are half torn down.
	 */
	final Object mSync = new Object();

	/**
	 * Optional picture placed over the grid area described by mGrid.ax/ay/aw/ah; it stays null
	 * unless loadAdvertTexture finds the image file.
	 */
	private AngleBitmapTexture mBAdvertTexture;
	
	/**
	 * Every cell starts as tile type 6, which doDraw paints a flat grey, and every arrow list
	 * starts empty rather than null. Containers are then wrapped one by one into ScanItems. Any
	 * exception is printed and rethrown, so construction fails as a whole.
	 */
	public CrossField(AngleSurfaceView pView, Context pCtx,  ScanWordGrid pGrid, ScanWordObject pParent) throws Exception {
		super(pView, pCtx, pGrid, pParent);
		mTileMatrix = new int[mColls][mRows];
		mArrowsMatrix = new ArrayList[mColls][mRows];
		mCharMatrix = new char[mColls][mRows];
		mTileMatrixFixed =  new int[mColls][mRows];
		for(int i = 0; i < mColls; i++) for(int j = 0; j < mRows; j++) { mArrowsMatrix[i][j] = new ArrayList<Arrow>(); mTileMatrix[i][j] = 6;}
		long start = SystemClock.uptimeMillis();
		mImageNum = 1;
		try{
			// num counts only the items actually added, so the numbers have no gaps: containers
			// [a, null, b] get 0 and 1.
			int num = 0;
			for(ScanWordContainer container_i:pGrid.mScanData) {
				// A null container is skipped; the words around it are still set up.
				if(container_i==null) {
					Log.e(Game.TAG, "Invalid container record. " );
					continue;
				}
				else
					mScanWords.add(new ScanItem(container_i, this, num++));
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
		
// Keyed by the header cell as the string "hx,hy". The first word that has a linker at a cell is
// stored. Any later word at the same cell is paired with that stored word and is not stored
// itself, so the stored word's iCharPos is set again on each later pairing.
HashMap<String, ScanItem> map = new HashMap<String, ScanItem>();
		
		//two words sharing one header cell: place their linkers apart
		for(ScanItem item:mScanWords) {
			
			if(item.iChar > 0) {
				ScanItem item2 = map.get(item.mHX+","+item.mHY);
				if(item2 != null) {
					// The two linkers get opposite positions 1 and 3. If the words start on
					// different rows, the word with the larger mY gets 1: mY 5 against mY 3 gives
					// 1 and 3. On the same row, the word that starts at or right of its header
					// gets 3 when the other starts at or left of its own header; otherwise the
					// positions are swapped.
					if(item.mY > item2.mY) {
						item.iCharPos = 1;
						item2.iCharPos = 3;
					}
					else 
					if(item.mY < item2.mY) {
						item.iCharPos = 3;
						item2.iCharPos = 1;
					}
					else
						if((item.mX == item.mHX || item.mX > item.mHX) && (item2.mX == item2.mHX || item2.mX < item2.mHX)) {
							item.iCharPos = 3;
							item2.iCharPos = 1;
						}
						else {
							item.iCharPos = 1;
							item2.iCharPos = 3;
						}
				}
				else map.put(item.mHX+","+item.mHY, item);
			}
		}
		
// The first word starts selected. If every container was null, mScanWords is empty and get(0)
// throws, so construction fails.
mSelectedWords = mScanWords.get(0);
mSelectedWords.setSelected(true);
// A single header text texture for all words is kept globally on Game; release() deletes it.
Game.mHeadTextTexture = new HeadTextTexture(mGLSurfaceView.getTextureEngine(), mScanWords, false);
		Log.d(Game.TAG, "Load Time: " + (SystemClock.uptimeMillis() - start));
		loadAdvertTexture();
		percentComplete();
		// Finished flags and the fixed-letter matrix are rebuilt from the letters already loaded,
		// before the percent is stored and the grid row is written back through
		// Game.mDB.updateGrid.
		recalcFinishedWords();
		mGrid.percent = percentComplete();
		Game.mDB.updateGrid(mGrid);
	}
	
	/**
	 * Crop rectangle {u, v, w, h} reused by every GL_TEXTURE_CROP_RECT_OES call in this class. v
	 * is set to the region's upper edge with a negative h, so each crop reads its texture region
	 * upside down to match draw_texture's bottom-up screen y.
	 */
	protected int[] mTextureIV = new int[4];
	
	/**
	 * Draws a word's linker: a tile sprite as background, then the digit iChar from
	 * headerFontDigits, with (cropX, cropY) as the lower-left screen corner. With scl 1 or
	 * iCharPos 0, both parts are drawn at full size. Otherwise they are drawn at half size, in the
	 * corner given by iCharPos 1 or 3, and any other iCharPos draws nothing. Until the digit font
	 * texture has a hardware id, nothing is drawn; the texture is linked instead and doDraw is set
	 * so a later frame tries again.
	 */
	private void drawLinker(ScanItem info, GL10 gl, int cropX, int cropY, float scl) {
		
		if(  Game.headerFontDigits.mTexture.mHWTextureID > -1 ) {
			// Worked example: mScale 1.5 with scl 0.8 gives fScale 1.2, so the full-size sprite is
			// 76.8 px and the half-size one is 38.4 px.
			float fScale = mScale*scl;
	
			gl.glBindTexture(GL10.GL_TEXTURE_2D, Game.mTileTex.mHWTextureID);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
	
			gl.glColor4f(1.0f,1.0f,1.0f,1.0f);
	    
			mTextureIV[0] = 256;          /* u */
			mTextureIV[1] = 320;          /* v */
			mTextureIV[2] = 64;         /* w */
			mTextureIV[3] = -64;        /* h */
	                                
			((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureIV, 0);
			// doDraw calls this with 1.f for linkers on word images, which are always full size,
			// and with 0.8f for linkers on header cells, which use the split corners when iCharPos
			// is 1 or 3.
			if(!(scl == 1.0f || info.iCharPos == 0)) {
				if(info.iCharPos == 1) {
					((GL11Ext) gl).glDrawTexfOES(cropX + 6.f*fScale, cropY+6.f*fScale, 0, 64.f*fScale*0.5f, 64.f*fScale*0.5f);
				}
				else
				if(info.iCharPos == 3) {
					((GL11Ext) gl).glDrawTexfOES(cropX + 2.f*fScale + 64.f*fScale*0.5f , cropY + 2.f*fScale + 64.f*fScale*0.5f, 0, 64.f*fScale*0.5f, 64.f*fScale*0.5f);
				}
			}
			else
				((GL11Ext) gl).glDrawTexfOES(cropX + 4.f*fScale, cropY+4.f*fScale, 0, 64.f*fScale, 64.f*fScale);
			

			//digits
			gl.glBindTexture(GL10.GL_TEXTURE_2D, Game.headerFontDigits.mTexture.mHWTextureID);
			gl.glColor4f(1.0f,1.0f,1.0f,1.0f);
	    
			// The glyph index comes from the digit font. Its width is right minus left edge, and
			// the digit is moved right by half that width times fScale so narrow digits sit nearer
			// the middle.
			int ic = Game.headerFontDigits.c(info.iChar);
			int _w = (Game.headerFontDigits.mCharRight[ic]-Game.headerFontDigits.mCharLeft[ic]);
			mTextureIV[0] = Game.headerFontDigits.mCharX[ic];          /* u */
			mTextureIV[1] = Game.headerFontDigits.mCharTop[ic]+Game.headerFontDigits.mHeight;          /* v */
			mTextureIV[2] = _w;         /* w */
			mTextureIV[3] = -Game.headerFontDigits.mHeight;        /* h */
	                                
			((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureIV, 0);
			if(!(scl == 1.0f || info.iCharPos == 0)) {
				if(info.iCharPos == 1)
					((GL11Ext) gl).glDrawTexfOES(cropX - 1.f*fScale + _w * fScale / 2.0f, cropY + 10.f*fScale, 0, 20.f*fScale*0.5f, 40.f*fScale*0.5f);
				else if(info.iCharPos == 3)
					((GL11Ext) gl).glDrawTexfOES(cropX + 33.f*fScale + _w * fScale / 2.0f , cropY + 40.f*fScale, 0, 20.f*fScale*0.5f, 40.f*fScale*0.5f);
			}
			else
				((GL11Ext) gl).glDrawTexfOES(cropX + 10.f*fScale + _w * fScale / 2.0f, cropY+15.f*fScale, 0, 20.f*fScale, 40.f*fScale);
			
		}
		else {
			// Only the digit font's texture id is checked here, so this branch also covers a
			// missing tile texture.
			Game.headerFontDigits.mTexture.linkToGL(gl);
			doDraw = true;
		}	
			
	}
	/**
	 * Runs only for a grid with ax > 0 and aw > 0, so a picture in column 0 is never loaded. The
	 * file is "<root>/<base>.images/<id>/<id>_ad.jpg". If the file is missing, the field keeps its
	 * previous value, which is null on the first call.
	 */
	private void loadAdvertTexture() {
		if(mGrid != null && mGrid.ax > 0 && mGrid.aw > 0) {
			File file = new File(DBUtil.mRootPath+File.separator+DBUtil.mBasePath+".images/"+mGrid.mID+"/"+mGrid.mID+"_ad.jpg");
			Log.e(Game.TAG, "Load Advert: "+file.exists());									
			if(file.exists())
				mBAdvertTexture = new AngleBitmapTexture(mGLSurfaceView.getTextureEngine(), file.getAbsolutePath());
		}
		
	}

	/**
	 * A word counts as fixed when its answer equals its current letters, ignoring case. Before
	 * comparing, both sides fold Й to И and Ё to Е, so typing И for Й still matches.
	 * updateFixMatrix runs in a second pass, only after every word's flag has been set.
	 */
	private void recalcFinishedWords () {
		for(ScanItem item:mScanWords) {
			item.isFixed = item.mScanLine.word.replace('\u0419', '\u0418').replace('\u0401', '\u0415').equalsIgnoreCase(item.getWord().replace('\u0419', '\u0418').replace('\u0401', '\u0415'));
		}
    	for(ScanItem item:mScanWords) item.updateFixMatrix();
	}
	
	/**
	 * Re-evaluates the words through one cell: findWords fills mFindRet with up to two items, and
	 * checkFinished is called on each non-null one. keyPress calls this after writing each letter.
	 */
	private boolean setCheckFixed(int cursorX, int cursorY) {

		super.findWords(cursorX, cursorY);
		
		for(ScanItem scanItem:mFindRet) if(scanItem != null) scanItem.checkFinished();
		return false;
	}
	
	/**
	 * For each word with an image name, deletes that file under the grid's ".images/<id>" folder,
	 * then tries to delete the folder. File.delete removes a directory only when it is empty, so
	 * the folder goes once its last image is gone. dir is reset for each word, and an exception
	 * for one word is printed without stopping the loop.
	 */
	@Override
	public void deleteImages() {
		for(ScanItem item:mScanWords) {
			File dir = null;
			try {
				if(item.mScanLine.iName != null && item.mScanLine.iName.length() > 0) {
					File image = new File(DBUtil.mRootPath+File.separator+DBUtil.mBasePath+".images/"+mGrid.mID+"/"+item.mScanLine.iName);
					if(image.exists()) {
						dir = image.getParentFile();
						image.delete();
					}
				}
				if(dir != null)
					dir.delete();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Turns a tap into a selected word and cursor cell. The lock covers only the null check; the
	 * rest runs unlocked.
	 */
	@Override
	public void doClick(int xNew, int yNew) {
		synchronized(mSync) {
			if(mTileMatrix == null || mArrowsMatrix == null) return;
		}
		if(Settings.KEYBOARD_TYPE == 0)showKeyboard();
		ScanItem prevSelectedWords = mSelectedWords;
		prevCursorX = cursorX;
		prevCursorY = cursorY;
		// Cell = (coordinate − mShift) / mTileSize, truncated, then clamped into the grid. With
		// mShift 10, mTileSize 40 and x 95: 85 / 40 = 2.125, so column 2. Taps in the margin clamp
		// to the edge cells.
		cursorX = (int)(( xNew - mShift)/(float)mTileSize);
		cursorY = (int)(( yNew - mShift)/(float)mTileSize);
		cursorX = (cursorX < 0) ? 0 : cursorX;
		cursorY = (cursorY < 0) ? 0 : cursorY;
		cursorX = (cursorX >= mColls) ? mColls-1 : cursorX;
		cursorY = (cursorY >= mRows) ? mRows-1 : cursorY;
		
		//arrow directions in the touched cell
		boolean hasH = false;
		boolean hasV = false;
		ArrayList<Arrow> ar = mArrowsMatrix[cursorX][cursorY];
		Iterator<Arrow> iter = ar.iterator();
		// Arrow ids 1, 2, 4, 6, 8, 10 and 13 count as horizontal (hasH) and any other id as
		// vertical. This breaks the tie below when two words cross the cell.
		while(iter.hasNext()) {
			Arrow a = iter.next();
			switch(a) {
			case T_R:
			case RT_R:
			case R_R:
			case RB_R:
			case B_R:
			case LB_R:
			case LT_R:
				hasH = true;
				continue;
			default:
				hasV = true;
				continue;
			}
		}
		
		// In the rules below, slot 0 of mFindRet is treated as the horizontal word through the
		// cell and slot 1 as the vertical one.
		super.findWords(cursorX, cursorY);
		
		ScanItem scanItem0 = mFindRet[0];
		ScanItem scanItem1 = mFindRet[1];

		if(mSelectedWords != null)mSelectedWords.setSelected(false);

		// If the tap lands inside the image rectangle (iX, iY, iC columns, iR rows) of the first
		// word found, both candidates are dropped, and the image-area search further down chooses
		// the word instead.
		ScanItem find = (mFindRet[0] != null) ? mFindRet[0] : mFindRet[1];
		if(find != null && find.mScanLine.iC > 0) 
			if(cursorX >= find.mScanLine.iX && cursorX < find.mScanLine.iX + find.mScanLine.iC && cursorY >= find.mScanLine.iY && cursorY < find.mScanLine.iY + find.mScanLine.iR) {
				scanItem0 = null;
				scanItem1 = null;
			}
		
		// A second tap on the same cell switches direction: a horizontal selection moves to the
		// vertical word, and a vertical one to the horizontal word, when that other word exists.
		if(mSelectedWords != null && prevCursorY == cursorY && prevCursorX == cursorX) {
			mSelectedWords = (mSelectedWords.mHorizontal && scanItem1 != null) ? scanItem1 : (!mSelectedWords.mHorizontal && scanItem0 != null) ? scanItem0 : mSelectedWords;
			mSelectedWords.setSelected(true);
		}
		else if(mSelectedWords != null && (mSelectedWords == scanItem0 || mSelectedWords == scanItem1)) mSelectedWords.setSelected(true);
		else {
			// When both directions cross the cell, the arrows in the cell decide. If the arrows
			// show only horizontal, slot 0 is chosen; if only vertical, slot 1. In any other case
			// the first non-null slot wins, which here is slot 0.
			if(scanItem0 != null && scanItem1 != null) {
				if(hasH && !hasV) mSelectedWords = scanItem0;
				else if(!hasH && hasV) mSelectedWords = scanItem1;
				else {
					mSelectedWords = mFindRet[0] != null?mFindRet[0]:mFindRet[1];
				}
			}
			else {
				mSelectedWords = scanItem0 != null?scanItem0:scanItem1;
			}

			// Fallback for taps on word images. Here the right and bottom bounds are inclusive (<=
			// iX+iC), unlike the test above. The last word that matches wins, and the cursor jumps
			// to its first letter.
			if(mSelectedWords == null) {
				for(ScanItem scanItem:mScanWords) {
					if(scanItem.mScanLine.iC > 0)	if (cursorX >= scanItem.mScanLine.iX && cursorX <= scanItem.mScanLine.iX+scanItem.mScanLine.iC && cursorY >= scanItem.mScanLine.iY && cursorY <= scanItem.mScanLine.iY+scanItem.mScanLine.iR) {
						mSelectedWords = scanItem;
						cursorX = scanItem.mX;
						cursorY = scanItem.mY;
					}
				}
			}
			
			// If no word was found, mSelectedWords stays null: the earlier selection has already
			// been cleared and doDraw is not set. keyPress then rejects letter input until another
			// word is picked.
			if(mSelectedWords == null) return;
			mSelectedWords.setSelected(true);
		}
		
		
		// A tap on a word's header cell moves the cursor onto the word's first letter.
		if(mSelectedWords != null && cursorX == mSelectedWords.mHX && cursorY == mSelectedWords.mHY) {
			cursorX = mSelectedWords.mX;
			cursorY = mSelectedWords.mY;
		}
		
		// A tooltip with the word's description appears only when the selection changed and tiles
		// were drawn smaller than TOOLTIP_SHOW_LEVEL. cTileSize is the value cached by the last
		// doDraw.
		if( mSelectedWords != prevSelectedWords && cTileSize < Settings.TOOLTIP_SHOW_LEVEL)
		    mParent.addObject(new ToolTip(Settings.TOOLTIP_DELAY, mSelectedWords.getDescrText(), mGLSurfaceView, mContext));
	    doDraw = true;
	}
	
	/**
	 * Paints the frame back to front: background tiles, author label, border, cells, grid lines at
	 * small zoom, cursor, picture, word images with linkers, header texts or the header overlay,
	 * arrows, and last the letters. doDraw is cleared first; any texture without a hardware id is
	 * linked and sets it again, which requests another frame.
	 */
	public void doDraw(GL10 pGL) {
		if(mTileMatrix == null || mCharMatrix == null) return;
		final int vw = mGLSurfaceView.getWidth();
		final int vh = mGLSurfaceView.getHeight();
		// These scaled values are cached in fields; doClick reads cTileSize for its tooltip check.
		cShift = mShift*mScale;
		cTileSize = mTileSize*mScale;
		cHeight = cTileSize*mRows;
		cWidth = cTileSize*mColls;
		float pivX = getPivot().mX*mScale;
		float pivY = getPivot().mY*mScale;

		
		//background
		doDraw = false;
		// The tile sheet is created on first use and shared through Game.
		if(Game.mTileTex==null) Game.mTileTex = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.tiles);
		if(  Game.mTileTex.mHWTextureID > -1 ) {
	        pGL.glBindTexture(GL10.GL_TEXTURE_2D, Game.mTileTex.mHWTextureID);
	        pGL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
	        pGL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
	    
	        if(Settings.INVERSE)pGL.glColor4f(0.2f,0.2f,0.2f,1.f); else pGL.glColor4f(1.0f,1.0f,1.0f,1.0f);
	    
	        // The background is tiled with 500-px squares. roWidth / 500 + 1 columns always cover
	        // the width: 1080 px gives 3 columns, 1500 px in all.
	        int ix = (mGLSurfaceView.roWidth / 500) + 1;
	        int iy = (mGLSurfaceView.roHeight / 500) + 1;
	    
	        mTextureIV[0] = 512;          /* u */
	        mTextureIV[1] = 500;          /* v */
	        mTextureIV[2] = 500;         /* w */
	        mTextureIV[3] = -500;        /* h */
	                         
	        ((GL11) pGL).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureIV, 0);
	    
	        for(int i = 0; i < iy; i++) for(int j = 0; j < ix; j++) 
	        	((GL11Ext) pGL).glDrawTexfOES(j * 500f, i * 500f, 0, 500f, 500f);
	        if(mPosition.mY - mPivot.mY*mScale + h*mScale < mGLSurfaceView.getHeight()) {
	        	// The author label is pinned 10 px from the right edge and 5 px from the bottom of
	        	// the view.
	        	aAuthor.mPosition.mX = mGLSurfaceView.getWidth() - aAuthor.getWidth() - 10;
	        	aAuthor.mPosition.mY = mGLSurfaceView.getHeight() - 5;
	        	aAuthor.draw(pGL);
	        }

	        //border
	        pGL.glBindTexture(GL10.GL_TEXTURE_2D, Game.mTileTex.mHWTextureID);
	        int scx = w/bgTileWidth;
	        int scy = h/bgTileWidth;
	        float sizex = (int)((float)w/(float)scx + 0.5f);
	        float sizey = (int)((float)h/(float)scy + 0.5f);
	        
	        
	        if(Settings.INVERSE)pGL.glColor4f(0.2f,0.2f,0.2f,1.f); else pGL.glColor4f(1.0f,1.0f,1.0f,1.0f);
	    
	        mTextureIV[0] = 375;          /* u */
	        mTextureIV[1] = 313;          /* v */
	        mTextureIV[2] = 1;         /* w */
	        mTextureIV[3] = -10;        /* h */
	                         
	        ((GL11) pGL).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureIV, 0);
	    	((GL11Ext) pGL).glDrawTexfOES(mPosition.mX-pivX, mGLSurfaceView.roHeight-(mPosition.mY-pivY+h*mScale)-5.f, 0, w*mScale, 10f);
	    
	        
	    	mTextureIV[0] = 375;          /* u */
	        mTextureIV[1] = 303;          /* v */
	        mTextureIV[2] = 1;         /* w */
	        mTextureIV[3] = 10;        /* h */
	                         
	        ((GL11) pGL).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureIV, 0);
	    	((GL11Ext) pGL).glDrawTexfOES(mPosition.mX-pivX, mGLSurfaceView.roHeight-(mPosition.mY-pivY), 0, w*mScale, 10f);
	    	
	    	mTextureIV[0] = 0;          /* u */
	        mTextureIV[1] = 384;          /* v */
	        mTextureIV[2] = 128;         /* w */
	        mTextureIV[3] = -128+1;        /* h */
	                         
	        ((GL11) pGL).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureIV, 0);
	        
	    	for(int i = 0; i < scx; i++) for(int j = 0; j < scy; j++) 
	    		((GL11Ext) pGL).glDrawTexfOES(mPosition.mX-pivX+i*mScale*sizex, mGLSurfaceView.roHeight-(mPosition.mY-pivY+h*mScale)+j*mScale*sizey, 0, sizex*mScale, sizey*mScale);
		}
		else {
			Game.mTileTex.linkToGL(pGL);
			doDraw = true;
		}

	    //cell
	    if( Game.mTileTex.mHWTextureID > -1 ) {
	        pGL.glBindTexture(GL10.GL_TEXTURE_2D, Game.mTileTex.mHWTextureID);
	        // There are two cell modes. At or above DRAW_MIN_TILE_SIZE, every cell is drawn from
	        // the mip crop, including plain empty cells. Below it, plain empty cells are skipped
	        // unless fixed, the cursor cell is tinted yellow, and 2-px grid lines are drawn on
	        // top.
	        if(cTileSize >= Settings.DRAW_MIN_TILE_SIZE) {
	        	pGL.glColor4f(1,1,1,1);
	        	
	        	mTextureIV[0] = mMipOffset;          /* u */
	        	mTextureIV[1] = mMipLevel;          /* v */
	        	mTextureIV[2] = mMipLevel;         /* w */
	        	mTextureIV[3] = -mMipLevel;        /* h */
	            
	        	((GL11) pGL).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureIV, 0);
	            
	        	for(int i = 0; i < mRows; i++) {
	        		// draw_texture y grows upward, so screen row i shows matrix row mRows-i-1: i =
	        		// 0 draws the grid's last row at the bottom. Cells fully outside the view are
	        		// culled.
	        		int cropY = (int)(((cShift+cTileSize*i+mGLSurfaceView.roHeight-(mPosition.mY-pivY+cTileSize))-cTileSize*mRows));
	        		for(int j = 0; j < mColls; j++) {
	        			int cropX = (int)(cShift+cTileSize*j+mPosition.mX-pivX);
	        			if(cropX + cTileSize < 0 || cropX > vw || cropY + cTileSize < 0 || cropY > vh) continue;
	        			// Tile types: 0 is an entry cell, tinted when its letter is fixed and
	        			// SCAN_FIX_CORRECT_LETTER is on; 1 and 3 use the header colours; 2 uses
	        			// the other empty colour; 6 is grey; 5 is not drawn. In this mode, an
	        			// unlisted type is drawn with whatever colour was set last.
	        			switch(mTileMatrix[j][mRows-i-1]) {
		            		case 0:
		            			if(Settings.SCAN_FIX_CORRECT_LETTER && mTileMatrixFixed[j][mRows-i-1] > 0) {
		            				if(Settings.INVERSE)pGL.glColor4f(0.1f,0.2f,0.3f,1.f); else pGL.glColor4f(0.85f,0.85f,0.95f,1.0f);
		            			}
		            			else if(Settings.INVERSE) pGL.glColor4f(0.2f,0.2f,0.2f,1.f);
		            			else mGrid.setEmptyColor(pGL);
		            			break;
		            		case 5:
		            			continue;//no cell
		            		case 2:
		            			mGrid.setEmptySColor(pGL);
		            			break;
		            		case 1:
		            			mGrid.setHeaderColor(pGL);
		            			break;
		            		case 3:
		            			mGrid.setHeaderSColor(pGL);
		            			break;
		            		case 6:
		            			pGL.glColor4f(0.8f,0.8f,0.8f,1.0f);
		            			break;
		            	}
	        			((GL11Ext) pGL).glDrawTexfOES(cropX, cropY, 0, cTileSize, cTileSize);
	        		}
	        	}
	        }
	        else {
	        	mTextureIV[0] = 64;          /* u */
	        	mTextureIV[1] = 128;          /* v */
	        	mTextureIV[2] = 32;         /* w */
	        	mTextureIV[3] = -32;        /* h */
	                         
	        	((GL11) pGL).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureIV, 0);
	            
	        	for(int i = 0; i < mRows; i++) {
	        		// At small zoom, each cell is moved 1 px right and up so the 2-px grid lines
	        		// drawn later border it.
	        		int cropY = (int)(((cShift+cTileSize*i+mGLSurfaceView.roHeight-(mPosition.mY-pivY+cTileSize))-cTileSize*mRows))+1;
	        		for(int j = 0; j < mColls; j++) {
	        			int cropX = (int)(cShift+cTileSize*j+mPosition.mX-pivX)+1;
	        			if(cropX + cTileSize < 0 || cropX > vw || cropY + cTileSize < 0 || cropY > vh) continue;
            			switch(mTileMatrix[j][mRows-i-1]) {
		            		case 0:
		            			// At small zoom an unfixed type-0 cell is not drawn at all, and
		            			// the background shows through.
		            			if(Settings.SCAN_FIX_CORRECT_LETTER && mTileMatrixFixed[j][mRows-i-1] > 0) {
		            				if(Settings.INVERSE)pGL.glColor4f(0.1f,0.2f,0.3f,1.f); else pGL.glColor4f(0.85f,0.85f,0.95f,1.0f);
		            			}
		            			else continue;
		            			break;
		            		case 5:
		            			continue;//no cell
		            		case 2:
		            			mGrid.setEmptySColor(pGL);
		            			break;
		            		case 1:
		            			mGrid.setHeaderColor(pGL);
		            			break;
		            		case 3:
		            			mGrid.setHeaderSColor(pGL);
		            			break;
		            		case 6:
		            			pGL.glColor4f(0.6f,0.6f,0.6f,1.0f);
		            			break;
		            		default:
		            			continue;
		            	}
            			//highlight the cursor cell
            			if(j == cursorX && (mRows-i-1) == cursorY)
            				pGL.glColor4f(1.0f,0.9f,0.0f,1.0f);
	        			((GL11Ext) pGL).glDrawTexfOES(cropX, cropY, 0, cTileSize, cTileSize);
	        		}
	        	}
	        	
	        	pGL.glColor4f(1,1,1,1);
	        	
	        	if(Settings.INVERSE) {
	        		mTextureIV[0] = 15;          /* u */
	        		mTextureIV[1] = 15;          /* v */
	        		mTextureIV[2] = 2;         /* w */
	        		mTextureIV[3] = -2;        /* h */
	        		pGL.glColor4f(0.6f,0.6f,0.6f,1.f);
	        	}
	        	else {
	        		mTextureIV[0] = 128;          /* u */
	        		mTextureIV[1] = 288;          /* v */
	        		mTextureIV[2] = 2;         /* w */
	        		mTextureIV[3] = -2;        /* h */
	        	}
	            
	        	((GL11) pGL).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureIV, 0);
	            
	        	// Linear filtering lets the 2×2 crop stretch into smooth lines the width or height
	        	// of the grid.
	        	pGL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
	            
	            pGL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
	            
	
	            //grid lines
	        	for(int i = 0; i <= mRows; i++) {
	        		float cropY = ((cShift+cTileSize*i+mGLSurfaceView.roHeight-(mPosition.mY-pivY+cTileSize))-cTileSize*mRows);
	        		((GL11Ext) pGL).glDrawTexfOES(mPosition.mX+cShift-pivX, cropY, 0, cWidth+1, 2);
	
	        	}
	        	
	        	for(int j = 0; j <= mColls; j++) {
	        		float cropX = cShift+cTileSize*j+mPosition.mX-pivX;
	        		((GL11Ext) pGL).glDrawTexfOES(cropX, cShift+mGLSurfaceView.roHeight-(mPosition.mY-pivY+cTileSize)-cTileSize*mRows, 0, 2, cHeight);
	        	}
	        }
	    }
	    else {
			Game.mTileTex.linkToGL(pGL);
			doDraw = true;
		}
	    // The cursor is drawn only at the larger zoom, in the grid's empty-cell colour darkened by
	    // 1.5. Its x, y use top-down grid coordinates (cursorY, mPosition.mY) rather than the
	    // flipped screen y used for glDrawTexfOES.
	    if(cTileSize >= Settings.DRAW_MIN_TILE_SIZE) {
			//cursor
			pGL.glColor4f(mGrid.clr_es_r()/1.5f, mGrid.clr_es_g()/1.5f, mGrid.clr_es_b()/1.5f,1.0f);
			float x = cShift+cTileSize*cursorX+mPosition.mX-pivX;
			float y = cShift+cTileSize*cursorY+mPosition.mY-pivY;
			G.draw(pGL, mCursor, x,y,cTileSize,cTileSize);
	    } 

	    //draw advert
	    if(mBAdvertTexture != null && mBAdvertTexture.mHWTextureID > -1) {
			pGL.glBindTexture(GL10.GL_TEXTURE_2D, mBAdvertTexture.mHWTextureID);
			
			pGL.glColor4f(1,1,1,1.f);
		
			mTextureIV[0] = 0;
			mTextureIV[1] = mBAdvertTexture.mHeight;
			mTextureIV[2] = mBAdvertTexture.mWidth;
			mTextureIV[3] = -mBAdvertTexture.mHeight;
	
			// The picture fills aw × ah cells minus a 3*mScale inset. Its y is flipped like the
			// cells. At small zoom the inset becomes a fixed 2 px, and the picture shifts 2 px
			// right and 1 px up to clear the grid lines.
			float w = mGrid.aw*cTileSize - 3*mScale;
			float h1 = mGrid.ah*cTileSize - 3*mScale;
			float x = cShift+cTileSize*mGrid.ax+mPosition.mX-pivX;
			float y = cShift+cTileSize*(mRows-mGrid.ay-1)+mGLSurfaceView.roHeight-(mPosition.mY-pivY+h1)-cTileSize*mRows;
			int cropY = (int)y;
			int cropX = (int)x;
			if(cTileSize < Settings.DRAW_MIN_TILE_SIZE) {
				cropY++;cropX+=2;
				w = mGrid.aw*cTileSize - 2;
				h1 = mGrid.ah*cTileSize - 2;
			}
	
		
			((GL11) pGL).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureIV, 0);
		
			((GL11Ext) pGL).glDrawTexfOES(cropX, cropY, 0, w, h1);
	    }
	    else if(mBAdvertTexture != null) {
	    	mBAdvertTexture.linkToGL(pGL);
	    	doDraw = true;
	    }
	
	    //draw scan words
		for(ScanItem item:mScanWords) { 
			// Words without a loaded image texture are skipped. The image rectangle comes from iX,
			// iY, iC and iR in cells and is sized and offset the same way as the picture above,
			// then culled against the view.
			if(item.mBTexture == null) continue;
			G.bindTexture(item.mBTexture, pGL, GL10.GL_LINEAR);		

			pGL.glColor4f(1,1,1,1.f);
		
			mTextureIV[0] = 0;
			mTextureIV[1] = item.mBTexture.mHeight;
			mTextureIV[2] = item.mBTexture.mWidth;
			mTextureIV[3] = -item.mBTexture.mHeight;
	
			float w = item.mScanLine.iC*cTileSize - 3*mScale;
			float h1 = item.mScanLine.iR*cTileSize - 3*mScale;
			float x = cShift+cTileSize*item.mScanLine.iX+mPosition.mX-pivX;
			float y = cShift+cTileSize*(mRows-item.mScanLine.iY-1)+mGLSurfaceView.roHeight-(mPosition.mY-pivY+ h1)-cTileSize*mRows;
			int cropY = (int)y;
			int cropX = (int)x;
			
			if(cTileSize < Settings.DRAW_MIN_TILE_SIZE) {
				cropY++;cropX+=2;
				w = item.mScanLine.iC*cTileSize - 2;
				h1 = item.mScanLine.iR*cTileSize - 2;
			}
			
			if(cropX + w < 0 || cropX > vw || cropY + h1 < 0 || cropY > vh) continue;
		
			((GL11) pGL).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureIV, 0);
		
			((GL11Ext) pGL).glDrawTexfOES(cropX, cropY, 0, w, h1);
			
			//linker
			if(item.iChar > 0) {
				
				// A full-size linker sits at the image's lower-left corner.
				drawLinker(item, pGL, cropX, cropY, 1.f);
				
			}
	    }

		
		// At the larger zoom, each word's header text is drawn as a 55*mScale square inset
		// 3*mScale into its header cell, followed by linkers at 0.8 scale. At small zoom the text
		// is left out, and header cells (types 1 and 3) only get a 40%-alpha overlay.
		if(cTileSize >= Settings.DRAW_MIN_TILE_SIZE) {
			G.bindTexture(Game.mHeadTextTexture, pGL, GL10.GL_LINEAR);		
			pGL.glColor4f(1,1,1,1.f);
			for(ScanItem item:mScanWords) {
				float y = cShift+cTileSize*item.mHY+mPosition.mY-pivY+3*mScale;
				float x = cShift+cTileSize*item.mHX+mPosition.mX-pivX+3*mScale;
				if(cTileSize + x < 0 || x > vw || cTileSize + y < 0 || y > vh) continue;
				G.draw(pGL, item.mHeadText, x,y ,55.0f*mScale, 55.0f*mScale);
			}
			for(ScanItem item:mScanWords) {
				int cropY = (int)(((cShift+cTileSize*(mRows-(item.mHY)-1)+mGLSurfaceView.roHeight-(mPosition.mY-pivY+cTileSize))-cTileSize*mRows)+5.0f*mScale);
				int cropX = (int)(cShift+cTileSize*item.mHX+mPosition.mX-pivX+2.0f*mScale);
				if(cTileSize + cropX < 0 || cropX > vw || cTileSize + cropY < 0 || cropY > vh) continue;
				if(item.iChar > 0)
					drawLinker(item, pGL, cropX, cropY, 0.8f);
			}
			
		}
		else {
			
			//header cells overlay
			G.bindTexture(Game.mTileTex, pGL, GL10.GL_NEAREST);		

			mTextureIV[0] = 128;
			mTextureIV[1] = 320;
			mTextureIV[2] = 32;
			mTextureIV[3] = -32;
		
			((GL11) pGL).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureIV, 0);
			pGL.glColor4f(1,1,1,0.4f);
			
	        for(int i = 0; i < mRows; i++) {
	        	int cropY = (int)(((cShift+cTileSize*i+mGLSurfaceView.roHeight-(mPosition.mY-pivY+cTileSize))-cTileSize*mRows))+1;
	        	for(int j = 0; j < mColls; j++) {
	        		int cropX = (int)(cShift+cTileSize*j+mPosition.mX-pivX)+1;
	        		if(cTileSize + cropX < 0 || cropX > vw || cTileSize + cropY < 0 || cropY > vh) continue;
	        		switch(mTileMatrix[j][mRows-i-1]) {
		            	case 1:
		            	case 3:
		            		((GL11Ext) pGL).glDrawTexfOES(cropX, cropY, 0, cTileSize, cTileSize);
		            		break;
		            	default: continue;
		            }
	        	}
	        }    

		}
       
        // Arrows are black, or white when INVERSE is on, and every arrow in a cell's list is drawn
        // stretched over that cell.
        G.bindTexture(Game.mArrowsTexture, pGL, GL10.GL_LINEAR);		

		if(Settings.INVERSE)pGL.glColor4f(1,1,1,1); else pGL.glColor4f(0,0,0,1.f);
        
        for(int i = 0; i < mRows; i++) {
        	int cropY = (int)(((cShift+cTileSize*i+mGLSurfaceView.roHeight-(mPosition.mY-pivY+cTileSize))-cHeight));
        	for(int j = 0; j < mColls; j++) {
        		if(mArrowsMatrix[j][mRows-i-1] == null) continue;
        		int cropX = (int)(cShift+cTileSize*j+mPosition.mX-pivX);
	        	if(cTileSize + cropX < 0 || cropX > vw || cTileSize + cropY < 0 || cropY > vh) continue;
        		for(Arrow a:mArrowsMatrix[j][mRows-i-1]) {
        			mTextureIV[0] = a.x;
        			// Each arrow is a mArrowSize square at a.x, a.y in the arrows texture, read
        			// flipped.
        			mTextureIV[1] = a.y+mArrowSize;
        			mTextureIV[2] = mArrowSize;
        			mTextureIV[3] = -mArrowSize;
		        		
        			((GL11) pGL).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureIV, 0);
        			((GL11Ext) pGL).glDrawTexfOES(cropX, cropY, 0, cTileSize, cTileSize);
        		}
        	}
        }   
        
        // This is the same threshold test as cTileSize, so the small font goes with the small-zoom
        // cell mode.
        AngleFont fontToUse = ((mTileSize * mScale) < Settings.DRAW_MIN_TILE_SIZE) ? Game.crossFontSmall : Game.crossFont;
        if( fontToUse.mTexture.mHWTextureID > -1 ) {
			pGL.glBindTexture(GL10.GL_TEXTURE_2D, fontToUse.mTexture.mHWTextureID);
	        pGL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
	        pGL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
	           
	        if(Settings.INVERSE)pGL.glColor4f(1,1,1,1); else pGL.glColor4f(0,0.06f,0.4f,1.f);
	           
	        for(int i = 0; i < mRows; i++) {
	           	int cropY = (int)(((cShift+cTileSize*i+mGLSurfaceView.roHeight-(mPosition.mY-pivY+cTileSize))-cHeight)+14.0f*mScale);
	           	for(int j = 0; j < mColls; j++) {
	           		// A 0 char marks an empty cell, so nothing is drawn for it.
	           		if(mCharMatrix[j][mRows-i-1] == 0) continue;
	           		
	        		// The glyph is scaled to 0.6 of a tile and centred in the cell. With charWidth
	        		// 30, mTileSize 64, font height 80 and mScale 1: 30·64/80·0.6 = 14.4 px wide,
	        		// placed at cell centre minus 7.2; its height is cTileSize*0.6, raised by
	        		// 14*mScale.
	        		float w = (float)(fontToUse.charWidth(mCharMatrix[j][mRows-i-1])*mTileSize)/fontToUse.mHeight*mScale*0.6f;
	        		int cropX = (int)(cShift+cTileSize*j+mPosition.mX-pivX+cTileSize/2.f - w/2.f);
	        		if(cTileSize + cropX < 0 || cropX > vw || cTileSize + cropY < 0 || cropY > vh) continue;
	        	
	        		fontToUse.charTextureInt(mCharMatrix[j][mRows-i-1], mTextureIV);
	           		
	           		((GL11) pGL).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureIV, 0);
	           		((GL11Ext) pGL).glDrawTexfOES(cropX, cropY, 0, w, cTileSize*0.6f);
	           	}
	        }
        }
        else {
        	// Both fonts are linked, because zooming can switch between them on the next frame.
        	Game.crossFont.mTexture.linkToGL(pGL);
        	Game.crossFontSmall.mTexture.linkToGL(pGL);
        	doDraw = true;
        }

	}
	
	/**
	 * Fills in a whole word as a hint. While the cooldown runs, a dialog shows the minutes left
	 * instead. Otherwise the word through the pressed cell is chosen: the current selection if it
	 * passes there, else slot 0, else slot 1.
	 */
	@Override
	public void doLongClick(float xNew, float yNew) {
		int help_cd_remaining = helpCooldownMinLeft();
		if(help_cd_remaining > 0) {
			Game.Instance.showDialog(101, Game.r.getString(R.string.help_cap), String.format(Game.r.getString(R.string.help_cooldown), help_cd_remaining), null);
		} else {
		
			int x = (int)((xNew - mShift)/ (float)mTileSize);
			int y = (int)((yNew - mShift) / (float)mTileSize);
			if(x >= mColls) x = mColls -1;
			if(y >= mRows) y = mRows - 1;
	
			super.findWords(x, y);
			ScanItem w1, w2;
			ScanItem word = null;
			if(mFindRet[0] != null || mFindRet[1] != null) {
				w1 = mFindRet[0];
				w2 = mFindRet[1];
				word = (mSelectedWords != null && (w1 == mSelectedWords || w2 == mSelectedWords)) ? mSelectedWords : (w1 != null ? w1 : w2);
			}
		
			if(word != null) {
				// The answer is written upper-cased. If this completes the word, the percent is
				// refreshed, the device may vibrate, and at 100 the puzzle is finished. The
				// cooldown starts for any revealed word, even one that was already complete.
				word.setChars(word.mScanLine.word.toUpperCase().toCharArray());
				if(word.checkFinished()) {
					percentComplete();
					if(Settings.SCAN_VIBRO_ON_CORRECT) Game.mVibrator.vibrate(100);
				
					if(mPercentComplete == 100) {
						scanWordDone();
					}
				}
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
		// Every word's letters are cleared, the start time is reset to 0, and the new percent is
		// stored with Game.mDB.update.
		for(ScanItem item:mScanWords) item.resetChars();
		mGrid.start_time = 0;
		mGrid.percent = percentComplete();
		Game.mDB.update(mGrid);
		doDraw = true;
	}


	@Override
	public boolean isReleased() {
		// True once release() has nulled the tile matrix.
		return mTileMatrix  == null;
	}

	@Override
	public boolean keyPress(KeyEvent event, ArrayList<String> pVoiceRet) {
		// -1 means no soft-key code was given.
		return keyPress(event,  pVoiceRet, -1);
	}
	
	/**
	 * Merges three sources of input: voice results, a KeyEvent, and a soft-key code. Later sources
	 * overwrite earlier ones, so an event's characters replace the voice text. Returns true when
	 * the key was used.
	 */
	@Override
	public boolean keyPress(KeyEvent event, ArrayList<String> pVoiceRet, int keyCode) {
		
		int action = KeyEvent.ACTION_UP;
		
		String keyChar = null;
		int eventKeyCode = 0;
		int scanCode = 0;
		int unicodeChar = 0;
		int flags = 0;
		// The voice result is chosen in this order: an exact match for the selected word's answer,
		// then the first result of the same length, then the first result.
		if(pVoiceRet != null) { //process voice
			//prefer the selected word, then a word of the same length, then the first result
			if(mSelectedWords != null) {
				for(String word:pVoiceRet) {
					if(word.equalsIgnoreCase(mSelectedWords.mScanLine.word)) {
						keyChar = word;
						break;
					}
				}
				if(keyChar == null) for(String word:pVoiceRet) {
					if(word.length() == mSelectedWords.mScanLine.word.length()) {
						keyChar = word;
						break;
					}
				}
			}
			if(keyChar == null) keyChar = pVoiceRet.get(0);
			// A result that does not match word_regexp is swallowed: it returns true with nothing
			// changed.
			if(keyChar != null && !keyChar.matches(Game.r.getString(R.string.word_regexp))) return true;
		}
		
		if(event != null) {
			action = event.getAction();
			keyChar = event.getCharacters();
			eventKeyCode = event.getKeyCode();
			scanCode = event.getScanCode();
			unicodeChar = event.getUnicodeChar();
			flags = event.getFlags();
		}
		
		// Soft-key codes: 63 shows help; 1 acts as delete; 2 acts as space; 0 starts voice input;
		// 3 and 4 zoom by 0.9 and 1.1, or move the cursor to the word's end or start, depending on
		// ON_KEYBOARD_ZOOM. Codes 0, 3 and 4 return at once.
		if(keyCode!=-1) {
			switch(keyCode) {
				case 63:
					Game.Instance.showDialog(101, Game.r.getString(R.string.help_cap), Game.r.getString(R.string.help_scanwords), null);
					break;
				case 1:
					eventKeyCode = KeyEvent.KEYCODE_DEL;
					break;
				case 2:
					eventKeyCode = KeyEvent.KEYCODE_SPACE;
					unicodeChar = 32;
					break;
				case 0://Voice
					
					Game.Instance.voiceRequest();
					return true;
				case 3:
					if(Settings.ON_KEYBOARD_ZOOM) mParent.setScaleByCursor(mParent.getScale()*0.9f);
					else {
						if(mSelectedWords != null) { mSelectedWords.pointCursor(100); ensureCursorVisible(); doDraw = true;}
					}
					return true;
				case 4: 
					if(Settings.ON_KEYBOARD_ZOOM) mParent.setScaleByCursor(mParent.getScale()*1.1f);
					else {
						if(mSelectedWords != null) { mSelectedWords.pointCursor(0); ensureCursorVisible(); doDraw = true;}
					}
					return true;
			// Any other code is taken as the character itself, e.g. 65 becomes "A".
			default: keyChar = new String(new char[]{(char)keyCode}); break;
			}

		}
		//key down is ignored, input is taken from the following action
		if(action != KeyEvent.ACTION_DOWN) {
			if(Settings.DEBUG_SHOW_KEYCHAR && event != null) Toast.makeText(mContext, "Symbol: '"+keyChar+"' , Code: "+eventKeyCode+" , ScanCode: "+scanCode+" , Flags: "+flags, Toast.LENGTH_SHORT).show();
			boolean handled = false;
			char[] a = null;
			boolean noKeyChar = keyChar == null;
			// Enter hides the soft keyboard and returns false, since handled stays false.
			if(eventKeyCode == KeyEvent.KEYCODE_ENTER) {
				mKeyMngr.toggleSoftInput(0,0);
				keyVisible = false;
			}
			else {
				if(mSelectedWords == null) return false;
				handled = true;
				// dx and dy give the cursor's offset inside the selected word; delete steps back
				// only when the cursor is not on the first letter.
				int dx = cursorX-mSelectedWords.mX;
				int dy = cursorY-mSelectedWords.mY;
				
				if(eventKeyCode == KeyEvent.KEYCODE_DEL) { 
					// Deleting a fixed letter leaves it in place. The cursor moves back to the
					// nearest unfixed cell at or before it in the word, or stays if every such
					// cell is fixed, and false is returned.
					if(Settings.SCAN_FIX_CORRECT_LETTER && isCheckFixed(cursorX, cursorY)) {
						if(Settings.SCAN_VIBRO_ON_TRY_CHANGE_FIXED) Game.mVibrator.vibrate(100);
						int x = cursorX, y = cursorY;
						if(mSelectedWords.mHorizontal) {
							for(int i = x; i >=mSelectedWords.mX; i--) {
								if(!isCheckFixed(i, cursorY)) {
									cursorX = i;
									break;
								}
							}
						}
						else {
							for(int i = y; i >=mSelectedWords.mY; i--) {
								if(!isCheckFixed(cursorX, i)) {
									cursorY = i;
									break;
								}
							}
						}
						doDraw = true;
						return false;
						
					}
					else {
						mCharMatrix[cursorX][cursorY] = 0;
						if(mSelectedWords.mHorizontal)
							cursorX = dx > 0 ? cursorX -1 : cursorX;
						else 
							cursorY = dy > 0 ? cursorY -1 : cursorY;
						ensureCursorVisible();
						mSelectedWords.checkFinished();
						doDraw = true;
						return true;
					}
				}
				
				// Space becomes one char 0, which writes an empty cell.
				if(eventKeyCode == KeyEvent.KEYCODE_SPACE) a = new char[1];
				if(noKeyChar && Game.isRu()) a = keyCodeCorrect(eventKeyCode, a);
				// If there are no characters and no mapped code, the unicode char from the event
				// is used; a value <= 0 means the key is ignored.
				if((keyChar == null || keyChar.length() == 0) && a == null) {
					if(unicodeChar <= 0) return false;
					a = new char[] {(char)unicodeChar};
				}
				if(a == null) a = keyChar.toCharArray();
				a = (new String(a)).toUpperCase().toCharArray();
				ScanItem word = mSelectedWords;
				// The finished state is taken before editing, so completion effects fire only when
				// the word changes from unfinished to finished.
				boolean wasFinished = word.checkFinished(); 
				// If the input matches the whole word, such as a voice answer, all mLen letters
				// are written along the word and the cursor is sent to its end. a is then emptied
				// so the per-letter loop below does nothing.
				if(word.match(a)) {
					for(int i = 0; i < word.mLen; i++) {
						if(word.mHorizontal) mCharMatrix[word.mX+i][word.mY] = a[i]; else mCharMatrix[word.mX][word.mY+i] = a[i];
					}
					mSelectedWords.pointCursor(100); 
					a = new char[]{};
				}
				// Only the cells left from the cursor to the word's end are filled. For a word at
				// mX 4 with mLen 5 and the cursor at 6, c = 3, so five typed chars write only
				// three.
				if(mSelectedWords.mHorizontal && dx < mSelectedWords.mLen) 
				for(int i = 0, c = mSelectedWords.mLen - (cursorX - mSelectedWords.mX) ; i < c && i < a.length; i++) { 
					//fixed letters are kept
					if(Settings.SCAN_FIX_CORRECT_LETTER && isCheckFixed(cursorX, cursorY)) {
						if(Settings.SCAN_VIBRO_ON_TRY_CHANGE_FIXED) Game.mVibrator.vibrate(100);
						if(mCharMatrix[cursorX][cursorY] == a[i]) cursorX += (cursorX + 1 == mSelectedWords.mX + mSelectedWords.mLen) ? 0 : 1;
						continue;
					}
					mCharMatrix[cursorX][cursorY] = a[i];
					// Each written letter rechecks the words crossing that cell, so a crossing
					// word can become finished.
					setCheckFixed(cursorX, cursorY);
					
					// Jumping looks for the first empty cell from the cursor to the word's end. If
					// there is none, it skips over fixed cells to the first empty or unfixed one;
					// otherwise it steps by one but never past the last letter.
					if(Settings.SCAN_JUMP_OVER_LETTER) {
						boolean found = false;
						for(int j = cursorX; j < mSelectedWords.mX + mSelectedWords.mLen ; j++) {
							if(mCharMatrix[j][cursorY] == 0) { 
								cursorX = j;
								found = true;
								break;
							}
						}
						
						if(!found) {
							if(Settings.SCAN_FIX_CORRECT_LETTER && isCheckFixed(cursorX+1, cursorY)) {
								for(int j = cursorX +1; j < mSelectedWords.mX + mSelectedWords.mLen ; j++) {
									if(mCharMatrix[j][cursorY] == 0 || !isCheckFixed(j, cursorY)) { 
										cursorX = j;
										break;
									}
								}
							}
							else 
								cursorX += (cursorX + 1 == mSelectedWords.mLen + mSelectedWords.mX) ? 0 : 1;
						}
					}
					else 
						cursorX += (cursorX + 1 == mSelectedWords.mLen + mSelectedWords.mX) ? 0 : 1;
					{
						// Clamps the cursor into the grid after each step.
						cursorX = (cursorX < 0) ? 0 : cursorX;
						cursorX = (cursorX >= mColls) ? mColls-1 : cursorX;
					}
				} 
				else if(!mSelectedWords.mHorizontal && dy < mSelectedWords.mLen) for(int i = 0, c = mSelectedWords.mLen - (cursorY - mSelectedWords.mY) ; i < c && i < a.length; i++) { 
					//fixed letters are kept
					if(Settings.SCAN_FIX_CORRECT_LETTER && isCheckFixed(cursorX, cursorY)) {
						if(Settings.SCAN_VIBRO_ON_TRY_CHANGE_FIXED) Game.mVibrator.vibrate(100);
						if(mCharMatrix[cursorX][cursorY] == a[i]) cursorY += (cursorY + 1 == mSelectedWords.mY + mSelectedWords.mLen) ? 0 : 1;
						continue;
					}
					mCharMatrix[cursorX][cursorY] = a[i];
					setCheckFixed(cursorX, cursorY);
					
					if(Settings.SCAN_JUMP_OVER_LETTER) {
						boolean found = false;
						for(int j = cursorY; j < mSelectedWords.mY + mSelectedWords.mLen ; j++) {
							if(mCharMatrix[cursorX][j] == 0) { 
								cursorY = j;
								found = true;
								break;
							}
						}
						
						if(!found) {
							if(Settings.SCAN_FIX_CORRECT_LETTER && isCheckFixed(cursorX, cursorY+1)) {
								for(int j = cursorY+1; j < mSelectedWords.mY + mSelectedWords.mLen ; j++) {
									if(mCharMatrix[cursorX][j] == 0 || !isCheckFixed(cursorX, j)) { 
										cursorY = j;
										break;
									}
								}
							}
							else 
								cursorY += (cursorY + 1 == mSelectedWords.mLen + mSelectedWords.mY) ? 0 : 1;
						}
					}
					else
						cursorY += (cursorY + 1 == mSelectedWords.mLen + mSelectedWords.mY) ? 0 : 1;
					{
						cursorY = (cursorY < 0) ? 0 : cursorY;
						cursorY = (cursorY >= mRows) ? mRows-1 : cursorY;
					}
				}
				
				// Keeps the cursor inside the selected word's span on both axes; e.g. a horizontal
				// word at mX 4 with mLen 5 holds cursorX within 4..8.
				cursorX = (cursorX < mSelectedWords.mX ) ? mSelectedWords.mX : (cursorX >= mSelectedWords.mX + mSelectedWords.mLen) ? mSelectedWords.mX + mSelectedWords.mLen- 1: cursorX;
				cursorY = (cursorY < mSelectedWords.mY ) ? mSelectedWords.mY : (cursorY >= mSelectedWords.mY + mSelectedWords.mLen) ? mSelectedWords.mY + mSelectedWords.mLen - 1: cursorY;

				
				// On the change to finished, the percent is refreshed, the device vibrates if set,
				// and scanWordDone runs at 100%.
				if(!wasFinished && mSelectedWords.checkFinished()) {
					percentComplete();
					if(Settings.SCAN_VIBRO_ON_CORRECT) Game.mVibrator.vibrate(100);
					if(mPercentComplete == 100) {
						scanWordDone();
					}
				}
					
					
				// Input is restarted on the view after every handled key, then the cursor is
				// scrolled into view and a redraw is requested.
				mKeyMngr.restartInput(mGLSurfaceView);
				
				ensureCursorVisible();
				doDraw = true;
			}
			return handled;
		}
		return false;
	}

	@Override
	public void release() {
		// The matrices are nulled under mSync, which ends doClick; doDraw and isReleased see the
		// null as well. Textures, tooltips and each word's references are dropped before
		// super.release(), which runs after the lock is released.
		synchronized(mSync) {
			mTileMatrix = null;
			mArrowsMatrix = null;
			mCharMatrix = null;
		
			mGLSurfaceView.getTextureEngine().deleteTexture(mBAdvertTexture);
			if( Game.mHeadTextTexture != null )
				mGLSurfaceView.getTextureEngine().deleteTexture(Game.mHeadTextTexture);
			for(AngleObject object:mParent.mChilds)
				if(object instanceof ToolTip) {
					mParent.removeObject(object);
				}
        
			for(ScanItem item:mScanWords) {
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
		// Only the GPU textures are deleted; the items keep their fields, unlike release(), so
		// reloadImages can load them again.
		mGLSurfaceView.getTextureEngine().deleteTexture(mBAdvertTexture);
        
		for(ScanItem item:mScanWords) {
			mGLSurfaceView.getTextureEngine().deleteTexture(item.mBTexture);
		}
	}

	@Override
	public void reloadImages() {
		// Resets mImageNum to 1, reloads each word's images, then the picture, which is loaded
		// again only if its file still exists.
		mImageNum = 1;
		for(ScanItem item:mScanWords) {
			item.loadImages();
		}
		loadAdvertTexture();
	}
}
