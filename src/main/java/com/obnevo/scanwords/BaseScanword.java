/*
 * Holds the state and behaviour shared by every puzzle grid: sizes and texture regions for
 * drawing, the cursor, a per-cell lookup of the horizontal and vertical word through each cell,
 * keyboard handling, progress, timing and saving. createScanword picks the concrete type from the
 * grid's type, and the constructor sizes everything from the grid and starts a session timer. save
 * and scanWordDone add that timer into the grid's start_time and restart it. Drawing, clicks and
 * key presses do nothing here. The keyboard methods switch between an on-canvas Keyboard object
 * and the system soft input according to Settings.USE_KEYBOARD, and ensureCursorVisible reads
 * whichever is shown to find the visible height.
 */
package com.obnevo.scanwords;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.angle.AngleVector;
import com.dorvifen.R;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/*
 * Базовый класс для кроссвордов и сканвордов. Современных;)
 * 
 * */

public class BaseScanword {
	static public enum Arrow {
		
		/**
		 * Each constant carries an id and an x/y pair, with w fixed at 64 for all of them.
		 */
		T_R		(1,		512+256, 	0),
		RT_R	(2, 		 512, 		256),
		RT_B	(3, 		512+256, 	256),
		R_R		(4, 		 512, 		512),
		R_B		(5, 		512+256, 	512),
		RB_R	(6, 		 512, 		512+256),
		RB_B	(7, 		512+256, 	512+256),
		B_R		(8, 		 256, 		512),
		B_B		(9, 		 256, 		512+256),
		LB_R	(10, 		 0, 		512+256),
		LB_B	(11, 		 512, 		0),
		L_B		(12, 		 0, 		512),
		LT_R	(13, 		 256, 		256),
		LT_B	(14, 		 0, 		256);
		
		public int 		id	=	0;
		public int		x	=	0;
		public int 		y	=	0;
		public int 		w	=	64;
		Arrow(int id, int x, int y){
			this.id = id;
			this.x = x;
			this.y = y;
		}
	}
	
	/**
	 * 1000 * 60 * 3 = 180000 ms. helpCooldownMinLeft divides it back to 3 whole minutes.
	 */
	public static long HELP_COOLDOWN = 1000 * 60 * 3;	//3 минуты
	
	public 			ScanWordGrid mGrid;					//Модель сканворда
	ScanWordObject mParent;				//Базовая модель размещения себя на канве

	/**
	 * Shared two-slot result of findWords: slot 0 is the horizontal word and slot 1 the vertical
	 * word. It is overwritten on every call.
	 */
	public			ScanItem[] 	mFindRet;
	public			boolean 	doDraw;
	int				w				=	1024;
	int				h				=	1024;

	int				bgWidth			= 	50;
	int				bgTileWidth		=	128;
	int[] 			bgFone			= 	{512, 500, 500, -500};
	int[] 			bgTile			= 	{0, 384, bgTileWidth, -bgTileWidth + 1};
	int[] 			bgShadowTop		= 	{375, 313, 1, -10};
	int[] 			bgShadowBot		= 	{375, 303, 1, 10};
	
	
	int 			mShift			= 	32;
	float			cShift			= 	mShift;
	
	int[][] 		mTileMatrixFixed,mTileMatrix;												//Матрицы для отрисовки.
	ArrayList<Arrow>[][] mArrowsMatrix;	//Матрица из стрелок.
	char[][] 		mCharMatrix;	//Матрица букв и их значений.

	final int		mTileSize		=	64;
	float			cTileSize		=	mTileSize;
	ScanItem		mSelectedWords;
	float			cHeight			=	0;
	float			cWidth			=	0;
	int				mMipLevel		=	256;
	int				mMipOffset		=	0;
	int				mTile[]			=	{mMipOffset, mMipLevel, mMipLevel, -mMipLevel};												//Все характеристики тайла из одной текстуры.
	int				mTl_t_l[]		=	{mMipOffset, mMipLevel/2, mMipLevel/2, -mMipLevel/2}, mTl_t_r[] =	{mMipOffset+mMipLevel/2, mMipLevel/2, mMipLevel/2, -mMipLevel/2};
	int				mTl_b_l[]		=	{mMipOffset, mMipLevel, mMipLevel/2, -mMipLevel/2}, mTl_b_r[] =	{mMipOffset+mMipLevel/2, mMipLevel, mMipLevel/2, -mMipLevel/2};
	int				mTl_m_h[]		=	{mMipOffset, mMipLevel/2, mMipLevel, -5}, mTl_m_w[] =	{mMipOffset+mMipLevel/2, mMipLevel, 5, -mMipLevel};
	
	
	int				mLowTile[]		=	{64, 128, 32, -32};
	int				mDarkPixel[]	=	{140, 270, 2, -2};
	int				mLightPixel[]	=	{15, 15, 2, -2};
		
	int				mCursor[]		=	{256, 256, 128, -128};							//Курсор
	int 			mQuestion[]		=	{128, 320, 32, -31};							//Вопросительный знак
	int				mColls			=	15; 
	int 			mRows			=	15;
	int 			cursorY			= 	0;
	int 			cursorX			= 	0;
	int 			prevCursorY		= 	0;
	int 			prevCursorX		= 	0;
	/**
	 * Reused by getCursorScreenPos, so every caller receives the same instance.
	 */
	AngleVector		mCursorScreenPos	=	new AngleVector();
	
	int				mImageNum		=	1;
	
	ArrayList<ScanItem> mScanWords;
	
	InputMethodManager	mKeyMngr;
	
	public float		mScale		= 1.0f;
	public AngleVector	mPivot		= new AngleVector();
	public AngleVector	mPosition	= new AngleVector();
	
	public AngleString	aAuthor;
	public int 			mPercentComplete = 0;

	int[][] 		mFindWordMatrixHor,mFindWordMatrixVer;	//Матрица-ссылка на индекс слова, в которое входит клетка (-1 - нет слова).
	AngleSurfaceView 			mGLSurfaceView;
	Context			mContext;
	Keyboard		keyb;
	/**
	 * Start of the current session; save and scanWordDone add the time since then into
	 * mGrid.start_time and reset it.
	 */
	long			mStartScanwordTime;
	public boolean keyVisible;
	public BaseScanword(AngleSurfaceView GLSurfaceView, Context cntx, ScanWordGrid grid, ScanWordObject parent) throws Exception{
		mFindRet			=	new ScanItem[2];
		
		mScanWords 			= 	new ArrayList<ScanItem>();
		mGLSurfaceView 		=	GLSurfaceView;
		mContext			= 	cntx;
		mParent 			=	parent;
		mGrid 				= 	grid;
		mLastFolderId 		=	mGrid.mFolderId;

		
		doDraw				=	true;
		
		
		mColls	= mGrid.mCols;
		mRows = mGrid.mRows;
		// The grid gets one extra tile of margin: 15 columns give 15*64 + 64 = 1024.
		w = mColls*mTileSize + mTileSize;
		h = mRows*mTileSize + mTileSize;
		mShift = mTileSize/2;
		cWidth = w;
		cHeight = h;
		mKeyMngr = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		aAuthor = new AngleString(Game.headerFont30, "© "+mGrid.mAuthor, 0, 0, 0);
		aAuthor.setScale(0.7f);
		aAuthor.doDraw = false;
		aAuthor.color(0.5f, 0.5f, 0.7f, 0.8f);
		mFindWordMatrixHor = new int[mColls][mRows];
		mFindWordMatrixVer = new int[mColls][mRows];
		// -1 marks a cell that belongs to no word, so findWords returns nulls for a cell until its
		// entries are set.
		for (int x = 0; x < mColls; x++){
			for (int y = 0; y < mRows; y++){
				mFindWordMatrixHor[x][y] = -1;
				mFindWordMatrixVer[x][y] = -1;
			}
		}
		
		mStartScanwordTime = System.currentTimeMillis();
	}
	
	/**
	 * Static, so it holds the folder of the most recently constructed grid.
	 */
	public static int mLastFolderId;
	
	public void deleteImages(){
		
	}

	public void releaseImages(){
		
	}
	
	public void reloadImages(){
		
	}

	public void draw(GL10 gl){
		
	}
	
	public void erase(){
		
	}
	
	public void doClick(int posX, int posY){
		
	}
	
	public void doLongClick(float x, float y){
		
	}
	
	/**
	 * With the custom keyboard, visibility is judged by whether keyb is attached to a parent. With
	 * system input it is judged by the keyVisible flag.
	 */
	public void toggleKeyboard(){
		if (Settings.USE_KEYBOARD){
			if (keyb == null || keyb.getParent() == null){
				showKeyboard();
			}	else{
				hideKeyboard();
		
			}
		} else {
			if (keyVisible){
				hideKeyboard();
			}	else{
				showKeyboard();
			}
		}
	}
	
	public void hideKeyboard(){
		// The custom keyboard is only detached, not discarded, so showKeyboard can reuse it.
		if (Settings.USE_KEYBOARD){
			mParent.removeObject(keyb);
		} else{
			if (keyVisible){
				// Runs only when keyVisible is set, so a second hide does not toggle the soft
				// input back on.
				mKeyMngr.toggleSoftInput(0, 0);
				keyVisible = false;
			}
		}
	}

	public void showKeyboard(){
		// The submenu is hidden before either kind of keyboard appears.
		Game.mScanUI.setAction(JustScanwords.GameAction.HideSubMenu);
		
		if (Settings.USE_KEYBOARD){
			if (keyb == null){
				keyb = new Keyboard(mGLSurfaceView, mContext);
			}
			mParent.addObject(keyb);
		} else{
			int ret = mContext.getResources().getConfiguration().hardKeyboardHidden;
			// The soft input is forced only while the hardware keyboard is hidden; otherwise
			// keyVisible stays false.
			if (ret == Configuration.HARDKEYBOARDHIDDEN_YES){
				mKeyMngr.showSoftInput(mGLSurfaceView, InputMethodManager.SHOW_FORCED);
				keyVisible = true;
			}
		}
	}
	
	/**
	 * Returns the shared mFindRet array, so a caller must copy the entries before calling again. A
	 * cell outside the grid yields two nulls.
	 */
	protected ScanItem[] findWords(int posX, int posY){
		
		mFindRet[0] = null;
		mFindRet[1] = null;

		if (posX > -1 && posX < mColls && posY > -1 && posY < mRows){
			mFindRet[0] = (mFindWordMatrixHor[posX][posY] != -1)? mScanWords.get(mFindWordMatrixHor[posX][posY]) : null;
			mFindRet[1] = (mFindWordMatrixVer[posX][posY] != -1)? mScanWords.get(mFindWordMatrixVer[posX][posY]) : null;
		}
		else{
			System.out.println();
		}

		return mFindRet;
	}

	/**
	 * True when either the horizontal or the vertical word through the cell is fixed.
	 */
	protected boolean isCheckFixed(int posX, int posY){
		ScanItem[] items = findWords(posX, posY);
		for (ScanItem ans : items)
			if (ans!= null && ans.isFixed)
				return true;
		return false;
	}
	
	/**
	 * Refreshes each word's open text from getWord and counts the words that match the answer
	 * after Ё→Е and Й→И are applied to the open side. If any entry or its mScanLine is null, it
	 * returns the previous value unchanged. For example, 5 matches out of 20 give 25. An empty
	 * list gives 0/0 = NaN, which the int cast turns into 0.
	 */
	public int percentComplete(){
		float perc = 0;
		for (ScanItem it : mScanWords){
			if (it != null &&  it.mScanLine != null){
				it.mScanLine.word_open = it.getWord();
				if (it.mScanLine.word.equals(it.mScanLine.word_open.replace("Ё", "Е").replace("Й", "И")))
					perc ++;
			}else{
				return mPercentComplete;
			}
		}
		
		mPercentComplete = (int)(perc / mScanWords.size() * 100);
		return mPercentComplete;
	}
	
	public void setScale(float scaleFactor){

		// NaN and factors outside 0.1–20 fall back to 1.
		mScale = (Float.isNaN(scaleFactor) || scaleFactor < 0.1 || scaleFactor > 20)? 1: scaleFactor;
		cShift = mShift*mScale;
		// The tile size is rounded to a whole number. At scale 0.75, 64*0.75 + 0.5 = 48.5 becomes
		// 48, which selects the 64 level at offset 384.
		cTileSize = (int)(mTileSize * mScale + 0.5f);
		// Unlike the constructor, these sizes add no extra margin tile.
		cHeight = mRows*cTileSize;

		cWidth = mColls*cTileSize;

		if (cTileSize < 32){
			mMipLevel = 32;
			mMipOffset = 448;
		}else if (cTileSize < 64){
			mMipLevel = 64;
			mMipOffset = 384;
			/*Область взята друг за другом где-то стразу за предидущей маской*/
		}else if (cTileSize < 128){
			mMipLevel = 128;
			mMipOffset = 256;
		}else{
			mMipLevel = 256;
			mMipOffset = 0;
		}
		// The regions are rebuilt because the field initialisers captured the original level 256
		// and offset 0.
		mTile = new int[]		{mMipOffset, mMipLevel, mMipLevel, -mMipLevel};												
		mTl_t_l = new int[]		{mMipOffset, mMipLevel/2, mMipLevel/2, -mMipLevel/2};	
		mTl_t_r = new int[]		{mMipOffset+mMipLevel/2, mMipLevel/2, mMipLevel/2, -mMipLevel/2};
		mTl_b_l = new int[]		{mMipOffset, mMipLevel, mMipLevel/2, -mMipLevel/2};	
		mTl_b_r = new int[]		{mMipOffset+mMipLevel/2, mMipLevel, mMipLevel/2, -mMipLevel/2};
		mTl_m_h = new int[]		{mMipOffset, mMipLevel/2, mMipLevel, -5};	
		mTl_m_w = new int[]		{mMipOffset+mMipLevel/2, mMipLevel, 5, -mMipLevel};

	}
	
	
	public boolean isReleased(){
		return true;
	}
	
	public float getScale(){
		return mScale;
	}
	
	public boolean shouldDraw() {
		return doDraw;
	}

	public AngleVector getPivot(){
		return mPivot;
	}

	public void setPivot(float x, float y){
		mPivot.mX = x;
		mPivot.mY = y;
	}

	public AngleVector getCursorScreenPos(){
		float pivX = getPivot().mX * mScale;
		float pivY = getPivot().mY * mScale;
		// Converts the cursor cell to screen pixels. X is the margin plus the column offset plus
		// the position, minus the scaled pivot.
		mCursorScreenPos.mX = (int)((mShift * mScale) + cursorX * mTileSize * mScale + mPosition.mX - pivX);
		// The roHeight terms cancel, leaving roughly mPosition.mY − pivot·scale + (cursorY +
		// 2)·tile·scale − shift·scale, apart from int truncation.
		mCursorScreenPos.mY = AngleSurfaceView.roHeight - (int)((mShift * mScale) + (mRows - cursorY - 1) * mTileSize * mScale + AngleSurfaceView.roHeight - (mPosition.mY - pivY + (mTileSize * mScale)) - (mRows *mTileSize * mScale));

		return mCursorScreenPos;
	}

	public void scanWordDone(){
		// Total time is the stored time plus this session, kept in the grid for publishing. The
		// session timer restarts so a later save does not count it twice.
		long totalTime = mGrid.start_time + (System.currentTimeMillis() - mStartScanwordTime);
		mGrid.start_time = totalTime;
		mStartScanwordTime = System.currentTimeMillis();

		// Online: an unrated grid offers to publish the time, and a rated one offers the next
		// puzzle. Offline: the time is shown and a key built from the device id, the total time
		// and the grid id is queued with postPoneRateResult.
		if (Game.mDB.isOnline()){
			hideKeyboard();
			if (mGrid.rate == 0){
				String txt = Game.r.getString(R.string.finish_for) + " " + DBUtil.getTimeString(totalTime) + " " + Game.r.getString(R.string.finish_publish);
				Game.Instance.showDialog(100, Game.r.getString(R.string.info), txt, JustScanwords.GameAction.PublishResult);
			} else {
				String txt = Game.r.getString(R.string.finish_for_next);
				Game.Instance.showDialog(100, Game.r.getString(R.string.gratz), txt, JustScanwords.GameAction.GoNextScanword);
			}
		} else {
			String txt = Game.r.getString(R.string.finish_for)+" "+DBUtil.getTimeString(totalTime);
			Game.Instance.showDialog(101, Game.r.getString(R.string.info), txt, JustScanwords.GameAction.None);
			String devid = Game.DeviceID();
			String key = DBUtil.getKey(new Object[]{devid, totalTime, mGrid.mID});
			Game.mDB.postPoneRateResult(key);
		}
	}

	public void setHelpCooldown(){
		SharedPreferences prefs = Game.Instance.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("helpcooldown", System.currentTimeMillis());
		editor.commit();
	}
	
	/**
	 * Returns the whole minutes left out of 3. A stamp saved 70 s ago gives period 1 and returns
	 * 2. At 2 min 59 s, integer division gives period 2 and returns 1. A missing stamp, a negative
	 * period or 3+ minutes returns 0.
	 */
	public int helpCooldownMinLeft(){
		SharedPreferences prefs = Game.Instance.getPreferences(Context.MODE_PRIVATE);
		long last_time = prefs.getLong("helpcooldown", 0);
		if (last_time != 0){
			int period = (int)((System.currentTimeMillis() - last_time)/1000/60);
			if (period >= 0 && period < HELP_COOLDOWN/1000/60)
				return (int)(HELP_COOLDOWN/1000/60 - period);
		}
		return 0;		
	}
	
	public void save(){
		
		if (mGrid != null){
			// The percentage is computed first because the timing rules below depend on it.
			mGrid.percent = percentComplete();
			
			// A stored time above 10^12 or a grid with no progress resets the time to 0. With
			// percent 0 the session timer is also not restarted.
			if (mGrid.start_time > 1000000000000l || mGrid.percent < 1)
				mGrid.start_time = 0l;
			if (mGrid.percent >= 1){
				mGrid.start_time = mGrid.start_time + (System.currentTimeMillis() - mStartScanwordTime);
				mStartScanwordTime = System.currentTimeMillis();
			}
			
			Game.mDB.update(mGrid);
		}
	}
	
	public void release(){
		hideKeyboard();
	}

	
	/**
	 * Maps Latin hardware key codes to Cyrillic letters. An unlisted code returns keys_m
	 * unchanged.
	 */
	public char[] keyCodeCorrect(int keyCode, char[] keys_m){
		switch (keyCode){
			case KeyEvent.KEYCODE_STAR: keys_m = new char[]{'Ж'}; break;
			case KeyEvent.KEYCODE_A: keys_m = new char[]{'Ф'}; break;
			case KeyEvent.KEYCODE_B: keys_m = new char[]{'И'}; break;
			case KeyEvent.KEYCODE_C: keys_m = new char[]{'С'}; break;
			case KeyEvent.KEYCODE_D: keys_m = new char[]{'В'}; break;
			case KeyEvent.KEYCODE_E: keys_m = new char[]{'У'}; break;
			case KeyEvent.KEYCODE_F: keys_m = new char[]{'А'}; break;
			case KeyEvent.KEYCODE_G: keys_m = new char[]{'П'}; break;
			case KeyEvent.KEYCODE_H: keys_m = new char[]{'Р'}; break;
			case KeyEvent.KEYCODE_I: keys_m = new char[]{'Ш'}; break;
			case KeyEvent.KEYCODE_J: keys_m = new char[]{'О'}; break;
			case KeyEvent.KEYCODE_K: keys_m = new char[]{'Л'}; break;
			case KeyEvent.KEYCODE_L: keys_m = new char[]{'Д'}; break;
			case KeyEvent.KEYCODE_M: keys_m = new char[]{'Ь'}; break;
			case KeyEvent.KEYCODE_N: keys_m = new char[]{'Т'}; break;
			case KeyEvent.KEYCODE_O: 
				// In double-letter mode, pressing O on a cell already holding Щ gives Х, and P on
				// З gives Ъ. This reads mCharMatrix at the cursor, so the cursor must be inside
				// the matrix.
				if (Settings.DEBUG_HARDKEY_DOUBLELETTER){
					if (mCharMatrix[cursorX][cursorY] == 'Щ'){
						keys_m = new char[]{'Х'};
					}
					else{
						keys_m = new char[]{'Щ'};
					}
				} else {
					keys_m = new char[]{'Щ'};
				} break;
			case KeyEvent.KEYCODE_P: 
				if (Settings.DEBUG_HARDKEY_DOUBLELETTER){
					if (mCharMatrix[cursorX][cursorY] == 'З'){
						keys_m = new char[]{'Ъ'};
					}
					else{
						keys_m = new char[]{'З'};
					}
				} else {
					keys_m = new char[]{'З'};
				} break;
			case KeyEvent.KEYCODE_Q: keys_m = new char[]{'Й'}; break;
			case KeyEvent.KEYCODE_R: keys_m = new char[]{'К'}; break;
			case KeyEvent.KEYCODE_S: keys_m = new char[]{'Ы'}; break;
			case KeyEvent.KEYCODE_T: keys_m = new char[]{'Е'}; break;
			case KeyEvent.KEYCODE_U: keys_m = new char[]{'Г'}; break;
			case KeyEvent.KEYCODE_V: keys_m = new char[]{'М'}; break;
			case KeyEvent.KEYCODE_W: keys_m = new char[]{'Ц'}; break;
			case KeyEvent.KEYCODE_X: keys_m = new char[]{'Ч'}; break;
			case KeyEvent.KEYCODE_Y: keys_m = new char[]{'Н'}; break;
			case KeyEvent.KEYCODE_Z: keys_m = new char[]{'Я'}; break;
			case KeyEvent.KEYCODE_COMMA: keys_m = new char[]{'Б'}; break;
			case KeyEvent.KEYCODE_PERIOD: keys_m = new char[]{'Ю'}; break;
			case KeyEvent.KEYCODE_LEFT_BRACKET: keys_m = new char[]{'Х'}; break;
			case KeyEvent.KEYCODE_RIGHT_BRACKET: keys_m = new char[]{'Ъ'}; break;
			case KeyEvent.KEYCODE_SEMICOLON:
				// Layout 1 sends ; to Ж; any other layout sends it to Ю.
				if (Settings.DEBUG_HARDKEY_LAYOUT == 1){
					keys_m = new char[]{'Ж'};
				} else {
					keys_m = new char[]{'Ю'};
				} break;
			case KeyEvent.KEYCODE_APOSTROPHE: keys_m = new char[]{'Э'}; break;
			case KeyEvent.KEYCODE_AT: keys_m = new char[]{'Ё'}; break;
			case KeyEvent.KEYCODE_BUTTON_B: keys_m = new char[]{'Э'}; break;
			case KeyEvent.KEYCODE_BUTTON_R2: keys_m = new char[]{'Б'}; break;
		}
		return keys_m;
	}
	
	public boolean keyPress(KeyEvent msg, ArrayList<String> holder){
		// The two-argument form passes keyCode -1.
		return keyPress(msg, holder, -1);
	}
	
	public boolean keyPress(KeyEvent msg, ArrayList<String> voiceResults, int keyCode){
		return true;
	}

	/**
	 * Returns null when the grid has no scan data or its type matches no listed case. Note that
	 * Classic builds CrossField and Crossword builds CrossClassic.
	 */
	public static BaseScanword createScanword(ScanWordGrid grid, AngleSurfaceView GLSurfaceView,	Context cntx,	ScanWordObject parent) throws Exception{
		BaseScanword sw = null;
		if (grid.mScanData.length != 0){
			switch (grid.type) {
			case Classic:
				sw = new CrossField(GLSurfaceView, cntx, grid, parent);
				break;
			case American:
				sw = new CrossAmerican(GLSurfaceView, cntx, grid, parent);
				break;
			case Keyword:
				sw = new CrossKeyword(GLSurfaceView, cntx, grid, parent);
				break;
			case Crossword:
				sw = new CrossClassic(GLSurfaceView, cntx, grid, parent);
				break;
			default:
				break;
			}
		}
		
		return sw;
	}

	public void ensureCursorVisible(){
		
		int toX = 0;
		int toY = 0;
		
		int shiftX = 0;
		int shiftY = 0;
		
		int cropPanelY = 0;
		
		// Видимая высота области без экранной клавиатуры
		cropPanelY = (Settings.USE_KEYBOARD)? (int)(mGLSurfaceView.getHeight() - ((keyb == null || keyb.getParent() == null)? 0: keyb.height)): (mGLSurfaceView.getHeight()/((keyVisible)? 2: 1));
		

		
		// Screen position of the cursor cell's near corner, using the scaled tile size and margin.
		toX = (int)(cShift + cursorX * cTileSize + mPosition.mX - getPivot().mX*mScale);
		toY = (int)(cShift + cursorY * cTileSize + mPosition.mY - getPivot().mY*mScale);

		
		// shiftX is the position value that puts the cell at the left edge (toX = 0), or that puts
		// its right edge at the view width. A cell already in view leaves it 0.
		if (toX < 0)
			shiftX = (int)(getPivot().mX*mScale - cShift - cursorX * cTileSize);
		else
			if (toX + cTileSize > mGLSurfaceView.getWidth())
				shiftX = (int)(getPivot().mX*mScale - cShift - cursorX * cTileSize + mGLSurfaceView.getWidth() - cTileSize);
		
		// The same rule is applied vertically, with the keyboard-cropped height as the lower
		// limit.
		if (toY < 0)
			shiftY = (int)(getPivot().mY*mScale - cShift - cursorY * cTileSize);
		else
			if (toY + cTileSize > cropPanelY)
				shiftY = (int)(getPivot().mY*mScale - cShift - cursorY * cTileSize + cropPanelY - cTileSize);

		// Called even when both shifts are 0.
		mParent.moveTo(shiftX, shiftY, 3);
		
		
	}
	
}
