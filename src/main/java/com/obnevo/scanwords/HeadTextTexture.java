/*
 * Renders the clue text of scanword items into one 1024×1024 bitmap, one square cell per item, and
 * stores the crop rectangle of each cell in its item. create() sizes the grid from the sum of each
 * item's mHH*mHW and fills the cells column by column. In numOnly mode it draws only a number
 * taken from the first clue line.
 */
package com.obnevo.scanwords;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.angle.AngleSurfaceView;
import com.angle.AngleTexture;
import com.angle.AngleTextureEngine;

import java.util.ArrayList;

public class HeadTextTexture extends AngleTexture
{
	ArrayList<ScanItem> mScanWords;
	boolean numOnly;
	
	public HeadTextTexture(AngleTextureEngine tengine, ArrayList<ScanItem> scanWords, boolean numOnly)
	{
		super(tengine);
		mScanWords=scanWords;
		
		this.numOnly=numOnly;

		tengine.registerTexture(this);
	}

	@Override
	public Bitmap create() 
	{
		int tw=0;
		
		for(ScanItem item:mScanWords)
		{
			tw+=item.mHH*item.mHW;
		}
		
		// The grid side is the ceiling of the square root: tw 30 gives 6 cells per side, each
		// 1024/6 = 170 px.
		int cellsPerSide=(int)Math.ceil(Math.sqrt(tw));
		int cellSize=1024/cellsPerSide;
		
		Bitmap bitmap=Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888);
		Canvas canvas=new Canvas(bitmap);
		
		Paint pText=new Paint();
		pText.setColor(Color.BLACK);
		pText.setStyle(Paint.Style.FILL);
		pText.setAntiAlias(true);
		pText.setTextAlign(Paint.Align.CENTER);
		AssetManager am=AngleSurfaceView.mContext.getAssets();
		pText.setTypeface(Typeface.createFromAsset(am, "helvetbold.ttf"));

		pText.setTextSize((int)(cellSize/7f));
		if(numOnly)
			pText.setTextSize((int)(cellSize/2f));

		Rect rect=new Rect();
		pText.getTextBounds("W", 0, 1, rect);
		float lineHeight=pText.getTextSize()-2;
		
		int count=0;
		for(int i=0; i<cellsPerSide; i++)
		{
			// The outer i is the column and the inner j the row, so items fill a column from top
			// to bottom before moving right.
			for(int j=0; j<cellsPerSide; j++)
			{
				ScanItem item=mScanWords.get(count);
				// An item without text leaves its cell empty, and the next item takes the next cell.
				if(item==null || item.dInfo==null) {
					if(++count>=mScanWords.size())
						return bitmap;
					continue;
				}
				
				String[] dInfo=item.dInfo;
				
				if(numOnly)
				{
					// Takes the first space-separated token of the first line without its first
					// and last characters, e.g. "(12)" becomes "12".
					String number=item.dInfo[0].split(" ",2)[0].trim();
					dInfo=new String[] {number.substring(1, number.length()-1)};
				}
				
				if(numOnly)
					pText.setTextSize((int)(cellSize/3f));
				else if(dInfo.length>5)
					pText.setTextSize(cellSize/dInfo.length);
				else
					pText.setTextSize((int)(cellSize/5f));
				
				lineHeight=pText.getTextSize()-2;
				if(dInfo.length>=6) lineHeight-=3;
				// Starting offset that centers the lines vertically in the cell; at most six lines
				// are drawn.
				float y=cellSize/2f-((dInfo.length)*lineHeight)/2;
				
				for(int l=0; (l<dInfo.length)&&(l<6); l++)
				{
					if(dInfo[l]==null) continue;
					
					String s=dInfo[l];
					if(numOnly)
					{
						Rect rb=new Rect();
						pText.getTextBounds(dInfo[l], 0, dInfo[l].length(), rb);
						canvas.drawText(s, i*cellSize+rb.width()/1.5f, j*cellSize+(lineHeight),pText);
					}	
					else
					{
						canvas.drawText(s, i*cellSize+cellSize/2f, j*cellSize+(l)*lineHeight+y+lineHeight, pText);
					}			
				}
				// Cell crop: left x, bottom y, size, and a negative height, matching the crop
				// arrays G.draw uses.
				item.mHeadText=new int[] {i*cellSize,j*cellSize+cellSize,cellSize,-cellSize};
				
				count++;
				if(count>=mScanWords.size())
					return bitmap;
			}
		}
	
		mScanWords=null;
		return bitmap;
	}
}
