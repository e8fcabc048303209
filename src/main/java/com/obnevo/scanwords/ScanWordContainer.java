/*
 * Holds one word record of a grid: answer start (x, y), clue block (hx, hy, hw, hh), optional
 * picture block (iX, iY, iC, iR), encrypted description and open letters. Its fields are
 * package-private; ScanItem reads them and rewrites word in place.
 */
package com.obnevo.scanwords;

public class ScanWordContainer
{
	int id;
	int c_id;
	byte x;
	byte y;
	byte hx;
	byte hy;
	byte hw;
	byte hh;
	boolean horizontal;
	String word;
	String description;
	String img_name;
	byte iX;
	byte iY;
	byte iC;
	byte iR;
	String word_open;
    String iName;

	public ScanWordContainer(int id, int c_id, byte x, byte y, byte hx, byte hy, byte hw, byte hh, boolean horizontal,
							 String word, String word_open, String description, byte iX, byte iY, byte iC, byte iR, String iName)
	{
		super();
		this.id = id;
		this.c_id = c_id;
		this.x = x;
		this.y = y;
		this.hx = hx;
		this.hy = hy;
		this.hw = hw;
		this.hh = hh;
		this.horizontal = horizontal;
		this.word = word;
		this.description = description;
		// img_name takes the description only when the picture width iC is positive.
		this.img_name = iC <= 0 ? null : description;
		this.iX = iX;
		this.iY = iY;
		this.iC = iC;
		this.iR = iR;
		this.word_open = word_open;
        this.iName = iName;
	}

	@Override
	public String toString() 
	{
		// Uses the same decrypt rule as ScanItem.setWordData but keys it on c_id, and keeps the
		// result in description.
		if(description != null && description.length() > 0 )
        {
            if(c_id <= 210)
                description = DBUtil.decrypt(description);
            else
            {   String temp = description;
                description = DBUtil.decrypt(description, DBUtil.androidKey());
                if(description == null)
                    description = DBUtil.decrypt(temp, Game.OLD_ANDROID_ID);
            }

        }
		// Fields are joined with '|', with hw and hh placed last.
		return String.format("%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s",id,c_id,x,y,horizontal,hx,hy,word,word_open,description,iX,iY,iC,iR,iName,hw,hh);
	}	
}
