/*
 * Holds the record of one grid: its size, cell data, name, path, author, progress, a saved
 * rectangle, start time, rating, folder and type, plus four colors packed as ints. The float
 * getters unpack those colors, and the set*Color methods pass them to glColor4f, or pass fixed
 * grays instead when Settings.INVERSE is on. The full constructor builds a regular entry and the
 * short one a placeholder. toString flattens a record into 22 pipe-separated fields.
 */
package com.obnevo.scanwords;

import java.util.Date;

import javax.microedition.khronos.opengles.GL10;

public class ScanWordGrid
{
	int mID;
	int mCols;
	int mRows;
	ScanType type;
	ScanWordContainer[] mScanData;
	String mPath;
	String mName;
	String mAuthor;
	int clr_empty;
	int clr_header;
	int clr_selected;
	int clr_head_selected;
	Date mUpdated;
	int percent;
	int ax, ay, aw, ah;
	long start_time;
	int mFolderId;
	
	/**
	 * Each color is packed as 0xAARRGGBB, and a getter shifts its byte down and scales it to 0..1;
	 * for example, 0xFF336699 gives r 0.2, g 0.4, b 0.6 and a 1.0.
	 */
	public float clr_e_r(){
		return ((clr_empty >>> 16) & 0x000000FF)/255f;
	}
	public float clr_e_g(){
		return ((clr_empty >>> 8) & 0x000000FF)/255f;
	}
	public float clr_e_b(){
		return (clr_empty & 0x000000FF)/255f;
	}
	public float clr_e_a(){
		return ((clr_empty >>> 24) & 0x000000FF)/255f;
	}
	public float clr_es_r(){
		return ((clr_selected >>> 16) & 0x000000FF)/255f;
	}
	public float clr_es_g(){
		return ((clr_selected >>> 8) & 0x000000FF)/255f;
	}
	public float clr_es_b(){
		return (clr_selected & 0x000000FF)/255f;
	}
	public float clr_es_a(){
		return ((clr_selected >>> 24) & 0x000000FF)/255f;
	}
	public float clr_h_r(){
		return ((clr_header >>> 16) & 0x000000FF)/255f;
	}
	public float clr_h_g(){
		return ((clr_header >>> 8) & 0x000000FF)/255f;
	}
	public float clr_h_b(){
		return (clr_header & 0x000000FF)/255f;
	}
	public float clr_h_a(){
		return ((clr_header >>> 24) & 0x000000FF)/255f;
	}
	public float clr_hs_r(){
		return ((clr_head_selected >>> 16) & 0x000000FF)/255f;
	}
	public float clr_hs_g(){
		return ((clr_head_selected >>> 8) & 0x000000FF)/255f;
	}
	public float clr_hs_b(){
		return (clr_head_selected & 0x000000FF)/255f;
	}
	public float clr_hs_a(){
		return ((clr_head_selected >>> 24) & 0x000000FF)/255f;
	}
	float rate;
	
	boolean fake=false;
	public ScanWordGrid(int mID, int mCols, int mRows, int clr_empty, int clr_header, int clr_selected, int clr_head_selected,
			String mName, String mPath, String mAuthor, ScanWordContainer[] mScanData, long updated, int percent, int ax, int ay,
			int aw, int ah, long start_time, int mFolderId, float rate, int id_type) {
		super();
		this.mID = mID;
		this.mCols = mCols;
		this.mRows = mRows;
		this.mFolderId = mFolderId;
		// id_type must be 0 to 3, or the values() lookup throws. Each ScanType id equals its
		// ordinal, so the type id that toString writes maps back to the same type here.
		this.type = ScanType.values()[id_type];
		this.mScanData = mScanData;
		this.mName = mName;
		
		this.mAuthor = mAuthor;
		this.mPath = mPath;
		this.clr_empty = clr_empty;
		this.clr_header = clr_header;
		this.clr_selected = clr_selected;
		this.clr_head_selected = clr_head_selected;
		this.mUpdated = new Date(updated);
		this.percent = percent;
		// Cut off the bracketed suffix of the name
		if(mName.indexOf("(")!=-1){
			// Everything from the first bracket on is dropped, but a space before it stays, so
			// "Set 5 (hard)" becomes "Set 5 ". The name must be non-null at this point.
			this.mName = mName.substring(0, mName.indexOf("("));
		}
		this.ax = ax;
		this.ay = ay;
		this.aw = aw;
		this.ah = ah;
		this.start_time = start_time;
		this.rate = rate;
	}
	public boolean isBlocked(){
		// Only the short constructor sets blocked. A full entry counts as blocked when its
		// empty-cell color is -1, which has all bits set.
		return blocked||clr_empty==-1;
	}
	public boolean isFake(){
		return fake||clr_header==0;
	}
	/**
	 * Leaves colors, author and date unset; with clr_header at 0, isFake holds either way. The type
	 * is Classic, as the database gives a ghost entry.
	 */
	public ScanWordGrid(int mID, int mCols, int mRows, String mName, String mPath, boolean blocked, float rate) {
		this.mID = mID;
		this.mCols = mCols;
		this.mRows = mRows;
		this.mName = mName;
		this.mPath = mPath;
		this.fake = true;
		this.type = ScanType.Classic;
		this.blocked = blocked;
		this.rate = rate;
	}
	
	private boolean blocked;

	public void release(){
		mScanData = null;
		mName = null;
		mPath = null;
		mAuthor = null;
	}
	
	public void setEmptyColor(GL10 gl){
		// All four setters force alpha to 1, so they never apply the packed alpha byte. This is
		// the only setter that ignores Settings.INVERSE.
		gl.glColor4f(clr_e_r(), clr_e_g(), clr_e_b(), 1f);
	}

	public void setEmptySColor(GL10 gl){
		if (Settings.INVERSE)
			gl.glColor4f(0.3f, 0.3f, 0.4f, 1f);
		else
			gl.glColor4f(clr_es_r(), clr_es_g(), clr_es_b(), 1f);
	}
	
	public void setHeaderColor(GL10 gl){
		if (Settings.INVERSE)
			gl.glColor4f(0.6f, 0.6f, 0.6f, 1f);
		else
			gl.glColor4f(clr_h_r(), clr_h_g(), clr_h_b(), 1f);
	}
	
	public void setHeaderSColor(GL10 gl){
		if (Settings.INVERSE)
			gl.glColor4f(0.7f, 0.7f, 0.75f, 1f);
		else
			gl.glColor4f(clr_hs_r(), clr_hs_g(), clr_hs_b(), 1f);
	}
	@Override
	public String toString(){
		
		// Fields 11, 19 and 20 are written as literal zeros. mUpdated is left out, so the string
		// does not carry the update date.
		return String.format("%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s", this.mID,
				this.mCols,
				this.mRows,
				this.clr_empty,
				this.clr_header,
				clr_selected,
				clr_head_selected,
				this.mName,
				this.mAuthor,
				this.mPath,0,
				this.percent,
				this.ax, this.ay, this.aw, this.ah,
				this.start_time, this.mFolderId,
				0, 0, this.rate,this.type.id);
	}
	public enum ScanType
	{
		Classic(0),
		American(1),
		Keyword(2),
		Crossword(3);
		public int id=0;
		ScanType(int id)
		{
			this.id=id;
		}
	}
}
