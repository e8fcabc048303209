/*
 * Runs the scanword set browser: a carousel of folder cards and, after a tap on the centre card, a
 * paged detail view of that folder's puzzle tiles. Touches, the child buttons (reported through
 * itemPressed) and the per-frame step() all move the shared horizontal offset mScroll, and step()
 * eases it back to zero, which animates each change of folder or page. Two background loops run
 * beside the UI. run() syncs the folder list and grid lists with the server every ten minutes.
 * loadSets() checks once a second for the download and purchase requests that the UI leaves in the
 * mGridToLoad, mFolderToLoad, mFolderToPurchase and mFolderToGetPurchased fields. The m_sync lock
 * guards mFolders and mGrids, which the drawing code and both loops all touch; added() restarts
 * the loops, and onDie() stops them through the interrupted flag.
 */
package com.obnevo.scanwords;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import com.angle.AngleFont;
import com.angle.AngleObject;
import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.angle.AngleVector;
import com.obnevo.scanwords.util.Purchase;
import com.dorvifen.R;

import java.net.URLEncoder;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws itself in draw(), lays out its buttons in step(), gets button presses through itemPressed
 * and runs the server sync loop as its own Runnable.
 */
public class Catalog extends ScreenObject implements IPressButton, Runnable {
	/**
	 * Time of the last server sync pass in run(). It is static, so it outlives one catalog
	 * instance; the purchase paths in loadSets set it to 0 so the next run() pass syncs again at
	 * once.
	 */
	private static long lastUpdate=0;
	/**
	 * Lock shared by draw(), the two background loops, hideCompleted and toggleView whenever
	 * mFolders or mGrids are read in a loop or changed.
	 */
	final Object m_sync = new Object();
	/**
	 * Rectangles in the catalog texture, each given as x, y, width and a negative height like
	 * every rectangle in this class. Entry 0 is drawn as the card face when the card is far from
	 * centre; entries 1 to 5 are the frames blended during the page-turn effect in DFolder.draw.
	 */
	int[][] pages={
			{ 0,338,266,-338},
			{ 266,338,266,-338},
			{ 0,676,266,-338},
			{ 266,676,266,-338},  
			{ 0,1014,266,-338},
			{ 266,1014,266,-338}
	};
	int[] star_on={532,35,35,-35};
	/**
	 * Starts equal to star_on, but its width is overwritten just before each partial star is
	 * drawn, by both folder cards and grid tiles, so its width is only meaningful right after that
	 * assignment.
	 */
	int[] star_on_cut={532,35,35,-35};
	int[] star_off={567,35,35,-35};
	int[] grid_icon={532,150,90,-115};
	int[] grid_fake_icon={532,265,90,-115};
	int[] grid_block_icon={532,380,90,-115};
	int[] grid_amer_icon={532,495,90,-115};
	int[] grid_cros_icon={532,610,90,-115};
	int[] grid_key_icon={532,725,90,-115};
	/**
	 * A one-texel-wide strip that DGrid.draw stretches horizontally to show a grid's solved
	 * percentage.
	 */
	int[] perc={605,9,1,-9};
	public boolean DETAIL_VIEW=false;
	/**
	 * Base card size in reference units; getDWidth and getDHeight scale it by rScale for the
	 * screen.
	 */
	float tw=425; 
	float th=540;
	/**
	 * Ratios of the card size to a 600 by 1024 reference screen, and the reverse for 1024 by 600;
	 * for example 425/600 is about 0.708.
	 */
	float cftWidth=tw/600;
	float cftHeight=th/1024;
	float cftWidthR=tw/1024;
	float cftHeightR=th/600;
	float aspect=1024f/600;
	/**
	 * Full-screen background rectangles: bg for the carousel and bg1 for the detail view.
	 */
	int[] bg={724,512,300,-512};
	int[] bg1={724,1024,300,-512};
	IPressButton selector;
	AngleSurfaceView mGLSurfaceView;
	private SButton sLeft;
	private SButton sRight;
	private SButton sBack;	 
	private SButton sGetAll;
	private SButton sDeleteAll;
	private SButton sClose;
	private SButton sBuy;
	private SButton sSMS;

	/**
	 * Index of the detail page shown, counted from 0. gridPagesTotal is the page count that
	 * toggleView sets to ceil(grids / 15).
	 */
	int gridPage=0;	
	int gridPagesTotal=0;
	/**
	 * Screen-edge padding in reference units, scaled by rScale wherever it is used.
	 */
	private float mPadding=10;
	/**
	 * Horizontal offset in screen pixels added to every card or tile position. A drag sets it
	 * directly, button presses and snaps set it to a whole card or screen width, and step() eases
	 * it back towards 0 while no drag is active.
	 */
	private float mScroll=0;
	/**
	 * Touch x where the current drag began, or -1 when no drag is active; step() only eases
	 * mScroll while it is -1.
	 */
	private float mSavedX=-1;
	private long mSavedTime;
	/**
	 * Release speed from the last ACTION_UP: pixels per millisecond times 20, so a value beyond
	 * ±20 means a swipe faster than one pixel per millisecond.
	 */
	private float mScrollSpeed;
	/**
	 * Padding of the detail view tile grid in reference units; getSelectedGrid and draw must use
	 * it the same way.
	 */
	private float mDetailViwPadding=50;
    /**
     * Last purchase handed in by purchaseDone; loadSets reads its SKU and order id when it
     * completes that purchase.
     */
    private Purchase lpurch;
	public ArrayList<DFolder> mFolders;
	Context mContext;	
	AngleObject m_parent;	
	/**
	 * Wall-clock time when the catalog last handled a touch event, set for DOWN and MOVE as well.
	 * On ACTION_UP the gap to it is therefore the time since the previous event, which is how a
	 * short tap is detected; hasDraw also keeps redrawing for one second after it.
	 */
	private long mLastClick;
	/**
	 * Where the last ACTION_DOWN landed; an UP within 20 pixels of it counts as a tap.
	 */
	private AngleVector mClickPosition=new AngleVector();
	DFolder mCurrentFolder;
	AngleString aTitle;
	Slider mSlider;

	/**
	 * Creates the title string and the eight buttons and adds them and the slider as children. The
	 * fifth argument of each button lines up with the cases of itemPressed: 0 previous, 1 next, 3
	 * back, 4 download, 5 buy, 6 SMS, 7 hide and 8 delete all.
	 */
	public Catalog(AngleSurfaceView aGLSurfaceView,
				   Context context,
				   AngleObject parent,
				   IPressButton aSelector) {
        this.mContext = context;
        this.mGLSurfaceView = aGLSurfaceView;
        this.m_parent = parent;
        this.selector = aSelector;
        this.mFolders = new ArrayList<DFolder>();
		// mGrids is declared further down the class but must exist before added() or draw()
		// iterate it.
		this.mGrids = new ArrayList<DGrid>();

		aTitle = new AngleString(Game.dialogFont30, "", 0, 0, 0);
        aTitle.color(0, .2f, .5f, 1);

        // width and height are fields of ScreenObject; the catalog covers the whole reference
        // screen.
        width = AngleSurfaceView.roWidth;
        height = AngleSurfaceView.roHeight;

        sLeft = new SButton(aGLSurfaceView, context, "", 9, 0, this);
        sRight = new SButton(aGLSurfaceView, context, "", 10, 1, this);
        sBack = new SButton(aGLSurfaceView, context, "", 12, 3, this);
        sGetAll = new SButton(aGLSurfaceView, context, "", 13, 4, this);
        // Download, buy and SMS start hidden; updateButtons decides their visibility once a folder
        // is current.
        sGetAll.setVisible(false);
        sDeleteAll = new SButton(aGLSurfaceView, context, "", 1, 8, this);

        sDeleteAll.setVisible(true);
        sClose = new SButton(aGLSurfaceView, context, "", 1, 7, this);
        sBuy = new SButton(aGLSurfaceView, context, "", 14, 5, this);
        sBuy.setVisible(false);
        sSMS = new SButton(aGLSurfaceView, context, "", 18, 6, this);
        sSMS.setVisible(false);

        addObject(sRight);
        addObject(sLeft);
        addObject(sBack);
        addObject(sGetAll);
        addObject(sDeleteAll);
        addObject(sClose);
        addObject(sBuy);
        addObject(sSMS);

		mSlider = new Slider(this);
		addObject(mSlider);
	}

	/**
	 * Called from the loader thread after a folder download or a purchase. It re-reads every
	 * tile's grid from the database under the lock so draw() never sees a half-updated list, and
	 * refreshes the buttons. If the carousel is still showing, it then opens the detail view,
	 * which rebuilds mGrids for the current folder so the new grids appear.
	 */
	private void afterLoadUpdate() {
		synchronized (m_sync) {
			if (mGrids != null)
				for (DGrid dGrid : mGrids)
					dGrid.reloadGrid();
		}
		updateButtons();
		if(!DETAIL_VIEW) this.toggleView(true);			
	}  
	
	/**
	 * Card height in screen pixels: 540 reference units times rScale; getDWidth does the same with
	 * 425.
	 */
	private float getDHeight(){		
		return th*AngleSurfaceView.rScale;
	}
	
	private float getDWidth(){
		return tw*AngleSurfaceView.rScale;
	}
	
	/**
	 * Hit test for the grid view. It must mirror the layout math in draw(). Only the current page
	 * is tested, so no page offset is added to lx.
	 */
	private DGrid getSelectedGrid(float x, float y){
		DGrid grid=null;		
		// Portrait uses 3 columns by 5 rows and landscape 5 by 3, so every page holds 15 tiles,
		// matching the divisor in toggleView. For example, at 1024 by 600 with rScale 1, colStep
		// is (1024 - 100) / 5 = 184.8 and rowStep is (600 - 150) / 3 = 150.
		int cols=3;
		int rows=5;		
		if(AngleSurfaceView.roWidth>AngleSurfaceView.roHeight){
			rows=3;	
			cols=5;			
		}
		float gwidth=grid_icon[2]*AngleSurfaceView.rScale;		 
		// grid_icon stores its height as a negative number, so negating it gives a positive tile
		// height.
		float gheight=-grid_icon[3]*AngleSurfaceView.rScale;
		float colStep=(AngleSurfaceView.roWidth-mDetailViwPadding*AngleSurfaceView.rScale*2)/cols;
		float rowStep=(AngleSurfaceView.roHeight-mDetailViwPadding*AngleSurfaceView.rScale*3)/rows;
		for(int row=0;row<rows;row++)
		{
			for(int col=0;col<cols;col++)
			{
				int index=cols*row+col+gridPage*(cols*rows);
				// The break leaves only the column loop, but every later row starts at a larger
				// index, so those rows stop at once as well.
				if(index>=mGrids.size()) break;
				grid=mGrids.get(index);				 
				float lx=mDetailViwPadding*AngleSurfaceView.rScale*2+colStep*col+mScroll;
				float ly=mDetailViwPadding*AngleSurfaceView.rScale+rowStep*row;			
				// The bounds are strict, so a touch exactly on a tile's edge is not a hit.
				if(x>lx && x<lx+gwidth && y>ly && y<ly+gheight)
					return grid;
			}
		}
		return null;
	}

    /**
     * Removes two kinds of folder from mFolders: completed ones when Settings.SHOW_COMPLETE_SETS
     * is off, and any folder whose "hide_<id>" preference itemPressed case 7 has set. Each pass
     * collects the matches first and removes them afterwards, because removing while iterating the
     * list would throw. If the current folder was removed and others remain, the first remaining
     * folder becomes current.
     */
    private void hideCompleted() {
		boolean curDeleted=false;
		// Under the lock, as draw() and the sync thread read and add to mFolders under it.
		synchronized (m_sync) {
        if (!Settings.SHOW_COMPLETE_SETS) {
            ArrayList<DFolder> compl = new ArrayList<DFolder>();
            for (DFolder dFolder : mFolders) {
				if (dFolder.complete && mFolders.size() - compl.size() > 0) {
					compl.add(dFolder);
					if(dFolder==mCurrentFolder) curDeleted=true;
				}
            }
			for (DFolder folder : compl)
				mFolders.remove(folder);
        }
		// Read on every call, so a hide flag committed just before (as in itemPressed case 7)
		// takes effect at once.
		SharedPreferences prefs = Game.Instance.getPreferences(Context.MODE_PRIVATE);
        ArrayList<DFolder> hidden = new ArrayList<DFolder>();
        for (DFolder dFolder : mFolders) {
			if (prefs.getBoolean("hide_" + dFolder.scanFolder.id, false) && mFolders.size() - hidden.size() > 0) {
                hidden.add(dFolder);
				if(dFolder==mCurrentFolder) curDeleted=true;
			}
        }
        for (DFolder folder : hidden)
            mFolders.remove(folder);
		}
		if(curDeleted && mFolders.size()>0) setCurrentFolder(mFolders.get(0));
    }

	/**
	 * sGetAll shows only when online and the folder has no grids locally or still has ghost
	 * entries. When offline, sClose keeps its previous visibility.
	 */
	private void updateButtons(){
		if(mCurrentFolder!=null){
			// Ghost rows are grids the server listed but whose data has not been downloaded; run()
			// inserts them.
			int ghostCount = Game.mDB.getScanWordsGhostCount(mCurrentFolder.scanFolder.id);
			int gridCount = Game.mDB.getScanWordsCount(mCurrentFolder.scanFolder.id);
			// Download is hidden first and shown again only online, when the folder has no grids
			// at all or has ghosts. For example, 0 grids shows it, and 20 grids with 0 ghosts
			// keeps it hidden.
			sGetAll.setVisible(false);
			// Buy and SMS show only for a set that is for sale and not bought.
			boolean sale = Game.mDB.isOnline() && mCurrentFolder.scanFolder.isSelling() && "no".equals(mCurrentFolder.scanFolder.purchased);
			sBuy.setVisible(sale);
			sSMS.setVisible(sale);
			if (Game.mDB.isOnline()) {
				// The hide button belongs to the carousel only.
				sClose.setVisible(!DETAIL_VIEW);
				if (gridCount == 0 || ghostCount > 0) {
					sGetAll.setVisible(true);
				}
			}
		}
	}
	
	@Override 
	public void added() {
		if (mFolders.size() == 0) {
			ArrayList<ScanFolder> a = Game.mDB.getScanFoldersReverse(-1);
            for (int i =0;i<a.size();i++) {
				ScanFolder e = a.get(i);
					mFolders.add(new DFolder(e));
            }
		}
		mSavedX = -1;
		synchronized (m_sync) {
			for (DFolder dFolder : mFolders)
				dFolder.refreshTexts();
		}
        hideCompleted();
		for (DGrid dGrid : mGrids)
			dGrid.reloadGrid();
		updateButtons();
		// A default first, so that a saved id that no longer matches any shown folder still leaves
		// a folder selected.
		if (mCurrentFolder == null)
			setCurrentFolder(mFolders.size() > 0 ? mFolders.get(0) : null);
		int folder_id =  Game.Instance.getPreferences(Context.MODE_PRIVATE).getInt("current_folder",-1);
		if(folder_id!=-1)
			for(DFolder d:mFolders) {
					if (d.scanFolder.id == folder_id) {
						setCurrentFolder(d);
					}
			}
		// Threads are restarted only if dead. The interrupted flag is cleared first, so a catalog
		// that was killed with onDie can poll again, also with threads that have not ended yet.
		interrupted=false;
		if(mInetThread==null || !mInetThread.isAlive()){
			mInetThread = new Thread(this);
			mInetThread.start();
		}
		if(mLoadThread==null || !mLoadThread.isAlive()){		
			// The loader thread polls loadSets() until interrupted is set, the same way run()
			// polls on mInetThread.
			mLoadThread=new Thread(new Runnable() {				 
				@Override
				public void run() {					
					loadSets();
				}
			});
			mLoadThread.start();			
		}		
		super.added();
	}
	
	/**
	 * Saves the current folder and page through release(false), then leaves the browser from the
	 * carousel, or steps back from the detail view to the carousel.
	 */
	public void back() {
		release(false);
		if (!DETAIL_VIEW)
    		Game.mScanUI.setAction(JustScanwords.GameAction.UnLoadBrowser);
    	else
    		toggleView(false);
		doDraw = true;
	}

	/**
	 * Clears the stored progress of each grid in the current folder, reading at most 1000 grids
	 * like toggleView, then goes back one level.
	 */
	public void doDeleteAllCurrent(){
		if (mCurrentFolder != null) {
			ArrayList<ScanWordGrid> a = Game.mDB.getScanWords(1000, mCurrentFolder.scanFolder.id, "id", "asc");
            for (int i =0;i<a.size();i++) {
                ScanWordGrid e = a.get(i);
            	Game.mDB.clearScanWord(e);
            }
        }
		back();
	}
	
	@Override
	public void draw(GL10 gl) {
		// Nothing is drawn until reinit() has created the catalog texture.
		if(Game.mCatalogTexture==null) return;
        // Links the title font's texture to GL lazily, when it has no hardware id yet.
        if(aTitle.mFont.mTexture.mHWTextureID<0) aTitle.mFont.mTexture.linkToGL(gl);		
		G.bindTexture(Game.mCatalogTexture, gl, GL10.GL_LINEAR);
		gl.glColor4f(1, 1, 1, 1);
		G.draw(gl, DETAIL_VIEW?bg1:bg, 0, 0, AngleSurfaceView.roWidth, AngleSurfaceView.roHeight);

		if(!DETAIL_VIEW && mCurrentFolder!=null){
 			// Local tw and th shadow the fields and hold the scaled card size in screen pixels.
 			float tw=getDWidth();
			float th=getDHeight();		
			int idx=mFolders.indexOf(mCurrentFolder);			
			// sx is the left edge of the current card: centred on screen, then moved left by 8% of
			// the card width.
			float sx=AngleSurfaceView.roWidth/2-tw/2f-tw*0.08f;
			// Cards sit one card width plus 10% apart, truncated to whole pixels; oldX is the
			// current card's slot on that strip.
			float oldX=(int)(tw+tw*0.1f)*idx;			
			float sy=getDY();			
			float space=(int)(tw+tw*0.1f);
			synchronized (m_sync) {
				for (int i = 0; i < mFolders.size(); i++) {
					float xPos = i * space + mScroll;
					float range = Math.abs(xPos - oldX);
					// Alpha falls linearly from 1 at the centre slot to 0 at 1.5 slots away, and
					// only cards with alpha above 0 are drawn, so at most the neighbours on each
					// side show. For example, with space 400 and range 100, att is 1 - 100 / 600,
					// about 0.83.
					float att = 1.0f - range / space / 1.5f;
					if (att < 0) att = 0;
					if (att > 0) {
						DFolder df = mFolders.get(i);
						// page goes from 4 at the centre to 0 at half a slot away and below 0
						// beyond. pageInt is its ceiling clamped to 0..4, and after is the
						// fraction used as the blend. For example, range 130 with space 400 gives
						// page 1.4, pageInt 2 and after 0.6.
						float page = 4f - range / (space / 2f) * 4f;
						int pageInt = (int) Math.ceil(page);
						float after = pageInt - page;
						if (pageInt < 0) pageInt = 0;
						if (pageInt > 4) pageInt = 4;
						// Card i lands at sx plus its slot distance from the current card plus
						// mScroll, so the current card sits at sx once mScroll is back to 0.
						df.draw(gl, i * space + sx - oldX + mScroll, sy, tw, th, att, pageInt, after);
					}
				}
			}
			// The slider is shown only in portrait while the carousel is on screen.
			mSlider.setVisible(AngleSurfaceView.portrait);
		}else if(mCurrentFolder!=null && DETAIL_VIEW) {
			int cols = 3;
			int rows = 5;
			if (AngleSurfaceView.roWidth > AngleSurfaceView.roHeight) {
				rows = 3;
				cols = 5;
			}
			float gwidth = grid_icon[2] * AngleSurfaceView.rScale;
			float gheight = -grid_icon[3] * AngleSurfaceView.rScale;
			float colStep = (AngleSurfaceView.roWidth - mDetailViwPadding * AngleSurfaceView.rScale * 2) / cols;
			float rowStep = (AngleSurfaceView.roHeight - mDetailViwPadding * AngleSurfaceView.rScale * 3) / rows;
            // Each page is offset by one screen width. Only grids overlapping the screen
            // horizontally are drawn, so during a swipe the neighbouring page slides in. The lock
            // keeps the loader thread from rebuilding mGrids meanwhile.
            synchronized (m_sync) {
            for(int page=0;page<gridPagesTotal;page++)
            {
	            for (int row = 0; row < rows; row++) {
					for (int col = 0; col < cols; col++) {
						int index = cols * row + col + (cols * rows) * page;
						if (index >= mGrids.size()) break;
						DGrid grid = mGrids.get(index);
						// Page p is shifted by (p - gridPage) screen widths plus mScroll. With
						// gridPage 1 and mScroll 0, page 0 starts one screen width to the left and
						// is culled; a rightward drag makes mScroll positive and brings it in.
						float lx = mDetailViwPadding * AngleSurfaceView.rScale * 2 + colStep * col + AngleSurfaceView.roWidth*page + mScroll - gridPage * AngleSurfaceView.roWidth;
						float ly = mDetailViwPadding * AngleSurfaceView.rScale + rowStep * row;
						// Draws only tiles that overlap the screen horizontally.
						if(lx+gwidth>0 && lx<AngleSurfaceView.roWidth)
							grid.draw(gl, lx, ly, gwidth, gheight);
					}
				}
            }
            }
		}
		gl.glColor4f(1, 1, 1, 1);
        // Cleared after each frame; hasDraw() asks for another frame only when something set it
        // again or a touch was recent.
        doDraw = false;
		super.draw(gl);
	}

    /**
     * Stop flag for both background loops. onDie sets it and added clears it.
     */
    private boolean interrupted = false;
    private Thread mInetThread;
    private Thread mLoadThread;
    /**
     * Request slots filled on the UI side and consumed by loadSets, which nulls each one when its
     * work is done.
     */
    ScanFolder mFolderToLoad = null;
    ScanFolder mFolderToPurchase = null;
    ScanFolder mFolderToGetPurchased = null;
    @Override
    public void onDie() {
        interrupted = true;
        super.onDie();
    }
    
    /**
     * Loader loop that wakes once a second and, in a fixed order, serves one grid download, one
     * folder download, one purchase completion and one restore of an earlier purchase. If any step
     * throws, the exception is printed, the loop waits one second and carries on. A request whose
     * field was not yet nulled stays set and is tried again on the next pass.
     */
    public void loadSets(){
        while(!interrupted)
        {
            try{
                // run() marks folders it changed with the changed flag; this keeps the buttons of
                // the current folder in step with those changes.
                if(mCurrentFolder!=null && mCurrentFolder.scanFolder.changed){
                    updateButtons();
                }
                // Downloads the one grid that was tapped while still a ghost, loads it into the
                // database and reopens it through the selector as if a normal tile had been
                // tapped. On failure it shows dialog 101 instead.
                if(mGridToLoad!=null && mCurrentFolder!=null){
					Game.mDB.cleanBin();
                    String link = DBUtil.mDownloadURL + "b=dm"+"&id="+mGridToLoad.scanWord.mID+"&fid="+mCurrentFolder.scanFolder.id;
                    if (DBUtil.downloadFile(link, mGridToLoad.scanWord.mID+".zip")) {
						Game.mDB.loadBinData();
						mGridToLoad.scanWord =Game.mDB.getScanWordNoData(mGridToLoad.scanWord.mID);
						selector.itemPressed(mGridToLoad.scanWord.mID, mGridToLoad.scanWord);
                    }
                    else
	                    Game.Instance.showDialog(101,Game.r.getString(R.string.error),Game.r.getString(R.string.err_not_available),null);
                    // Hides the wait indicator that onTouchEvent showed when it queued this grid.
                    ToolWait.hide();
                    mGridToLoad =null;
                }
	            // Folder download queued by the download button (case 4); afterLoadUpdate then
	            // opens the detail view on it.
	            if(mFolderToLoad!=null){
                    String key = DBUtil.getKey(new String[]{Game.DeviceID()});
		            String link = DBUtil.mDownloadURL + "b=dm"+"&id=0&fid="+mFolderToLoad.id+"&k="+key;
                    if (DBUtil.downloadFile(link, "fld_"+mFolderToLoad.id+".zip")) {
						Game.mDB.loadBinData();
                    }
                    ToolWait.hide();
		            mFolderToLoad =null;
                    afterLoadUpdate();
	                doDraw=true;
	            }
				// Completes an in-app purchase queued by purchaseDone; it needs both the folder
				// and the Purchase stored in lpurch.
				if(mFolderToPurchase!=null && lpurch!=null){
					String key = DBUtil.getKey(new String[]{Game.DeviceID(),lpurch.getSku(),lpurch.getOrderId(),""+mFolderToPurchase.id});
					String link1 = DBUtil.mDownloadURL + "b=dmb&k=" + URLEncoder.encode(key, "utf-8");
					if (DBUtil.downloadFile(link1, "fld_"+mFolderToPurchase.id+".zip")) {
						Game.mDB.loadBinData();
						// Posts the same key back to the server with action "dmba" after the
						// bought data is loaded.
						DBUtil.postLocation(new String[]{"b", "k"}, new String[]{"dmba", key});

						String pp=DBUtil.decrypt(Game.mDB.getParameter("pp"),DBUtil.androidKey());
						// Stores the "pp" parameter encrypted as "yes" when it is missing or says
						// "no"; the restore path below does the same.
						if(pp==null || "no".equalsIgnoreCase(pp)) Game.mDB.setParameter("pp", DBUtil.encrypt("yes",DBUtil.androidKey()));

						// A folder's icon field holds "key|state"; itemPressed case 5 splits it
						// back into key and purchased.
						mFolderToPurchase.icon = mFolderToPurchase.key + "|ok";
						Game.mDB.updateFolder(mFolderToPurchase);
					}else{
						Game.Instance.showDialog(101,Game.r.getString(R.string.error),Game.r.getString(R.string.err_in_buy),null);
					}

					ToolWait.hide();
					mFolderToPurchase =null;
					// Forces run() to sync on its next pass, so the server's view of the bought
					// folder is picked up.
					lastUpdate=0;
					afterLoadUpdate();
				}
				// Restores a folder already bought, queued by the buy button when the server
				// answers "exist" or by smsBuyDone. It also requires a current folder.
				if(mFolderToGetPurchased!=null && mCurrentFolder!=null){
					ToolWait.show();

					// Recovers the folder key from the part of icon before the first '|' when the
					// key is not set.
					if (mFolderToGetPurchased.key == null && mFolderToGetPurchased.icon != null && mFolderToGetPurchased.icon.length() > 0)
						mFolderToGetPurchased.key = mFolderToGetPurchased.icon.split("\\|")[0];
					// Uses "no" where the purchase path passes the order id. Unlike that path, a
					// failed download here shows no error dialog.
					String key = DBUtil.getKey(new String[]{Game.DeviceID(), mFolderToGetPurchased.key, "no", "" + mFolderToGetPurchased.id});
					String link1 = DBUtil.mDownloadURL + "b=dmb&k=" + URLEncoder.encode(key, "utf-8");
					if (DBUtil.downloadFile(link1, "fld_"+mFolderToGetPurchased.id+".zip")) {
						Game.mDB.loadBinData();
						String pp=DBUtil.decrypt(Game.mDB.getParameter("pp"),DBUtil.androidKey());
						if(pp==null || "no".equalsIgnoreCase(pp)) Game.mDB.setParameter("pp", DBUtil.encrypt("yes",DBUtil.androidKey()));

						// Marks the folder as restored by storing "key|yes" in icon and saving the
						// folder.
						mFolderToGetPurchased.icon = mFolderToGetPurchased.key + "|yes";
						Game.mDB.updateFolder(mFolderToGetPurchased);
					}
					ToolWait.hide();

					mFolderToGetPurchased =null;
					lastUpdate=0;
					afterLoadUpdate();
				}
                Thread.sleep(1000);
            }catch(Exception e){
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
            }            
        }
    }

    @Override
    public void itemPressed(int aID, ScanWordGrid aScanwordGrid) {
        float tw=getDWidth();
        float space=tw+tw*0.1f;
        switch(aID){
        	case 0:	    
        		if(!DETAIL_VIEW){        			
        			// After the current index drops by one, a scroll of minus one slot keeps the
        			// new card where it was drawn before, one slot to the left, and step() then
        			// eases it to the centre.
        			mScroll=-space;
        			setCurrentFolder(mFolders.get(mFolders.indexOf(mCurrentFolder)-1));
        		}
        		else{
        			mScroll=-AngleSurfaceView.roWidth;
        			gridPage--;
        		}
        		break;
        	case 1:
        		if(!DETAIL_VIEW){
        			mScroll=space;
        			setCurrentFolder(mFolders.get(mFolders.indexOf(mCurrentFolder)+1));
        		}else{
        			mScroll=AngleSurfaceView.roWidth;
        			gridPage++;
        		}        			    
        		break;
	        case 3:
		        back();
		        break;
	        case 4:
                // Shows the wait indicator; loadSets hides it after the folder download.
                ToolWait.show();
		        mFolderToLoad = mCurrentFolder.scanFolder;
            	break;
	        case 5:
				try {
					// Fills key and purchased from the "key|state" icon string when the key is
					// missing, for example "abc|no" gives key "abc" and purchased "no". A
					// malformed icon only prints a stack trace.
					if (mCurrentFolder!=null && mCurrentFolder.scanFolder.key == null && mCurrentFolder.scanFolder.icon != null && mCurrentFolder.scanFolder.icon.length() > 0) {
						mCurrentFolder.scanFolder.key = mCurrentFolder.scanFolder.icon.split("\\|")[0];
						mCurrentFolder.scanFolder.purchased = mCurrentFolder.scanFolder.icon.split("\\|")[1];
					}
				}catch(Exception e){e.printStackTrace();}

				if(mCurrentFolder!=null && "no".equals(mCurrentFolder.scanFolder.purchased)){
					boolean in=false;
					try{
						in=Game.iap.mHelper.isSetupDone();
					}catch (Exception e){e.printStackTrace(); }
					if(in) {
						String key = DBUtil.getKey(new String[]{Game.DeviceID(), "" + mCurrentFolder.scanFolder.key});
						// Asks the server with action "cb" about this key. "no" starts the store
						// purchase, whose result comes back through purchaseDone; "exist" queues a
						// restore for loadSets. Any other answer does nothing.
						String result = DBUtil.postLocation(new String[]{"b", "k"}, new String[]{"cb", key});
						if(result!=null && result.length()>0)
							if("no".equalsIgnoreCase(result)) {
								Game.iap.buyMagazine(mCurrentFolder.scanFolder.key);
							}else if("exist".equalsIgnoreCase(result)) {
								mFolderToGetPurchased = mCurrentFolder.scanFolder;
							}
					}else{
						Game.Instance.showDialog(101,Game.r.getString(R.string.warning),Game.r.getString(R.string.err_cant_buy),null);
						Log.i(Game.TAG,"Can't purchase on this device");
					}
				}
            break;
	        case 6:
		        SMSDialog smsDialog = new SMSDialog(mGLSurfaceView, mContext);
		        addObject(smsDialog);
		        break;
	        case 7:
				if (mCurrentFolder != null) {
					SharedPreferences.Editor prefs = Game.Instance.getPreferences(Context.MODE_PRIVATE).edit();
					// Committed before hideCompleted, which reads the same preference to drop the
					// folder.
					prefs.putBoolean("hide_" + mCurrentFolder.scanFolder.id, true);
					prefs.commit();
					hideCompleted();
					Game.Instance.showDialog(101, Game.r.getString(R.string.info), Game.r.getString(R.string.just_hide_folder), null);
				}
		        break;
	        case 8:
		        if (mCurrentFolder != null)
			        Game.Instance.showOldDialog(108, Game.r.getString(R.string.warning), Game.r.getString(R.string.check_delete_all), null);
		        break;

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent aEvent) {
        if(!super.onTouchEvent(aEvent))
        {
        	doDraw=true;            
	            if(!DETAIL_VIEW)
	            {
		            switch (aEvent.getAction()) {
		                case MotionEvent.ACTION_DOWN:		                 
		                    mSavedX = aEvent.getX();
		                    mClickPosition.set(aEvent.getX(), aEvent.getY());	                    
		                    mSavedTime=SystemClock.uptimeMillis();
		                    break;
		                case MotionEvent.ACTION_MOVE:		                 
		                    mScroll = aEvent.getX() - mSavedX;
		                    // Dragging towards an end with no neighbour moves the content only a
		                    // tenth as far, as a rubber-band effect.
		                    if(mScroll<0 && !sRight.isVisible() || mScroll>0 && !sLeft.isVisible()) mScroll=mScroll/10f; 
		                    break;
		                case MotionEvent.ACTION_UP:
		                	// A tap is an UP within 500 ms of the previous event and within 20
		                	// pixels of the DOWN point. It opens the detail view only if it lands
		                	// inside the horizontal span of the centre card.
		                	if (mCurrentFolder != null && (int) (System.currentTimeMillis() - mLastClick) < 500 && mClickPosition.distance(aEvent.getX(), aEvent.getY()) < 20
									&& aEvent.getX()>AngleSurfaceView.roWidth/2-getDWidth()/2 && aEvent.getX()<AngleSurfaceView.roWidth/2+getDWidth()/2) {
								toggleView(true);
								return true;
							}
		                	int deltaTime=(int)(SystemClock.uptimeMillis()-mSavedTime);		                
		                	// For example, a 300-pixel drag in 150 ms gives 300 / 150 * 20 = 40,
		                	// which counts as a fling.
		                	mScrollSpeed=(aEvent.getX()-mSavedX)/deltaTime*20f;
		                	mSavedX=-1;//scrolling ended;
	                		float tw=getDWidth();
	                		float space=tw+tw*0.1f;
		                	int delta=Integer.MAX_VALUE;
		                	int idx=-1;
		                	int oldidx=mFolders.indexOf(mCurrentFolder);		                	
		                	for(int i=0;i<mFolders.size();i++)
		                	{		                		
		                		// Picks the folder whose position on the strip, including mScroll,
		                		// is nearest the current slot. For example, with space 400 and
		                		// mScroll -250 the next folder is 150 away and the current one 250
		                		// away, so the next folder wins.
		                		float xPos=i*space+mScroll;
		                		float range=Math.abs(xPos-oldidx*space);
		                		if(range<delta){
		                			delta=(int)range;
		                			idx=i;
		                		}			    							                		            	
		                	}		                	
		                	if(idx!=-1 && idx!=oldidx){
		                		setCurrentFolder(mFolders.get(idx));
		                		// Shifts mScroll by the same slots the index moved, so the card
		                		// does not jump: in the example -250 becomes 150, and step() eases
		                		// it to 0.
		                		mScroll-=(oldidx-idx)*space;
		                	}else{			                		
								// No nearer folder, so a fast enough swipe still moves one folder,
								// if the arrow on that side is visible.
								if(mScrollSpeed<-20 && sRight.isVisible()){
			                		setCurrentFolder(mFolders.get(oldidx+1));
			                		mScroll+=space;
			                	}else if(mScrollSpeed>20 && sLeft.isVisible()){
			                		setCurrentFolder(mFolders.get(oldidx-1));
			                		mScroll-=space;
			                	}
		                	}
		                    break;
		            }
	            }
	            else
	            {
	            	switch (aEvent.getAction()) {
		                case MotionEvent.ACTION_DOWN:		                 
		                    mSavedX = aEvent.getX();
		                    mClickPosition.set(aEvent.getX(), aEvent.getY());	                    
		                    mSavedTime=SystemClock.uptimeMillis();
		                    break;
		                case MotionEvent.ACTION_MOVE:		                 
		                    mScroll = aEvent.getX() - mSavedX;
		                    if(mScroll<0 && !sRight.isVisible() || mScroll>0 && !sLeft.isVisible()) mScroll=mScroll/10f; 
		                    break;
		                case MotionEvent.ACTION_UP:
		                	if((int)(System.currentTimeMillis()-mLastClick)<500 && mClickPosition.distance(aEvent.getX(), aEvent.getY())<20){
		                		// A tap on a tile: blocked grids only show a warning, ghost grids
		                		// are queued for download when online, and any other grid is
		                		// opened through the selector.
		                		DGrid selGrid = getSelectedGrid(aEvent.getX(), aEvent.getY());		                		
		                		if(selGrid!=null && selGrid.scanWord!=null){
		            				if(selGrid.scanWord.isBlocked()){
										if(Game.mDB.isOnline())
											Game.Instance.showDialog(101,Game.r.getString(R.string.warning),Game.r.getString(R.string.err_cant_get_buy),null);
		            					else
		            						Game.Instance.showDialog(101,Game.r.getString(R.string.warning),Game.r.getString(R.string.err_cant_download),null);
		            					return true;
		            				}
		            				if(selGrid.scanWord.isFake()){
		            					if(Game.mDB.isOnline()){
											ToolWait.show();
											mGridToLoad = selGrid;
		            					}else
		            						Game.Instance.showDialog(101,Game.r.getString(R.string.warning),Game.r.getString(R.string.err_cant_download),null);
		            					return true;
		            				}
		            				selector.itemPressed(selGrid.scanWord.mID,selGrid.scanWord);
		            				return true;
		                		}		            			                		
		                	}		                	
		                	int deltaTime=(int)(SystemClock.uptimeMillis()-mSavedTime);		                
		                	mScrollSpeed=(aEvent.getX()-mSavedX)/deltaTime*20f;
		                	mSavedX=-1;//scrolling ended;		                	
		                	int delta=Integer.MAX_VALUE;
		                	int idx=-1;
		                	int oldidx=gridPage;	                	
		                	// Same snapping as the carousel but with pages one screen width apart;
		                	// gridPage takes the nearest page and mScroll is shifted so the view
		                	// does not jump.
		                	for(int c=0;c<gridPagesTotal;c++)
		                	{		                		
		                		float xPos=AngleSurfaceView.roWidth*c;
		                		float range=Math.abs(xPos+mScroll-oldidx*AngleSurfaceView.roWidth);
		                		if(range<delta){
		                			delta=(int)range;
		                			idx=c;
		                		}			    							                		
		                	}		                	
		                	if(idx!=-1 && idx!=oldidx){		                		
		                		mScroll-=(oldidx-idx)*AngleSurfaceView.roWidth;
		                		gridPage=idx;
		                	}else{			                		
								if(mScrollSpeed<-20 && sRight.isVisible()){
									gridPage++;
			                		mScroll+=AngleSurfaceView.roWidth;
			                	}
			                	else if(mScrollSpeed>20 && sLeft.isVisible()){
			                		gridPage--;
			                		mScroll-=AngleSurfaceView.roWidth;
		                		}		                		
		                	}
		                    break;
		            }
	            }
	            // Recorded for every handled event, so the next UP measures the time since this
	            // one.
	            mLastClick=System.currentTimeMillis();
            super.onTouchEvent(aEvent);
        }
        return true;
    }
        
    /**
     * Creates the catalog texture only when none exists; draw() does nothing until it is created.
     */
    public void reinit(){
    	if(Game.mCatalogTexture==null)
    		Game.mCatalogTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.browser);
    }

    /**
     * Saves the current folder id under "current_folder" and its detail page under
     * "<id>_gridPage", which added() and toggleView read back. With aTotal it also frees the
     * catalog texture, after which reinit() must run before anything is drawn.
     */
    public void release(boolean aTotal) {
    	SharedPreferences.Editor prefs=Game.Instance.getPreferences(Context.MODE_PRIVATE).edit();
		prefs.putInt("current_folder", mCurrentFolder!=null?mCurrentFolder.scanFolder.id:-1);
		if(mCurrentFolder!=null)
    		prefs.putInt(mCurrentFolder.scanFolder.id+"_gridPage", gridPage);
		prefs.commit();
        if(aTotal){             
        	mGLSurfaceView.getTextureEngine().deleteTexture(Game.mCatalogTexture);
        	Game.mCatalogTexture=null;
        	System.gc();
        }
    }   
    
    /**
     * One carousel card per ScanFolder, with its text strings built once in the constructor and
     * updated by refreshTexts.
     */
    class DFolder{
        ScanFolder scanFolder;
        
        float rating=0f;
        boolean complete=false;
        
        AngleString aTitle = new AngleString(Game.dialogFont30, "", 0, 0, 0);
        AngleString aNumber;
        AngleString aDescr;
        AngleString aTotal;
        AngleString aTotalNum;
        AngleString aDone;
        AngleString aDoneNum;
        AngleString aPoints;
        AngleString aPointsNum;

		public DFolder(ScanFolder sf) {
            aTitle.setScale(AngleSurfaceView.rScale*0.8f);

			aNumber = new AngleString(Game.dialogFont30, "N " + sf.id, 0, 0, 0, 1, 1, 1, 1);
			aNumber.mScale = AngleSurfaceView.rScale*0.66f;
			// Names with a parenthesis show only the text inside the first pair, for example "Set
			// (Spring)" shows "Spring".
			if(sf.name.contains("("))
				aTitle.set(sf.name.split("\\(")[1].split("\\)")[0]);
			else
				aTitle.set(sf.name);

            // Screens larger than 320 pixels in both directions get the 12-point description font
            // and half-scale labels; smaller screens get 9-point and 0.35 scale.
            AngleFont font = AngleSurfaceView.roWidth>320 && AngleSurfaceView.roHeight>320?Game.dialogFont12:Game.dialogFont9;
			aDescr = new AngleString(font, "", 0, 0, 0);
			aDescr.color(0, 0.21f, 0.3f, 1);
			aDescr.mDisplayWidth = (int)(0.58f*getDWidth());
			aDescr.setScale(AngleSurfaceView.rScale);
			aDescr.set(sf.description.replace('\n',' '));

            AngleFont font30 = Game.dialogFont30;
            float scale = 0.35f*AngleSurfaceView.rScale;
            if(AngleSurfaceView.roWidth>320 && AngleSurfaceView.roHeight>320) scale = 0.5f*AngleSurfaceView.rScale;

            aTotal = new AngleString(font30, Game.r.getString(R.string.cat_total), 0, 0, 0);
            aTotal.color(0, 0.21f, 0.3f, 1);
            aTotal.setScale(scale);

            int total = Game.mDB.getScanWordsCount(sf.id);
            aTotalNum = new AngleString(font30, "" + total, 0, 0, 0);
            aTotalNum.color(0, 0.21f, 0.3f, 1);
            aTotalNum.setScale(scale);

            int solved = Game.mDB.getScanWordsCompletedCount(sf.id);
            aDone = new AngleString(font30, Game.r.getString(R.string.cat_solved), 0, 0, 0);
            aDone.color(0, 0.21f, 0.3f, 1);
            aDone.setScale(scale);

            aDoneNum = new AngleString(font30, "" + solved, 0, 0, 0);
            aDoneNum.color(0, 0.21f, 0.3f, 1);
            aDoneNum.setScale(scale);
            
	        // Complete means at least one grid and all of them solved, so an empty folder (0 of 0)
	        // is not complete.
	        complete = (total>0 && solved>0 && solved==total);   

            aPoints = new AngleString(font30, Game.r.getString(R.string.cat_points), 0, 0, 0);
            aPoints.color(1, 1, 1, 1);
            aPoints.setScale(scale);

            aPointsNum = new AngleString(font30, "", 0, 0, 0);
            aPointsNum.color(1, 1, 1, 1);
            aPointsNum.setScale(scale);
            
            rating=Game.mDB.getScanWordsAverageRate(sf.id);
            
            this.scanFolder = sf;
        }
        
        /**
         * Re-reads the counts, points and average rating from the database and recomputes
         * complete. Callers hold m_sync, and any exception is only printed, leaving the old texts.
         */
        public void refreshTexts(){
        	try{
        		int total = Game.mDB.getScanWordsCount(scanFolder.id);
                int solved = Game.mDB.getScanWordsCompletedCount(scanFolder.id);
                aTotalNum.set("" + total);
                aDoneNum.set("" + solved);
				aPointsNum.set(""+scanFolder.points);
                rating = Game.mDB.getScanWordsAverageRate(scanFolder.id);
	            complete = total>0 && solved>0 && solved==total;
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        }
        
        /**
         * Text and stars appear only when pageInt is not 0, i.e. when the card is near the center.
         */
        public void draw(GL10 gl, float x, float y, float width, float height, float att, int pageInt, float blend){
            G.bindTexture(Game.mCatalogTexture, gl, GL10.GL_LINEAR);
            gl.glColor4f(1, 1, 1, att);
	        // The base face is pages[5] while the card is close to centre and pages[0] otherwise.
	        if(pageInt>0)
		        G.draw(gl, pages[5], x, y, width, height);
				else
	        	G.draw(gl, pages[0], x, y, width, height);
			if(pageInt != 0) {
				float star_w = 27 * AngleSurfaceView.rScale;
				float star_o = 4 * AngleSurfaceView.rScale;
				// Each full star stands for 20 rating points. For example, a rating of 0.47 gives
				// ri 47: two full stars, three empty ones, and over the third a cut star 35 * 7 /
				// 20 = 12 texels wide drawn at 7/20 of the star width.
				int ri = (int) (rating * 100);
				int rs = ri / 20;
				int rest = ri % 20;
				float rshift = 0.345f * height;
				for (int c = 0; c < rs; c++)
					G.draw(gl, star_on, 0.44f * width + x + c * (star_w + star_o), y + rshift, star_w, star_w);
				for (int c = rs; c < 5; c++)
					G.draw(gl, star_off, 0.44f * width + x + c * (star_w + star_o), y + rshift, star_w, star_w);
				if (rest != 0) {
					star_on_cut[2] = (int) (star_on[2] * ((float) rest / 20));
					G.draw(gl, star_on_cut, 0.44f * width + x + rs * (star_w + star_o), y + rshift, star_w*((float)star_on_cut[2]/star_on[2]), star_w);
				}

				aNumber.mAlpha = att;
				aNumber.mPosition.mX = 0.82f*width + x;
				aNumber.mPosition.mY = 0.133f*height + y;
				aNumber.draw(gl);

		        aTitle.color(0, 0, 0, att);
				// Centres the title in a 120-unit wide area that starts at 46% of the card width.
				aTitle.mPosition.mX = 120* AngleSurfaceView.rScale / 2 - aTitle.getWidth() / 2 + x + 0.46f * width;
				aTitle.mPosition.mY = 0.17f * height + y;
				aTitle.draw(gl);

				aDescr.mAlpha = att;
				aDescr.mPosition.mX = 0.3f * width + x;
				aDescr.mPosition.mY = 0.21f * height + y;
				aDescr.draw(gl);

				aTotal.mAlpha = att;
				aTotal.mPosition.mX = 0.43f * width + x;
				aTotal.mPosition.mY = 0.51f * height + y;
				aTotal.draw(gl);

				aTotalNum.mAlpha = att;
				// Right-aligns each number to a point 170 units right of the label column.
				aTotalNum.mPosition.mX = 0.43f * width + x + 170 * AngleSurfaceView.rScale - aTotalNum.getWidth();
				aTotalNum.mPosition.mY = 0.51f * height + y;
				aTotalNum.draw(gl);

				aDone.mAlpha = att;
				aDone.mPosition.mX = 0.43f * width + x;
				aDone.mPosition.mY = 0.56f * height + y;
				aDone.draw(gl);

				aDoneNum.mAlpha = att;
				aDoneNum.mPosition.mX = 0.43f * width + x + 170 * AngleSurfaceView.rScale - aDoneNum.getWidth();
				aDoneNum.mPosition.mY = 0.56f * height + y;
				aDoneNum.draw(gl);

				aPoints.mAlpha = att;
				aPoints.mPosition.mX = 0.43f * width + x ;
				aPoints.mPosition.mY = 0.625f * height + y;
				aPoints.draw(gl);

				aPointsNum.mAlpha = att;
				aPointsNum.mPosition.mX = 0.43f * width + x + 170 * AngleSurfaceView.rScale - aPointsNum.getWidth();
				aPointsNum.mPosition.mY = 0.625f * height + y;
				aPointsNum.draw(gl);
			}
	        // Page turn drawn over the text: pages[pageInt-1] at alpha blend and pages[pageInt] at
	        // 1 - blend. With blend 0 only pages[pageInt] shows; at pageInt 4, near the centre,
	        // the top layer is pages[4].
	        if(pageInt>0){
		        G.bindTexture(Game.mCatalogTexture, gl, GL10.GL_LINEAR);
				gl.glColor4f(1, 1, 1, blend);
		        G.draw(gl, pages[pageInt-1], x, y, width, height);
				gl.glColor4f(1, 1, 1, 1 - blend);
		        G.draw(gl, pages[pageInt], x, y, width, height);
	        }
        }        
    }



    /**
     * Tile tapped while its grid was still a ghost; loadSets downloads it and then clears this
     * field.
     */
    DGrid mGridToLoad=null;
    /**
     * Tiles of the current folder, rebuilt under m_sync by toggleView and read by draw(),
     * getSelectedGrid and afterLoadUpdate.
     */
    public ArrayList<DGrid> mGrids;

    /**
     * One detail-view tile: a grid plus its 1-based position in the folder, drawn as the label
     * under the tile.
     */
    class DGrid{
    	
        ScanWordGrid scanWord;
        AngleString aNumber;

        public DGrid(ScanWordGrid sg, int number) {
            this.scanWord = sg;

            aNumber = new AngleString(Game.headerFontDigits, ""+number, 0, 0, 0);
            aNumber.color(0, 0.1f, 0.2f, 0.65f);
            aNumber.mScale = AngleSurfaceView.rScale*0.6f;
        }

        public void draw(GL10 gl, float x, float y, float width, float height) {
			if(scanWord==null) return;
            G.bindTexture(Game.mCatalogTexture, gl, GL10.GL_LINEAR);
            gl.glColor4f(1, 1, 1, 1);
            // Blocked takes priority over ghost, and both over the puzzle type; any type not
            // listed uses the plain grid icon.
            if(scanWord.isBlocked())
            	G.draw(gl, grid_block_icon, x, y, width, height);
            else if(scanWord.isFake())
            	G.draw(gl, grid_fake_icon, x, y, width, height);            	
            else if(scanWord.type== ScanWordGrid.ScanType.American)
            	G.draw(gl, grid_amer_icon, x, y, width, height);
            else if(scanWord.type== ScanWordGrid.ScanType.Crossword)
            	G.draw(gl, grid_cros_icon, x, y, width, height);
            else if(scanWord.type== ScanWordGrid.ScanType.Keyword)
            	G.draw(gl, grid_key_icon, x, y, width, height);
            else
            	G.draw(gl, grid_icon, x, y, width, height);
            
            float star_w = 18 * AngleSurfaceView.rScale;
                
            if(!scanWord.isFake() && scanWord.rate>0f){//draw rating    			
    			// Three stars with 33 rating points each. For example, rate 0.5 gives ri 50: one
    			// full star and a cut star of 35 * 17 / 33 = 18 texels. Rate 1.0 gives rs 3 and
    			// rest 1, and the rs < 3 test keeps a fourth, partial star from being drawn.
    			int ri=(int)(scanWord.rate*100);
    			int rs=ri/33;
    			int rest=ri%33;
    			float rshift=0.43f*height;
    			for(int c=0;c<rs;c++)
    				G.draw(gl, star_on, 0.2f*width + x + c*star_w, y + rshift, star_w, star_w);
    			for(int c=rs;c<3;c++)
    				G.draw(gl, star_off, 0.2f*width + x + c*star_w, y + rshift, star_w, star_w);
    			if(rest!=0 && rs<3){
    				star_on_cut[2]=(int)(star_on[2]*((float)rest/33));
					G.draw(gl, star_on_cut, 0.2f * width + x+rs*star_w, y + rshift, star_w*((float)star_on_cut[2]/star_on[2]), star_w);
    			}
    		}else if(!scanWord.isFake() && scanWord.rate==0f){
    			float rshift=0.43f*height;
    			gl.glColor4f(1, 1, 1, 0.5f);
    			for(int c=0;c<3;c++)
    				G.draw(gl, star_off, 0.2f*width + x + c*star_w, y + rshift, star_w, star_w);
    		}    		
            
            gl.glColor4f(1, 1, 1, 1);        
            
            if(scanWord.percent>0){
            	// The bar is at most 67 units wide, for example 50% gives 33.5 * rScale pixels.
            	float wp=scanWord.percent/100f*67f*AngleSurfaceView.rScale;
                G.draw(gl, perc, x+11*AngleSurfaceView.rScale, y+77*AngleSurfaceView.rScale, wp, -perc[3]);
            }
            aNumber.mPosition.mX = width/2 + x - aNumber.getWidth()/2;
            aNumber.mPosition.mY = aNumber.getHeight() + y + mPadding/2*AngleSurfaceView.rScale;
            aNumber.draw(gl);
        }
        
        /**
         * Replaces the grid with a fresh copy from the database without its data; a tile with no
         * grid stays empty.
         */
        public void reloadGrid(){
        	if(scanWord!=null){
        		scanWord =Game.mDB.getScanWordNoData(scanWord.mID);
        	}
        }
    }

    /**
     * Stores the purchase and queues the first folder whose key matches its SKU, ignoring case,
     * for loadSets to complete. If no folder matches, the purchase is kept but nothing is queued.
     */
    public void purchaseDone(Purchase p){
        if(p==null) return;

		lpurch =p;
        for(DFolder f:mFolders){
            if(p.getSku().equalsIgnoreCase(f.scanFolder.key)){
                mFolderToPurchase =f.scanFolder;
                return;
            }
        }
    }

	@Override
	public void run() {
		while(!interrupted)
		{
			try {
				if(System.currentTimeMillis()-lastUpdate>10*60*1000){
					lastUpdate=System.currentTimeMillis();
					String res="";
		            ArrayList<ScanFolder> a = Game.mDB.getScanFoldersReverse(-1);
		            for (int i =0;i<a.size();i++) {
		                ScanFolder e = a.get(i);
		            	// Builds the local list as "id;version:" pairs, for example "12;3:7;1:"
		            	// for two folders.
		            	res+=e.id+";"+e.version+":";
		            }
					SharedPreferences prefs=Game.Instance.getPreferences(Context.MODE_PRIVATE);
					// The first pass ever, with no "purchase_fix_0" preference yet, sends "0;0"
					// instead of the list and then records the preference, so this happens once.
					if(!prefs.contains("purchase_fix_0")){
						res="0;0";
						SharedPreferences.Editor spe=prefs.edit();
						spe.putBoolean("purchase_fix_0",true);
						spe.commit();
					}
					String result=DBUtil.postLocation(new String[]{"b","l","k","v","d"},new String[]{"lmm","-1",DBUtil.encrypt(Game.DeviceID()+","+Math.random()),""+Game.Version,res});
					if(result!=null){
						// Entries are separated by ';' and fields by '^': 1 is the id, 2 the name,
						// 3 the version, 4 the optional description, 5 an optional encrypted field
						// and 7 the points. For example, "x^12^Winter^3^Short text" gives folder
						// 12, version 3, no key, an empty icon and 0 points.
						for(String s:result.split(";")){
							if(s==null || s.length()==0) continue;
							String[] map=s.split("\\^");

							int id=Integer.parseInt(map[1]);
							String name=map[2];
							int version=Integer.parseInt(map[3]);
							String descr="";
							if(map.length>=5) descr=map[4];
							String key=null;
							String purch=null;
							if(map.length>=6 && map[5].length()>0){
								// The decrypted field splits on '|' into the key at index 0 and
								// the purchase state at index 2.
								String decr=DBUtil.decrypt(map[5]);
								key=decr.split("\\|")[0];
								purch=decr.split("\\|")[2];
							}
							String icon="";
							if(map.length>=7 && key!=null){
								icon= key+"|"+purch;
							}
							int points=0;
							if(map.length>=8) points=Integer.parseInt(map[7]);

		            		ScanFolder item=null;
		            		synchronized (m_sync) {
		            		for(DFolder f:mFolders){
		            			if(f.scanFolder.id==id){
		            				item=f.scanFolder;
		            				break;	            				
		            			}
		            		}
		            		}
		            		// Fetches a single grid only to learn whether the folder has any grids
		            		// locally.
		            		ArrayList<ScanWordGrid> scans = Game.mDB.getScanWords(1, id, "id", "asc");
		            		// A folder not yet listed is stored and put at the front of mFolders.
		            		// With completed sets hidden, it is added only if it is not complete.
		            		if(item==null){
        						item=new ScanFolder(id, -1, name, version, descr, icon, points);
        						item.changed = true;
			    				Game.mDB.insertFolder(item);
			    				synchronized (m_sync) {
                                    if (Settings.SHOW_COMPLETE_SETS) {
				    					mFolders.add(0, new DFolder(item));
                                    } else {
                                        int tot = Game.mDB.getScanWordsCount(item.id);
                                        int solv = Game.mDB.getScanWordsCompletedCount(item.id);
										if (tot == 0 || solv == 0 || solv != tot) {
											mFolders.add(0, new DFolder(item));
                                        }
                                    }
			    				}	                    	
		            		}else if(item.version!= version || scans.size()==0 || points!=item.points || icon.length()>0 && (item.icon==null || item.icon.length()==0 || !icon.equals(item.icon))){
		            			item.version=version;
				    			item.name=name;				    			
				    			item.description=descr;
				    			item.icon=icon;		            					            			
				    			item.points=points;
		    					item.changed = true;		    				
		            		}
	        				if(!item.changed && !descr.equalsIgnoreCase(item.description)){
	        					item.description = descr;
	        					item.changed = true;
	        				}
	        				// Key and purchase state are overwritten on every pass, but a local
	        				// "yes" is kept even if the server says otherwise.
	        				item.key=key;
							if("yes".equals(item.purchased)) purch="yes";
	        				item.purchased=purch;
		    				if(item.changed){

								Game.mDB.updateFolder(item);
								String k = DBUtil.encrypt(item.id + "," + Game.DeviceID());
		    					// Fetches the folder's grid list with action "gms": one grid per
		    					// CRLF line, as comma-separated fields. Field 0 is the id, 1 the
		    					// name, 4 the rating, and field 5 equal to "0" marks the grid as
		    					// blocked.
		    					String result2 =DBUtil.postLocation(new String[]{"b", "k"}, new String[]{"gms", k});
								if(result2!=null && result2.length()>0){

									for(String s2:result2.split("\r\n")){
									if(s2==null || s2.length()==0) continue;
									String[] a2 = s2.split(",");
									boolean isBlock = "0".equals(a2[5]);
									float rate=Float.parseFloat(a2[4]);
									ScanWordGrid sg = new ScanWordGrid(Integer.parseInt(a2[0]), Integer.parseInt(a2[2]), Integer.parseInt(a2[3]), a2[1], item.name, isBlock, rate);
									ScanWordGrid swd = Game.mDB.getScanWord(sg.mID);
									// A grid filed under another folder is moved here, an unknown
									// grid is stored as a ghost row (state -1 if blocked, else 0),
									// and a known one is updated.
									if (swd != null && swd.mFolderId != item.id) {
										Game.mDB.updateGridFolder(swd, item.id);
									} else if (swd == null) {
										Game.mDB.insertGhostScanWord(sg.mID, sg.mCols, sg.mRows, sg.mName, "", item.id, isBlock ? -1 : 0,sg.rate);
									}else{
										Game.mDB.updateGrid(swd);
									}
								}
							}
							}
		            	}
		            // Refreshes every card's counts after the sync, under the lock because the
		            // drawing code reads them.
		            synchronized (m_sync) {
		            for (DFolder dFolder : mFolders)
		                dFolder.refreshTexts();
		            }
		            }
		    	}
				Thread.sleep(10000);
			} catch (Exception e) {
				try{
					Thread.sleep(1000);
				}catch(InterruptedException e2){
					e2.printStackTrace();
				}
				e.printStackTrace();
			}
		}
    
    }


    /**
     * Carousel only. quick jumps straight to the folder; otherwise mScroll is set to the slot
     * distance so the new card starts where it was drawn and slides in. For example, going from
     * index 2 to 5 with space 400 sets mScroll to 1200.
     */
    public void setCurrentFolderMove(DFolder df,boolean quick){
    	if(!this.DETAIL_VIEW){
	    	float tw=getDWidth();
	    	float space=tw+tw*0.1f;
	        int old=mFolders.indexOf(mCurrentFolder);
	        int _new=mFolders.indexOf(df);
	        if(quick){
				mScroll = 0;
	        	mSavedX=-1;
	        }
	        else
	        	mScroll=(_new-old)*space;        	
	        mCurrentFolder=df;
	        updateButtons();
    	}
    }
 
    /**
     * Changes the folder without touching mScroll; callers that want a slide set mScroll
     * themselves.
     */
    protected void setCurrentFolder(DFolder df){    	
        mCurrentFolder=df;
        updateButtons();
    }

	@Override
    public void step(float aTime) {      
        sRight.mBaseScale = AngleSurfaceView.rScale;
        sLeft.mBaseScale = AngleSurfaceView.rScale;
        sBack.mBaseScale = AngleSurfaceView.rScale*0.8f;
		sGetAll.mBaseScale = AngleSurfaceView.rScale;
        sDeleteAll.mBaseScale = AngleSurfaceView.rScale;
        sClose.mBaseScale = AngleSurfaceView.rScale;
        sBuy.mBaseScale = AngleSurfaceView.rScale;
        sSMS.mBaseScale = AngleSurfaceView.rScale;
        float dy=getDY();
        float sy=dy+getDHeight();
		if(mSavedX==-1 && mScroll!=0){
			// Moves a tenth of the remaining offset, at least one pixel, for example 200, 180, 162
			// and so on, and snaps to 0 once it lies inside ±1.
			float inc=Math.abs(mScroll/10f);
			if(inc<1) inc=1;
			if(mScroll<1 && mScroll>-1) 
				mScroll=0;			
			if(mScroll<0)				
				mScroll+=inc;
			if(mScroll>0)
				mScroll-=inc;			
			doDraw=true;
		}
		if(!DETAIL_VIEW){			
			// In the carousel the card buttons move with mScroll so they travel with the centre
			// card.
			sGetAll.x=AngleSurfaceView.roWidth/2+mScroll-30*AngleSurfaceView.rScale;
            sDeleteAll.y = -1000;
			sGetAll.y=sy-175*AngleSurfaceView.rScale;
			// Download is moved off screen while the cards are more than 50 pixels from rest.
			if(Math.abs(mScroll)>50) sGetAll.y=-300;
			sClose.x=AngleSurfaceView.roWidth/2+mScroll+155*AngleSurfaceView.rScale;
			sClose.y=sGetAll.y-380*AngleSurfaceView.rScale;
			// Buy and SMS sit either side of the download button and move with it.
			sBuy.x=sGetAll.x-105*AngleSurfaceView.rScale;
			sBuy.y=sGetAll.y;
			sSMS.x=sGetAll.x+105*AngleSurfaceView.rScale;
			sSMS.y=sGetAll.y;
		}else{
			sBuy.y=-1000;
			sSMS.y=-1000;
			// In the detail view download sits in the bottom-right corner and delete-all is
			// centred on the same row; buy and SMS are parked off screen.
			sGetAll.x=AngleSurfaceView.roWidth-mPadding*AngleSurfaceView.rScale-sGetAll.getWidth();
			sGetAll.y=AngleSurfaceView.roHeight-mPadding*AngleSurfaceView.rScale-sGetAll.getHeight();
            sDeleteAll.x=AngleSurfaceView.roWidth/2f-sDeleteAll.getWidth()/2f;
            sDeleteAll.y= sGetAll.y;
		}      
        sLeft.x=mPadding*AngleSurfaceView.rScale;
        sLeft.y=AngleSurfaceView.roHeight*0.5f;

        sRight.x=AngleSurfaceView.roWidth-sRight.getWidth()-mPadding*AngleSurfaceView.rScale;
        sRight.y=AngleSurfaceView.roHeight*0.5f;

        // Portrait carousel: the arrows are centred on the card and the slider sits under it,
        // raised by 50 units on screens with an aspect below 1.34.
        if(!this.DETAIL_VIEW && AngleSurfaceView.portrait){
			sRight.y=65* AngleSurfaceView.rScale + getDHeight()/2 - sRight.height;
			sLeft.y=65* AngleSurfaceView.rScale + getDHeight()/2 - sLeft.height;
			mSlider.y = sy;
            if(AngleSurfaceView.roAspect<1.34)
			    mSlider.y = sy - 50*AngleSurfaceView.rScale;
        }
        sBack.x=mPadding*AngleSurfaceView.rScale;
        sBack.y=AngleSurfaceView.roHeight-sLeft.getHeight()-mPadding*AngleSurfaceView.rScale;
        if(!this.DETAIL_VIEW && mCurrentFolder!=null){
            sLeft.setVisible(mFolders.indexOf(mCurrentFolder) > 0);
            sRight.setVisible(mFolders.indexOf(mCurrentFolder) < mFolders.size() - 1);
        }else
        if(this.DETAIL_VIEW){
	        sLeft.setVisible(gridPage>0);
	        sRight.setVisible(gridPage<gridPagesTotal-1);
        }
        super.step(aTime);
    }    
 
    /**
     * Switches between views, resetting mScroll and ending any drag. Entering detail rebuilds
     * mGrids from up to 1000 grids, numbered from 1 under the lock. It sets the page count to
     * ceil(n / 15), for example 31 grids give 3 pages, and returns to the saved page when it lies
     * within range, otherwise page 0.
     */
    public void toggleView(boolean toDetails){
    	this.DETAIL_VIEW=toDetails;
    	if(DETAIL_VIEW){
		synchronized (m_sync) {
			mGrids.clear();
			if (mCurrentFolder == null)
				mCurrentFolder = mFolders.get(0);
			int count = 1;
			ArrayList<ScanWordGrid> a = Game.mDB.getScanWords(1000, mCurrentFolder.scanFolder.id, "id", "asc");
            for (int i =0;i<a.size();i++) {
                ScanWordGrid e = a.get(i);
            	mGrids.add(new DGrid(e,count));
            	count++;
            }
        }
    		gridPagesTotal = (int)Math.ceil(mGrids.size()/15f);
			gridPage = 0;
			int save_grid = Game.Instance.getPreferences(Context.MODE_PRIVATE).getInt(mCurrentFolder.scanFolder.id + "_gridPage", -1);
    		if (save_grid > -1 && save_grid < gridPagesTotal)
				gridPage = save_grid;
    		mScroll=0;
    		mSavedX=-1;
    		mSlider.setVisible(false);
    		sClose.setVisible(false);
    	}
    	else{
    		mScroll=0;
    		mSavedX=-1;    		
    		mSlider.setVisible(true);
    		sClose.setVisible(true);
    	}    
    	doDraw=true;
    }

    /**
     * Queues a restore of the current folder for loadSets after the SMS payment; it expects a
     * current folder.
     */
    public void smsBuyDone() {
        mFolderToGetPurchased=mCurrentFolder.scanFolder;
    }

    /**
     * Top of the card row: in portrait 10 units on screens up to 480 pixels tall and 65 otherwise,
     * in landscape centred vertically. For example, height 600 at rScale 1 gives 300 - 270 = 30.
     */
    public float getDY() {
        return AngleSurfaceView.portrait
                ? AngleSurfaceView.roHeight<=480 ? 10*AngleSurfaceView.rScale : 65*AngleSurfaceView.rScale
                : AngleSurfaceView.roHeight/2-getDHeight()/2;
    }

    @Override
    public boolean hasDraw() {
        return doDraw || super.hasDraw() || System.currentTimeMillis()-mLastClick<1000;
    }
}
