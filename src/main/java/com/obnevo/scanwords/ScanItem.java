/*
 * Builds one word slot of a crossword-style grid and keeps the parent BaseScanword's shared
 * matrices in step with it. The long constructor first runs the short one, which clears the answer
 * tiles and files a clue arrow. It then stamps the word index into the horizontal or vertical
 * lookup matrix, marks clue tiles, decodes the clue text, writes the open letters and loads any
 * picture. Afterwards setChars, getWord and checkFinished read and write the parent's mCharMatrix,
 * while setSelected and updateFixMatrix repaint tile codes.
 */
package com.obnevo.scanwords;

import android.util.Log;

import com.angle.AngleBitmapTexture;
import com.obnevo.scanwords.BaseScanword.Arrow;

import java.io.File;

public class ScanItem
{
    public int mX;
    public int mY;
    public boolean mHorizontal;
    public int[] mHeadText;
    public boolean isFixed;
    public int mHX;
    public int mHY;
    public AngleBitmapTexture mBTexture;
    public ScanWordContainer mScanLine;
    BaseScanword mParent;
    int mLen = 0;
    public Arrow mArrow;
    String mWordOpen;
    public int mHW;
    public int mHH;
    String dInfo[] = new String[5];
    char iChar = 0;
    char iCharPos = 0;
    private int[] mHeadImage;

    /**
     * Reads mHeadImage as loadImages sets it. When its width entry is zero, it is rebuilt from the
     * texture size, starting at row mHeight with a negative height.
     */
    public int[] HeadImage()
    {
        if(mHeadImage[2] == 0)
            mHeadImage = new int[] {0, mBTexture.mHeight, mBTexture.mWidth, -mBTexture.mHeight};
        return mHeadImage;
    }

    public boolean checkFinished()
    {
        // Both sides are lowercased and ё, й are folded to е, и, so either spelling counts.
        // getWord shows empty cells as spaces, so a partly filled word never matches.
        boolean newState = mScanLine.word.toLowerCase().replace("ё","е").replace("й","и").equals(getWord().toLowerCase().replace("ё","е").replace("й","и"));
        // updateFixMatrix runs only when the solved state actually flips.
        if(newState != isFixed)
        {
            isFixed = newState;
            updateFixMatrix();
        }
        return isFixed;
    }

	/**
	 * Registers the container as word wordIndex on the parent. It throws when neither the clue
	 * text can be decoded nor a picture name is given.
	 */
	public ScanItem(ScanWordContainer line, BaseScanword parent, int wordIndex) throws Exception
	{
		this(line.x, line.y, line.hx, line.hy, line.word.length(), line.horizontal, parent);
		mScanLine = line;
		// The answer is normalised in place after its length was taken; the folds swap one letter
		// for one, so the length stays valid.
		line.word = line.word.toUpperCase().replace("Ё", "Е").replace("Й", "И");
		mHW = line.hw;
		mHH = line.hh;
		// Each lookup cell receives the index for the clue block, the picture block and the answer
		// cells, skipping cells outside the grid. On shared cells a later word overwrites an
		// earlier one.
		if(mHorizontal)
		{
			for (int i = mHX; i < mHX + mHW; i++) 
			{
				for (int k = mHY; k < mHY + mHH; k++)
				{
                    if(i>-1 && i <mParent.mColls && k > -1 && k < mParent.mRows)
					    mParent.mFindWordMatrixHor[i][k] = wordIndex;
				}
			}
			
			// The picture block counts only when both its width and height are positive.
			if(line.iR > 0 && line.iC > 0)
			{
				for (int i = line.iX; i < line.iX + line.iC; i++) 
				{
					for (int k = line.iY; k < line.iY + line.iR; k++)
					{
                        if(i>-1 && i <mParent.mColls && k > -1 && k < mParent.mRows)
						    mParent.mFindWordMatrixHor[i][k] = wordIndex;
					}
				}
			}
			
			// For example, a horizontal word at (2,5) with length 4 marks cells (2,5) through
			// (5,5).
			for (int i = mX; i < mX + mLen; i++) 
			{
				for (int k = mY; k < mY + 1; k++)
				{
                    if(i>-1 && i <mParent.mColls && k > -1 && k < mParent.mRows)
					    mParent.mFindWordMatrixHor[i][k] = wordIndex;
				}
			}
		}else
		{
			for (int i = mHX; i < mHX + mHW; i++) 
			{
				for (int k = mHY; k < mHY + mHH; k++)
				{
                    if(i>-1 && i <mParent.mColls && k > -1 && k < mParent.mRows)
					    mParent.mFindWordMatrixVer[i][k] = wordIndex;
				}
			}
			
			if(line.iR > 0 && line.iC > 0)
			{
				for (int i = line.iX; i < line.iX + line.iC; i++) 
				{
					for (int k = line.iY; k < line.iY + line.iR; k++)
					{
                        if(i>-1 && i <mParent.mColls && k > -1 && k < mParent.mRows)
						    mParent.mFindWordMatrixVer[i][k] = wordIndex;
					}
				}
			}
			
			for (int i = mX; i < mX + 1; i++) 
			{
				for (int k = mY; k < mY + mLen; k++)
				{
                    if(i>-1 && i <mParent.mColls && k > -1 && k < mParent.mRows)
					    mParent.mFindWordMatrixVer[i][k] = wordIndex;
				}
			}
		}
		
		try
		{
			// Tile code 1 marks clue cells. An index past the grid is only printed, and cells
			// marked before it stay marked.
			if(mHX > -1 && mHY > -1)
			{
				for (int k = mHY; k < mHY + mHH; k++) 
					for (int i = mHX; i < mHX + mHW; i++) 
						mParent.mTileMatrix[i][k] = 1;
			}
		}catch (Exception e) 
		{
			e.printStackTrace();
		}
        if(mScanLine.c_id == 252)
            System.out.println();

		// Rejection needs both a failed description decode and an empty picture name.
		if(!setWordData(line.word_open, line.description) && (line.iName == null || line.iName.length() == 0))
		    throw new Exception("Invalid Scanword Header " + mScanLine.c_id + " " + mScanLine.word + "," + mScanLine.description + "," + Game.OLD_ANDROID_ID + "," + DBUtil.androidKey());

		loadImages();
	}
	
	/**
	 * Stores the position and clears the answer tiles to 0. The arrow kind comes from difX and
	 * difY, the clue cell minus the answer start.
	 */
	public ScanItem(int ax, int ay, int hx, int hy, int len, boolean alignHor, BaseScanword parent)
	{
		mLen = len;
		mParent = parent;
		mX = ax;
		mY = ay;
		mHX = hx;
		mHY = hy;
		int difX = hx - ax; 
		int difY = hy - ay;
		mHorizontal = alignHor;
		
		try
		{
			// A horizontal word spans mLen columns of one row, and a vertical one spans mLen rows
			// of one column.
			for (int i = ax; i < ax + (alignHor?mLen:1) ; i++) 
				for (int k = ay; k < ay + (alignHor?1:mLen); k++) 
					mParent.mTileMatrix[i][k] =  0;
		}catch (Exception e)
		{
			e.printStackTrace();
            Log.e(Game.TAG, ax + "," + ay + "," + mLen);
		}
		
		try
		{
			// With no arrows matrix or no clue cell, mArrow stays null.
			if(mParent.mArrowsMatrix == null || mHX <=-1 || mHY <=-1)
				return;
			// Every case files the arrow at the answer's first cell (ax, ay). For example, clue
			// (3,4) and start (4,4) give difX -1, difY 0, so R_R or R_B goes to (3+1,4). Offsets
			// outside -1..1, or (0,0), leave mArrow null.
			switch (difX) //Horizontal
			{
			case -1:
				switch (difY) // Vertical 
				{
				case 0:
					mArrow = alignHor?Arrow.R_R:Arrow.R_B;
					mParent.mArrowsMatrix[mHX+1][mHY].add(mArrow);
					break;
				case -1:
					mArrow = alignHor?Arrow.RB_R:Arrow.RB_B;
					mParent.mArrowsMatrix[mHX+1][mHY + 1].add(mArrow);
					break;
				case 1:
					mArrow = alignHor?Arrow.RT_R:Arrow.RT_B;
					mParent.mArrowsMatrix[mHX+1][mHY-1].add(mArrow);
					break;

				default:
					break;
				}
			break;
			
			case 0:
				switch (difY) 
				{
				case -1:
					mArrow = alignHor?Arrow.B_R:Arrow.B_B;
					mParent.mArrowsMatrix[mHX][mHY + 1].add(mArrow);
					break;
				case 1:
					// This offset gives T_R whatever the direction.
					mArrow = Arrow.T_R;
					mParent.mArrowsMatrix[mHX][mHY - 1].add(mArrow);				
					break;

				default:
					break;
				}
				

				break;
			case 1: 
				switch (difY) 
				{
				case 0:
					// This offset gives L_B whatever the direction.
					mArrow = Arrow.L_B;
					mParent.mArrowsMatrix[mHX - 1][mHY].add(mArrow);
					break;
				case -1:
					mArrow = alignHor?Arrow.LB_R:Arrow.LB_B;
					mParent.mArrowsMatrix[mHX - 1][mHY + 1].add(mArrow);
					break;
				case 1:
					mArrow = alignHor?Arrow.LT_R:Arrow.LT_B;
					mParent.mArrowsMatrix[mHX - 1][mHY - 1].add(mArrow);
					break;

				default:
					break;
				}
				break;

			default:
				break;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

    public void loadImages()
    {
        // A picture is looked up under the grid's own folder by name, and a missing file leaves
        // mBTexture null.
        if(mScanLine != null && mScanLine.iName != null && mScanLine.iName.length() > 0)
        {
            String file = DBUtil.mRootPath + File.separator + DBUtil.mBasePath + ".images/" + mParent.mGrid.mID +"/" + mScanLine.iName;
            File imageFile = new File(file);
            if(imageFile.exists())
            {
                mBTexture = new AngleBitmapTexture(mParent.mGLSurfaceView.getTextureEngine(), file);
                mHeadImage = new int[] {0, mBTexture.mHeight, mBTexture.mWidth, -mBTexture.mHeight};
            }
            // Pictures are labelled '0' to '9' in load order and '*' after that, using a counter
            // shared on the parent.
            if(mParent.mImageNum <= 9)
            {
                iChar = (char) ('0' + mParent.mImageNum);
            }
            else
            {
                iChar = '*';
            }
            mParent.mImageNum++;
            // When the clue cell lies inside the picture block, the label is dropped and the
            // counter step is undone, so the next picture reuses the number.
            if(mScanLine.hx >= mScanLine.iX && mScanLine.hx < mScanLine.iX + mScanLine.iC &&
            mScanLine.hy >= mScanLine.iY && mScanLine.hy < mScanLine.iY + mScanLine.iR)
            {
                iChar = 0;
                mParent.mImageNum--;
            }

            // Picture cells get tile code 5. Cells past the right or bottom edge are logged and
            // skipped.
            for (int y = 0; y < mScanLine.iR; y++)
            {
                for (int x = 0; x < mScanLine.iC; x++)
                {
                    if(mScanLine.iX + x >= mParent.mTileMatrix.length || mScanLine.iY + y >= mParent.mTileMatrix[0].length)
                        Log.e(Game.TAG, "Load error: loadImages: " + mScanLine.iName + "," + mScanLine.word);
                    else
                        mParent.mTileMatrix[mScanLine.iX + x][mScanLine.iY + y] = 5;
                }
            }
        }
    }

	/**
	 * Comparison ignores case. After the constructor, word is already uppercased.
	 */
	public boolean match(char[] array)
	{
		return array.length == mScanLine.word.length() && mScanLine.word.equalsIgnoreCase(new String(array));
	}
	
	public void pointCursor(int cPos)
	{
		// Positions past the end clamp to the last letter.
		if(cPos >= mScanLine.word.length())
			cPos = mScanLine.word.length() - 1;
		if(mHorizontal)
		{
			mParent.cursorX = mX + cPos;
			mParent.cursorY = mY;
		}else
		{
			mParent.cursorX = mX;
			mParent.cursorY = mY + cPos;
		}
	}

    /**
     * Zero marks an empty cell, which getWord turns into a space.
     */
    public void resetChars()
    {
        for (int i = mX; i < mX + (mHorizontal?mLen:1); i++)
            for (int k = mY; k < mY + (mHorizontal?1:mLen); k++)
                mParent.mCharMatrix[i][k] = 0;
    }

    char[] written;
	/**
	 * Letters are written in word order, and spaces are stored as 0. A shorter array leaves the
	 * remaining cells unchanged, and extra characters are ignored.
	 */
	public void setChars(char[] array)
	{
		written = array;
		int cpos = 0;
		for (int i = mX; i < mX + (mHorizontal?mLen:1); i++)
			for (int k = mY; k < mY + (mHorizontal?1:mLen); k++)
			{
                if(cpos < written.length)
				    mParent.mCharMatrix[i][k] = written[cpos]==' '?0:written[cpos];
				cpos++;
			}
	}

	/**
	 * Tile codes are 2 for a selected answer cell and 0 otherwise, and 3 or 1 for the clue cell.
	 */
	public void setSelected(boolean selected)
	{
        if(mParent == null || mParent.mTileMatrix == null)
            return;
		for (int i = mX; i < mX + (mHorizontal?mLen:1); i++)
			for (int k = mY; k < mY + (mHorizontal?1:mLen); k++)
				mParent.mTileMatrix[i][k] = (selected?2:0);
		if(mHX > -1 && mHY >-1)
			mParent.mTileMatrix[mHX][mHY] = (selected?3:1);
	}
	
	public String getDescrText()
	{
		String text = "";
		// Fields are joined with spaces. A field ending in '-' loses the hyphen and joins the next
		// directly, so "foot-","ball" gives "football ". A null field adds one space.
		for (String descr:dInfo) 
		{
			if(descr != null && descr.endsWith("-"))
				text += descr.substring(0,descr.length()-1);
			else if(descr == null)
				text += " ";
			else 
				text += descr + " ";
		}	
		// The Russian count word takes one form for 1, another for 2 to 4, and a third for the
		// rest.
		switch (mLen) 
		{
		case 1:
			text += Game.isRu() ? "\n( " + mLen + " буква. )": "\n( " + mLen + " letter. )";
			break;
		case 2:
		case 3:
		case 4:
			text += Game.isRu() ? "\n( " + mLen + " буквы. )": "\n( " + mLen + " letters. )";
			break;
		default:
			text += Game.isRu() ? "\n( " + mLen + " букв. )":"\n( " + mLen + " letters. )";
			break;
		}
		return text;
	}
	
	public String getWord()
	{
        // Returns null when there is no char matrix. Otherwise the result always has mLen
        // characters.
        if(mParent.mCharMatrix == null)
            return null;
		char[] chars = new char[mLen];
		for (int i = 0; i < chars.length; i++) 
		{
			if(mHorizontal)
			{
				chars[i] = mParent.mCharMatrix[mX + i][mY] != 0 ? mParent.mCharMatrix[mX + i][mY] : ' ';
			}else
			{
				chars[i] = mParent.mCharMatrix[mX][mY + i] != 0 ? mParent.mCharMatrix[mX][mY + i] : ' ';
			}
		}
		return new String(chars);
	}

	public boolean setWordData(String word_open, String description)
	{
		boolean res = false;
		mWordOpen = word_open;
		
		// Grids with id up to 210 decrypt with one call. Later grids try the device key and fall
		// back to the old id if that returns null.
		if(description != null && description.length() > 0 )
        {
            if(mParent.mGrid.mID <= 210)
                description = DBUtil.decrypt(description);
            else
            {   String temp = description;
                description = DBUtil.decrypt(description, DBUtil.androidKey());
                if(description == null)
                    description = DBUtil.decrypt(temp, Game.OLD_ANDROID_ID);
            }

        }
		// The result is false only when the description ends up null.
		if(description != null)
		{
			// With limit 6, the sixth field keeps any further ';'. A sixth field longer than 9
			// characters loses its spaces and is cut to at most 8 characters, plus "...".
			dInfo = description.split(";", 6);
			if(dInfo.length == 6 && dInfo[5].length() > 9)
			{
				String field = dInfo[5].replace(" ", "");
				dInfo[5] = field.substring(0, Math.min(8, field.length())) + "...";
			}
			// The first field gets a capital first letter.
			if(dInfo.length > 0 && dInfo[0].length() > 0)
				dInfo[0] =  dInfo[0].substring(0,1).toUpperCase() + dInfo[0].substring(1,dInfo[0].length());
			// mWordOpen must be non-null here. Its letters fill the grid as the pre-opened state.
			setChars(mWordOpen.toCharArray());
			res = true;
		}
		return res;
	}

	/**
	 * Each answer cell takes its flag from the parent's isCheckFixed, so crossing words affect it
	 * too.
	 */
	public void updateFixMatrix()
	{
		for (int i = mX; i < mX + (mHorizontal?mLen:1); i++)
			for (int k = mY; k < mY + (mHorizontal?1:mLen); k++)
				mParent.mTileMatrixFixed[i][k] = (mParent.isCheckFixed(i,k)?1:0);
	}
	
	
}
