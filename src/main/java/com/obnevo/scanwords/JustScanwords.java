/*
 * Root UI of the scanword game: it owns the splash screen, catalog, puzzle field, sub-menu, dialog
 * and a network icon, and swaps which of them is attached as a child. Touch, key and menu handlers
 * never change screens directly; they store one pending GameAction through setAction. The render
 * loop's step takes the sync lock, runs that action once and resets it to None. Screen changes,
 * saving and loading progress through activity preferences, database calls and server posts all
 * happen there. showWait delays the pending action by one step so the wait indicator is shown
 * before slow work starts.
 */
package com.obnevo.scanwords;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.angle.AngleActivity;
import com.angle.AngleObject;
import com.angle.AngleSurfaceView;
import com.angle.AngleUI;
import com.dorvifen.R;

import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class JustScanwords extends AngleUI implements IPressButton {
	/**
	 * Screen to return to after a scanword closes: LoadBrowser sets 1 (catalog) and UnLoadBrowser
	 * sets 0 (splash), and UnLoadScanWord and DeleteScanword branch on it.
	 */
	private int mPrevScreen;
	/**
	 * When true, the next step only shows the wait indicator and returns; the pending action runs
	 * on the step after that.
	 */
	public boolean showWait;
	ScanWordObject mField = null;
	Catalog mBrowser = null;
	Dialog mDialog = null;
	/**
	 * Only one action can be pending, so a second setAction before step runs replaces the first.
	 */
	private GameAction mSingleAction = GameAction.None;
	/**
	 * Lock shared by setAction and step, so an action queued from another thread is never
	 * overwritten halfway through being handled.
	 */
	public final Object sync = new Object();
	/**
	 * Counts down by timeStep and forces a redraw once it passes -30, then restarts at 10, so a
	 * forced redraw comes after about 40 units of accumulated time.
	 */
	private float redrawCountdown = 10;
	private SButton sWeb;
	/**
	 * Scanword ids loaded lazily from the database; their order sets the sequence GoNextScanword
	 * walks through, wrapping at the end.
	 */
	public static int[] mAvailableScans;
	/**
	 * Id of the open or chosen scanword; loadState treats 0 as no saved choice.
	 */
	public static int mCurrentScanwordId;
	SubMenu mSubMenu;
	boolean fontsLoaded = false;
	AngleSurfaceView mGLSurfaceView;
	private SplashScreen mSplash;
	
	public JustScanwords(AngleSurfaceView glSurface, AngleActivity c) {
		super(c);
		mGLSurfaceView = glSurface;
		ToolWait.init(mGLSurfaceView, c,this);
		this.doDraw = false;
		mField = new ScanWordObject(mGLSurfaceView, this.mActivity);
		mSplash = new SplashScreen(mGLSurfaceView,this.mActivity);
		mSubMenu = new SubMenu(mGLSurfaceView,this.mActivity,this);
		mDialog = new Dialog(mGLSurfaceView,this.mActivity,this);
		mBrowser = new Catalog(mGLSurfaceView,this.mActivity,this,this);
		// The splash screen runs in sensor portrait, while the field and the catalog switch to
		// user orientation when attached.
		Game.Instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		// Only the splash is attached at start; the field, catalog and sub-menu are added later by
		// step.
		addObject(mSplash);
		// Network icon: tapping it shows an info dialog with the traffic figure from DBUtil;
		// showInetIcon attaches or detaches it.
		sWeb = new SButton(glSurface,c,"", 11,0,new IPressButton() {
			@Override
			public void itemPressed(int item, ScanWordGrid objectGrid) {
				Game.Instance.showDialog(101,Game.r.getString(R.string.info),Game.r.getString(R.string.info_inet_connect)+" "+DBUtil.traffic(),null);
			}
		});
		sWeb.setBlink(true);
	}

	
	/**
	 * Marks each attached object for drawing, so a child that was hidden before is drawn again
	 * once it is re-added.
	 */
	public AngleObject addObject(AngleObject obj) {
		obj.doDraw = true;
		return super.addObject(obj);
	}

	/**
	 * The modal object gets the event first, then children from last to first, so the most
	 * recently added one is tried first; the first child that consumes the event stops the search.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		boolean res;
		if(modal!= null){
			res = ((ScreenObject)modal).onTouchEvent(event);
			if(res)
				return res;
		}
		for(int i = mChilds.length-1; i>=0;i--){
			if (this.mChilds[i] instanceof ScreenObject){
				res = ((ScreenObject)mChilds[i]).onTouchEvent(event);
				if(res)
					return res;
			}
		}
		return false;
	}
	
	/**
	 * Keys are routed by whichever screen is attached: the field takes zoom, menu, search and back
	 * keys; the splash takes back to quit or to close its about box; the catalog takes back to
	 * navigate and consumes every key. Anything left goes to the first ScreenObject child.
	 */
	public boolean dispatchKeyEvent(KeyEvent event){
		boolean res = false;
		if(mField.getParent() != null){
			// The volume checks ignore the key action, so the down and the up event each apply the
			// factor: one press zooms by 1.1 × 1.1 = 1.21.
			if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
				mField.setScaleByCursor(mField.getScale()*1.1f);
				return true;
			}
			if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
				mField.setScaleByCursor(mField.getScale()*0.9f);
				return true;
			}
			if(event.getAction() == KeyEvent.ACTION_DOWN){
				if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
					mField.hideKeyboard();
					setAction(GameAction.ToggleSubMenu);
				}else
				if(event.getKeyCode() == KeyEvent.KEYCODE_SEARCH){
					// The search key toggles the on-screen keyboard only when KEYBOARD_TYPE is 1.
					if(Settings.KEYBOARD_TYPE == 1)
						mField.toggleKeyboard();
				}
			}else if(event.getAction() == KeyEvent.ACTION_UP){
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					if(mField.keyboardVisible())
						mField.hideKeyboard();
					else{
						if(mSubMenu.getParent() != null)
							mSubMenu.hide();
						else{
							// Back with no keyboard or sub-menu open closes the scanword; the
							// unload is queued only if no other action is pending.
							showWait = true;
							if(mSingleAction == GameAction.None)
								setAction(GameAction.UnLoadScanWord);
						}
					}
					return true;
				}
			}
		} else if(mSplash.getParent() != null && mSplash.mAboutDialog.getParent() == null){
			if(event.getAction() == KeyEvent.ACTION_UP){
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					mActivity.finish();
				}
			}
		} else if(mSplash.getParent() != null && mSplash.mAboutDialog.getParent() != null){
			if(event.getAction() == KeyEvent.ACTION_UP){
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					mSplash.hideAbout();
					return true;
				}
			}						
		} else if( mBrowser.getParent() != null ){
			if(event.getAction() == KeyEvent.ACTION_UP){
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					mBrowser.back();
				}
			}
			return true;
		}
		// Only the first ScreenObject child gets the key, whether or not it consumes it.
		for(AngleObject obj : mChilds){
			if(obj instanceof ScreenObject){
				res = ((ScreenObject)obj).keyPressed(event);
				break;
			}
		}
		return res;
	}
	
	@Override
	public void itemPressed(int item, ScanWordGrid objectGrid) {
		// Negative codes are menu commands (-4 settings, -3 catalog, -2 delete, -1 erase), 0 does
		// nothing, and any other value is a scanword id.
		switch(item){
		case -4:
			final Intent settingsIntent = new Intent(  Game.Instance, 
					SettingsActivity.class);
			Game.Instance.startActivity( settingsIntent );
			break;
		case -3:
			setAction(GameAction.LoadBrowser);
			break;
		case -2:
			// Ids below 10 are built-in scanwords and cannot be deleted. Dialogs with code 100
			// pass the action to run on confirmation; code 101 dialogs pass none.
			if(mField.getScanId() < 10){
				Game.Instance.showDialog(101,Game.r.getString(R.string.warning),Game.r.getString(R.string.can_not_delete_embeded),null);
			}else{
				Game.Instance.showDialog(100,Game.r.getString(R.string.delete)+": "+mField.getScanName(),Game.r.getString(R.string.delete_warning),GameAction.DeleteScanword);
			}
			break;
		case -1:
			Game.Instance.showDialog(100,Game.r.getString(R.string.erase)+": "+mField.getScanName(),Game.r.getString(R.string.sure_erase),GameAction.EraseScanword);
			break;
		case 0:
			break;
		default:
			// With the field open, choosing a different id reloads it in place and choosing the
			// same id is ignored.
			if(mField.getParent() != null){
				if(mCurrentScanwordId!=item){
					this.showWait = true;
					mCurrentScanwordId = item;
					setAction(GameAction.ReLoadScanWord);
				}
			}
			else{
				this.showWait = true;
				SharedPreferences preferences = mActivity.getPreferences(Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();				
				// loadState reads this "recent" key to decide which scanword to open.
				editor.putInt("recent", item);
				Game.sendTrackEvent("Сканворд","Открыт: "+item,1,"Сканворд");
				Game.sendTrackEvent("Выпуск","Открыт: "+objectGrid.mFolderId,1,"Выпуск");
				editor.commit();
				setAction(GameAction.LoadScanWord);
			}
			break;
		
		}
	}

	@Override
	public void draw(GL10 gl) {
		// On the first frame, each font texture is linked to GL again and again until it has a
		// hardware id (negative means not yet linked); fontsLoaded keeps this to a single pass.
		if(!fontsLoaded){
			long time = SystemClock.uptimeMillis();
			while(Game.dialogFont9.mTexture.mHWTextureID <0){
				Game.dialogFont9.mTexture.linkToGL(gl);
			}
			while(Game.dialogFont12.mTexture.mHWTextureID <0){
				Game.dialogFont12.mTexture.linkToGL(gl);
			}
			while(Game.dialogFont16.mTexture.mHWTextureID <0){
				Game.dialogFont16.mTexture.linkToGL(gl);
			}
			while(Game.dialogFont30.mTexture.mHWTextureID <0){
				Game.dialogFont30.mTexture.linkToGL(gl);
			}
			while(Game.crossFont.mTexture.mHWTextureID <0){
				Game.crossFont.mTexture.linkToGL(gl);
			}
			while(Game.crossFontSmall.mTexture.mHWTextureID <0){
				Game.crossFontSmall.mTexture.linkToGL(gl);
			}
			while(Game.headerFontDigits.mTexture.mHWTextureID <0){
				Game.headerFontDigits.mTexture.linkToGL(gl);
			}
			while(Game.headerFont30.mTexture.mHWTextureID <0){
				Game.headerFont30.mTexture.linkToGL(gl);
			}
			Log.d(Game.TAG,"Load Fonts : "+(SystemClock.uptimeMillis()-time));
			fontsLoaded = true;
		}
		
		super.draw(gl);
		ToolWait.mInstance.draw(gl);
		// Cleared after each frame, so further redraws depend on hasDraw from the children, the
		// wait indicator or the countdown.
		doDraw = false;
	}
	
	@Override
	public void step(float timeStep) {
		synchronized (sync) {
			if(sWeb.isVisible()){
				sWeb.mBaseScale = AngleSurfaceView.rScale*0.8f;
				sWeb.x = 10*AngleSurfaceView.rScale;
				sWeb.y = 10*AngleSurfaceView.rScale;
			}
			redrawCountdown -= timeStep;
			if(redrawCountdown < -30){
				redrawCountdown = 10;
				this.doDraw = true;
			}
			// A null action is treated as None.
			if(this.mSingleAction == null) {
				mSingleAction = GameAction.None;
				super.step(timeStep);
				return;
			}
			if(showWait){
				showWait = false;
				ToolWait.show();
				super.step(timeStep);
				return;
			}
			// Each case runs once; the action is then reset to None at the end, except in branches
			// that return early.
			switch(this.mSingleAction){
				case None:
					break;
				case LoadScanWord:
					try{
						// If the database lists no scanwords, the wait indicator is hidden and the
						// load is dropped, leaving the current screen attached.
						if(mAvailableScans==null)
						{
							mAvailableScans = Game.mDB.listScanWordIDs();
							if(mAvailableScans == null)
							{
								ToolWait.hide();
								mSingleAction=GameAction.None;
								return;
							}
						}
						// loadState runs before any screen is removed, so an exception from it
						// leaves the current screen in place and only hides the wait indicator.
						loadState();
						ToolWait.hide();
						this.removeObject(mSplash);
						mSplash.release();
						mBrowser.release(true);
						this.removeObject(mBrowser);						
						this.addObject(mField);
						Game.Instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
					}catch(Exception e){
						e.printStackTrace();
						Log.e(Game.TAG, e.getMessage(),e);
						ToolWait.hide();
					}
					break;
				case UnLoadScanWord:
					// Progress is saved before cleanField clears the field.
					saveState();
					mField.cleanField();
					ToolWait.hide();
					this.removeObject(mField);
					mSubMenu.hide();
					// With no catalog visit recorded (0), control returns to the splash; after one
					// (1), it returns to the catalog.
					switch(mPrevScreen){
						case 0:
							mBrowser.release(true);
							this.removeObject(mBrowser);	
							mSplash.reinit();
							this.addObject(mSplash);
							Game.Instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
							break;
						case 1:
							this.removeObject(mSplash);
							mSplash.release();
							mBrowser.reinit();
							this.addObject(mBrowser);
					}
					this.doDraw = true;
					break;
				case ReLoadScanWord:
					// The new id is stored as "recent" so a later loadState reopens this scanword.
					SharedPreferences preferences = mActivity.getPreferences(Activity.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();				
					editor.putInt("recent", mCurrentScanwordId);
					editor.commit();
					mField.reLoadScan(Game.mDB.getScanWord(mCurrentScanwordId));
					ToolWait.hide();
					break;
				case ToggleSubMenu:
					SubMenu menu = null;
					// Whether the sub-menu is open is found by scanning the children for a SubMenu
					// instance.
					for(AngleObject child:this.mChilds){
						if(child instanceof SubMenu){
							menu = (SubMenu)child;
							break;
						}
					}
					if(menu == null){
						if(mField!=null)
							mField.hideKeyboard();
						addObject(mSubMenu);
					}else
						menu.hide();
					break;
				case ShowSubMenu:
					addObject(mSubMenu);
					break;
				case HideSubMenu:
					mSubMenu.hide();
					break;
				case EraseScanword:
					mField.erase();
					break;
				case DeleteScanword:
					mField.deleteScanword();
					mField.cleanField();
					ToolWait.hide();
					mSubMenu.hide();
					this.removeObject(mField);
					switch(mPrevScreen){
						case 0:
							mBrowser.release(true);
							this.removeObject(mBrowser);	
							mSplash.reinit();
							this.addObject(mSplash);
							Game.Instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
							break;
						case 1:
							this.removeObject(mSplash);
							mSplash.release();
							mBrowser.reinit();
							this.addObject(mBrowser);
							break;
					}
					break;
				case LoadBrowser:
					// Progress is saved only when the field was actually attached.
					if(mField.getParent() != null){
						saveState();
						mField.cleanField();
					}
					this.removeObject(mSplash);
					mSplash.release();
					this.removeObject(mField);					
					mBrowser.reinit();					
					addObject(mBrowser);
					mPrevScreen = 1;
					ToolWait.hide();
					Game.Instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
					break;
				case UnLoadBrowser:

					ToolWait.hide();
					mBrowser.release(true);
					this.removeObject(mBrowser);
					Game.Instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
					mPrevScreen = 0;
					mSplash.reinit();
					this.addObject(mSplash);
					break;
				case ReadMessage:
					if(mSplash.mViewMessage != null){
						Game.mDB.readMessage(mSplash.mViewMessage.id);
						mSplash.checkMessages();
					}
					break;
				case PublishResult:
					String sdata = null;
					try{
						// The key is built from the device id, the grid's start time and the grid
						// id; the same key is stored for a later send if the post fails.
						ScanWordGrid grid = mField.getScan();
						long time = grid.start_time;
						sdata = DBUtil.getKey(new Object[]{Game.DeviceID(), time, grid.mID});
						String response = DBUtil.postLocation(new String[]{"r","k"}, new String[]{"f",sdata});
						// Expected reply: rate,points,place,totalPlace,totalPoints. A null, empty, "-1" or
						// unreadable reply stores the key so the result can be sent later.
						if(response != null && !response.equals("-1") && response.length()>0){
							String[] data = response.split(",");
							// All five fields are parsed before updateGrid, so a non-numeric field
							// skips the update and the key is postponed instead.
							grid.rate = Float.parseFloat(data[0]);
							int points = Integer.parseInt(data[1]);
							int place = Integer.parseInt(data[2]);
							int totalPlace= Integer.parseInt(data[3]);
							int totalPoints = Integer.parseInt(data[4]);
							Game.mDB.updateGrid(grid);
							addObject(new RankDialog(mGLSurfaceView,Game.Instance,grid,points,place,(int)time,totalPoints,totalPlace));
						} else {
							Game.mDB.postPoneRateResult(sdata);
						}
					}catch(NumberFormatException e){
						e.printStackTrace();
						Game.mDB.postPoneRateResult(sdata);
					}
					break;
				case GoNextScanword:
					// Finds the open grid's position (0 if its id is not listed) and takes the
					// next id, wrapping to the first after the last. For ids [12, 15, 20] with 20
					// open, pos is 2, which equals length-1, so 12 is chosen.
					int pos = 0;
					if(mAvailableScans==null)
					{
						mAvailableScans = Game.mDB.listScanWordIDs();
					}
					if(mAvailableScans!=null){
						ScanWordGrid grid = mField.getScan();
						for(int i=0;i<mAvailableScans.length;i++){
							if(mAvailableScans[i] == grid.mID){
								pos = i;
								break;
							}
						}
						if(pos < mAvailableScans.length-1)
							mCurrentScanwordId = mAvailableScans[pos+1];
						else
							mCurrentScanwordId = mAvailableScans[0];
						ToolWait.show();
						// Returns without resetting the action, so the reload runs on the next
						// step with the wait indicator already shown.
						mSingleAction=GameAction.ReLoadScanWord;
						return;
					}
					break;
				case ShowSMSInputDone:
					if(Game.mInputData!= null && Game.mInputData.length()>0){
						String folder_key = mBrowser.mCurrentFolder.scanFolder.key;
						String folder_key_old = mBrowser.mCurrentFolder.scanFolder.icon;
						// An empty folder key falls back to the first '|'-separated part of the
						// folder's icon field.
						if((folder_key==null || folder_key.length()==0) && folder_key_old!=null && folder_key_old.length()>0 )
							folder_key = folder_key_old.split("\\|")[0];
						String data = DBUtil.encrypt(Game.DeviceID()+","+Game.mInputData+","+folder_key+","+mBrowser.mCurrentFolder.scanFolder.id);						
						// Only the exact reply "ok" marks the purchase as done.
						if(("ok").equals(DBUtil.postLocation(new String[]{"b","k"}, new String[]{"sms",data}))){
							mBrowser.smsBuyDone();
						} else {
							Game.Instance.showDialog(101,Game.r.getString(R.string.error),Game.r.getString(R.string.err_sms_wrong_key),null);
						}
					}
					break;
				case InputDone:{
					 if(Game.mInputData!= null && Game.mInputData.length()>0){
						 // A name must have at least 4 characters and match the word_regexp_all
						 // resource. A "-1" reply means the name is taken; any other reply stores
						 // it as "username" and requests statistics.
						 if(Game.mInputData.length()<4 || !Game.mInputData.matches( Game.r.getString(R.string.word_regexp_all))){
							 Game.Instance.showDialog(101,Game.r.getString(R.string.error),Game.r.getString(R.string.name_too_short),null);
						 } else {
							String data = DBUtil.encrypt(Game.DeviceID()+","+Game.mInputData);
							String response = DBUtil.postLocation(new String[]{"b","k"}, new String[]{"streg",data});
							if("-1".equals(response)){
								Game.Instance.showDialog(101,Game.r.getString(R.string.error),Game.r.getString(R.string.name_used),null);
							} else {
								Game.mDB.setParameter("username", Game.mInputData);
								mSplash.requestStatistic();
							}
						}
					}
				}
				break;
			}
			this.mSingleAction = GameAction.None;
		}
		super.step(timeStep);
	}
	@Override
    public boolean hasDraw(){
		// A redraw is needed when this object, the wait indicator or any child asks for one.
		return doDraw || ToolWait.mInstance.hasDraw() || super.hasDraw();
    }
	
	/**
	 * Fills each field key with its saved value according to the placeholder's type (Float or
	 * Integer), turning NaN into 0. It then picks the scanword: "recent", or the first listed id
	 * when that is 0, or the first listed id when the saved id has no grid. It shows an error only
	 * when there is no grid and no list.
	 */
	public void loadState(){
		long ticks = SystemClock.uptimeMillis();
		SharedPreferences settings = this.mActivity.getPreferences(Activity.MODE_PRIVATE);
		List<Object[]> autoSave = mField.loadKeys();
		for(Object[] item:autoSave){
			if (item[1] instanceof Float){
				float value = settings.getFloat((String)item[0], 0f);
				if(Float.isNaN(value))
					value = 0f;
				item[1] = value;
			}
			else if (item[1] instanceof Integer){
				item[1] = settings.getInt((String)item[0], 0);
			}
		}
		mField.load(autoSave);
		mCurrentScanwordId = settings.getInt("recent", 0);
		if(mAvailableScans==null)
		{
			mAvailableScans = Game.mDB.listScanWordIDs();
		}
		if(mCurrentScanwordId == 0 && mAvailableScans != null){
			mCurrentScanwordId=mAvailableScans[0];
		}
		ScanWordGrid grid = Game.mDB.getScanWord(mCurrentScanwordId); 
		if(grid == null && mAvailableScans == null){
			Game.Instance.showDialog(101, Game.r.getString(R.string.error), Game.r.getString(R.string.err_no_scans), null);
			Log.d(Game.TAG,"Load State : "+(SystemClock.uptimeMillis()-ticks));
			return;
		}
		if(grid==null)
		{
			mCurrentScanwordId=mAvailableScans[0];
			grid = Game.mDB.getScanWord(mCurrentScanwordId);
		}
		
		if(grid.mScanData != null && grid.mScanData.length==0){
			
		}
		mField.loadScan(grid);
		Log.d(Game.TAG,"Load State : "+(SystemClock.uptimeMillis()-ticks));
	}
	
	/**
	 * Writes back only Float and Integer values from the field, plus the current id as "recent";
	 * values of other types are skipped.
	 */
	public void saveState(){
		SharedPreferences settings = this.mActivity.getPreferences(Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		List<Object[]> autoSave = mField.save();
		if(autoSave!=null)
			for(Object[] item:autoSave){
				if (item[1] instanceof Float)
					editor.putFloat((String)item[0], (Float)item[1]);
				else if (item[1] instanceof Integer)
					editor.putInt((String)item[0], (Integer)item[1]);
			}

		editor.putInt("recent", mCurrentScanwordId);
		editor.commit();
	}
	
	public void showInetIcon(boolean b) {
		if(b)
			addObject(sWeb);
		else
			removeObject(sWeb);
	}

	/**
	 * The dialog is removed before being re-added, so it is attached once, on top, with the new
	 * data.
	 */
	public void showDialog(boolean show,String title, String msg,String onButton, String cancelButton,
			DialogInterface.OnClickListener onClickListener,DialogInterface.OnClickListener onCancelListener) {
		if(show){
			removeObject(mDialog);
			this.mDialog.setData(title,msg,onButton,cancelButton, onClickListener, onCancelListener);
			addObject(mDialog);
		}else
			removeObject(mDialog);
	}
	

	public GameAction getAction(){
		return this.mSingleAction;
	}
	
	public void setAction(GameAction action){
		synchronized(sync){
			this.mSingleAction = action;
		}
	}

	/**
	 * step handles only some of these actions; the others match no case and are simply reset to
	 * None.
	 */
	public enum GameAction {
		None(0),LoadScanWord(1),UnLoadScanWord(2),ReLoadScanWord(3),ShowSubMenu(4),ToggleSubMenu(5),HideSubMenu(6),EraseScanword(7),
		DeleteScanword(8),LoadBrowser(9),UnLoadBrowser(10),ShowDialog(11),HideDialog(12),ReadMessage(13),PublishResult(14),GoNextScanword(15),
		InputDone(16),ShowNameInput(17),ShowSMSInput(18),ShowSMSInputDone(19),WipeData(20);

		private GameAction(int a){
			id = a;
		}
		public int id=0;
	}
}
