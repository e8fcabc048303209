/*
 * Runs the game's opening menu: it draws a splash background with a light band that sweeps down
 * the screen, lays out and scales its buttons every frame, and turns each button press into a game
 * action, activity or dialog. A background thread started from added polls the server every ten
 * minutes for messages, the player's rank and some one-off device records, then refreshes the
 * message button. That thread and the render side share btnRate's visibility, aRankPlace and the
 * message button. step sets interrupted once mDie is seen, and the thread leaves its loop at its
 * next check. release and reinit drop and reload the splash texture, and draw renders nothing
 * while it is absent.
 */
package com.obnevo.scanwords;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.MotionEvent;

import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.obnevo.scanwords.JustScanwords.GameAction;
import com.dorvifen.R;

import javax.microedition.khronos.opengles.GL10;

public class SplashScreen  extends ScreenObject implements IPressButton, Runnable {
	/**
	 * Crop rectangle in the buttons texture for the flash band; the negative fourth value is a
	 * height, so draw uses -bFlash[3] to stretch a 100-pixel-tall band across the full width.
	 */
	int bFlash[] = {704, 304, 1, -100};
	float flashAlpha = 0;
	private int mMargin = 20;
	private Context mContext;
	private AngleSurfaceView mGLSurfaceView;
	/**
	 * Top edge of the flash band in screen units; it starts above the screen and moves down 2
	 * units per step.
	 */
	private float flashY = -100;
	public Message mViewMessage = null;
	Thread mMessageThread = null;
	AngleString    aRankPlace;
	/**
	 * Written by step and read by the polling thread's loop test.
	 */
	private boolean interrupted; 
	
	public SplashScreen(AngleSurfaceView glSurfaceView, Context context){
		mGLSurfaceView = glSurfaceView;
		this.mContext = context;
		btnExit = new SButton(mGLSurfaceView,mContext,"",2,2,this);
        btnSettings = new SButton(mGLSurfaceView,mContext,"",3,1,this);
        btnMessage = new SButton(mGLSurfaceView,mContext,"",7,5,this);
        btnRate = new SButton(mGLSurfaceView,mContext,"",17,6,this);
        btnStore = new SButton(mGLSurfaceView,mContext,"",16,7,this);
		btnContinue = new SButton(mGLSurfaceView,mContext,"",4,0,this);
		btnBrowse = new SButton(mGLSurfaceView,mContext,"",5,3,this);
		btnAbout = new SButton(mGLSurfaceView,mContext,"",6,4,this);
        btnContinue.drawLight = true;
        btnBrowse.drawLight = true;
        btnAbout.drawLight = true;
        mAboutDialog = new About(mGLSurfaceView,context,this);
		addObject(btnContinue);
		addObject(btnBrowse);
		addObject(btnAbout);
		addObject(btnExit);
		addObject(btnSettings);
		addObject(btnStore);
        addObject(btnRate);
	}
	
	SButton btnExit;
    SButton btnSettings;
    SButton btnMessage;
    SButton btnRate;
    SButton btnStore;
	SButton btnBrowse;
	SButton btnContinue;
	SButton btnAbout;
	About mAboutDialog;
	@Override
	public void added() {
        // Starts at most one poll thread, so adding the screen again while a thread is still alive
        // does not start a second one.
        if (mMessageThread == null || !mMessageThread.isAlive()) {
            mMessageThread = new Thread(this);
            mMessageThread.start();
        }
		// A null ID list means there is no saved scanword to resume, so Continue is hidden.
		if (Game.mDB.listScanWordIDs() == null){
			this.btnContinue.setVisible(false);
		}else{
			this.btnContinue.setVisible(true);
		}
	}
    final static int SMSViewDialog = 101;

    /**
     * Called from the poll thread at the end of each pass, and adds the blinking message button
     * only while unread messages exist.
     */
    public void checkMessages(){
		if (Game.mDB.getUnreadMessages().size() > 0){
			addObject(btnMessage);
            btnMessage.setBlink(true);
		}else{
			removeObject(btnMessage);
		}
	}

	@Override
	public void draw(GL10 gl) {
		// Without the splash texture nothing is drawn, not even the buttons, because super.draw
		// sits inside this branch.
		if (Game.mSplashTexture != null){
			G.bindTexture(Game.mSplashTexture,gl,GL10.GL_LINEAR);
			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			G.draw(gl,           
					  new int[] { 0, 1024, 600, -1024 }, // Crop Rect (in Pixel)    
					  0, 
					  0, 
					  AngleSurfaceView.roWidth, 
					  AngleSurfaceView.roHeight);
			
			G.bindTexture(Game.mButtonsTexture, gl, GL10.GL_LINEAR);
			
			gl.glColor4f(1.0f,1.0f,1.0f,flashAlpha);
			// Premultiplied-style blending for the flash band; the next glBlendFunc restores
			// normal alpha blending so the rank text and buttons drawn after it are not affected.
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
			G.draw(gl,           
					  bFlash, // Crop Rect (in Pixel)    
					  0, 
					  flashY, 
					  AngleSurfaceView.roWidth, 
					  -bFlash[3]);
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            if (aRankPlace != null){
                aRankPlace.mPosition.mX = AngleSurfaceView.roWidth/2;
                // Places the rank text just below the Rate button, and this is recomputed every
                // frame so it follows screen size changes.
                aRankPlace.mPosition.mY = AngleSurfaceView.roHeight * .23f + btnRate.getHeight() + aRankPlace.getHeight()*1.1f;
                float dist = Math.abs(flashY - aRankPlace.mPosition.mY);
                if (dist < 100){
                    // Fades the text in as the flash passes: a flash 40 units away gives alpha
                    // (100 - 40) / 100 = 0.6, and 100 or more gives 0.
                    aRankPlace.mAlpha = (100 - dist)/100;
                }else{
                    aRankPlace.mAlpha = 0;
                }
                aRankPlace.draw(gl);
            }

			super.draw(gl);
		}
	}


	public void release() {
		mGLSurfaceView.getTextureEngine().deleteTexture(Game.mSplashTexture);
		Game.mSplashTexture = null;
	}
	
	public void reinit() {
		if (Game.mSplashTexture == null){
			Game.mSplashTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.splash);
		}
	}


    public void requestStatistic() {
        String username = Game.mDB.getParameter("username");
        // A missing name or one of three characters or fewer opens the name input dialog, and its
        // InputDone action comes back here later.
        if (username == null || username.length() <= 3){
            Game.Instance.showInputDialog(
                    Game.r.getString(R.string.rating_name_message),
                    Game.r.getString(R.string.rating_name_caption),
                    GameAction.InputDone);
        }else{
            String tmp = Game.DeviceID();
            tmp = tmp + "," + username;
            tmp = DBUtil.encrypt(tmp);
            String res = DBUtil.postLocation(
                    new String[] {"b","k"},
                    new String[] {"stt",tmp});
            // Replies shorter than 50 characters are treated as no statistic and ignored.
            if (res != null && res.length() >= 50){
                String userName = null;
                String statistic = res;
                // An optional '^' suffix carries a user name: "rows^Name" gives statistic "rows"
                // and userName "Name". Any other count of parts keeps only the first part, and the
                // name stays null.
                String [] tmpArr = res.split("\\^");
                if (tmpArr.length == 2) {
                    statistic = tmpArr[0];
                    userName = tmpArr[1];
                }else{
                    statistic = tmpArr[0];
                }
                String []  arr = statistic.split("\\|");
                // Rate is hidden while the statistic dialog is shown, and the poll thread sets it
                // visible again on its next online pass.
                btnRate.setVisible(false);
                addObject(new StatDialog(mGLSurfaceView, mContext, userName, arr));

            }
        }
    }
    @Override
	public void itemPressed(int index, ScanWordGrid grid) {
		switch(index){
		case 0: //Продолжить Игру
				// Only starts a load when no other action is pending, so repeated taps do not
				// queue overlapping loads.
				if (Game.mScanUI.getAction() == GameAction.None){
					Game.mScanUI.showWait = true;
					Game.mScanUI.setAction(GameAction.LoadScanWord);
				}
			break;
		case 1: //Настройки
			// Flag set before the settings activity opens, for code elsewhere that checks it.
			Game.mSettingsRun = true;
			Intent settingsActivity = new Intent(mContext, SettingsActivity.class); 
			mContext.startActivity(settingsActivity);

			break;
		case 2: //Выход
			 Game.Instance.finish();   
			break;
		case 3: //Выбор сканворда
			Game.mScanUI.showWait = true;
			Game.mScanUI.mBrowser.toggleView(false);
			Game.mScanUI.setAction(GameAction.LoadBrowser);
			break;
		case 4: //About
            Game.sendTrackEvent("Кнопки", "Об Авторах", 1, "Главный Экран");
			showAbout();
			break;
		case 5: //Message
            // Keeps the message in the public field so the ReadMessage action can refer to it
            // after the dialog closes.
            mViewMessage = Game.mDB.getOldestMessage();
            if (mViewMessage != null){
                Game.sendTrackEvent("Кнопки", "Сообщение", 1, "Главный Экран");
                        Game.Instance.showDialog(
                                SMSViewDialog,
                                Game.r.getString(R.string.message),
                                mViewMessage.text,
                                GameAction.ReadMessage);
            }
            break;
		case 6: //Рейтинг
            Game.sendTrackEvent("Кнопки", "Рейтинг", 1, "Главный Экран");
            requestStatistic();
			break;
		case 7: //Buy Full version
            Game.sendTrackEvent("Кнопки", "Купить", 1, "Главный Экран");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.dorvifen"));
            Game.Instance.startActivity(intent);

            break;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
	
	@Override
	public void step(float dt) {
		// Signals the poll thread to stop; it finishes its current pass or sleep first.
		if (mDie){
			interrupted = true;
		}
            //Настрйки
            btnSettings.mBaseScale = AngleSurfaceView.rScale;
            btnSettings.x = mMargin;
            btnSettings.y = AngleSurfaceView.roHeight - mMargin - btnSettings.getHeight();
            //Выход
            btnExit.mBaseScale = AngleSurfaceView.rScale;
            btnExit.x = AngleSurfaceView.roWidth - mMargin - btnExit.getWidth();
            btnExit.y = AngleSurfaceView.roHeight - mMargin - btnExit.getHeight();
            //Магазин
            btnStore.mBaseScale = AngleSurfaceView.rScale;
            // Store sits one margin to the right of Settings, at the same bottom row as Settings
            // and Exit.
            btnStore.x = mMargin * 2 + btnSettings.getWidth();
            btnStore.y = AngleSurfaceView.roHeight - mMargin - btnStore.getHeight();
            //Сообщение
            btnMessage.mBaseScale = AngleSurfaceView.rScale;
            btnMessage.x = AngleSurfaceView.roWidth / 2 - btnMessage.getWidth() / 2;
            // Message is centred and raised by a quarter of its height above the bottom row.
            btnMessage.y = AngleSurfaceView.roHeight - mMargin - btnMessage.getHeight() - btnMessage.getHeight() / 4;
            //Рейтинг
            btnRate.mBaseScale = AngleSurfaceView.rScale;
            btnRate.x = AngleSurfaceView.roWidth / 2 - btnRate.getWidth() / 2;
            btnRate.y = AngleSurfaceView.roHeight * .23f;
            //Продолжить
            btnContinue.mBaseScale = AngleSurfaceView.rScale;
            btnContinue.x = AngleSurfaceView.roWidth / 2 - btnContinue.getWidth() / 2;
            // Continue, Browse and About stand 90 scaled units apart, at 450, 540 and 630.
            btnContinue.y = AngleSurfaceView.rScale * 450f;
            //Выбор сканворда
            btnBrowse.mBaseScale = AngleSurfaceView.rScale;
            btnBrowse.x = AngleSurfaceView.roWidth / 2 - btnBrowse.getWidth() / 2;
            btnBrowse.y = AngleSurfaceView.rScale * 540f;
            //about
            btnAbout.setVisible(AngleSurfaceView.roAspect > 1.34f);
            btnAbout.mBaseScale = AngleSurfaceView.rScale;
            btnAbout.x = AngleSurfaceView.roWidth / 2 - btnAbout.getWidth() / 2;
            btnAbout.y = AngleSurfaceView.rScale * 630f;
            float dist = Math.abs(flashY - (btnRate.y + btnRate.getHeight()/2));
            if (dist < 100){
                // Rate grows slightly as the flash nears its centre: at 40 units away its scale is
                // 1 + 60 / 1000 = 1.06. Past 100 units the scale is left at its last value.
                btnRate.scale = 1 + (100 - dist)/1000;
            }
			
			flashY += 2;
			if (flashY > AngleSurfaceView.roHeight){
				// Restarts the band between 4900 units above the top and 100 units below it, so
				// the pause before the next sweep is random.
				flashY = (float) (100 - (Math.random() * 5000));
				flashAlpha = 0;
			}
			if (flashY  < AngleSurfaceView.roHeight/2){
				// At 0.001 per step the band needs about 1000 steps to reach full brightness while
				// in the upper half, and it fades at the same rate in the lower half.
				flashAlpha += 0.001;
				if (flashAlpha > 1)flashAlpha = 1;
			}else if (flashY > AngleSurfaceView.roHeight / 2){
				flashAlpha -= 0.001;
				if (flashAlpha < 0)flashAlpha = 0;
			}
		
		super.step(dt);
	}

	@Override
	public void run() {
		// Runs every 10 minutes until step sees mDie. An exception skips the rest of that pass, and
		// the next one comes after the same wait.
		while(!interrupted){
			try {
				// Server work runs only while online and while the screen is attached to a parent.
				// Otherwise Rate is hidden.
				if (Game.mDB.isOnline() && this.getParent() != null){
					SharedPreferences preferences = Game.Instance.getPreferences(Context.MODE_PRIVATE);
					int numbers = preferences.getInt("numbers",0);
			        String tmp = Game.mDB.getLastMessageID() + "," + Game.DeviceID();
			        String res = DBUtil.postLocation(
			    				new String[] {"b","k","c"}, 
			    				new String[] {"mms",DBUtil.encrypt(tmp),numbers+""});
					
			        SharedPreferences.Editor editor = preferences.edit();
			        // The stored counter is sent and then reset to 0, whatever the reply was.
			        editor.putInt("numbers", 0);
					editor.commit();
				
			        if (res != null && res.length() > 0) {
						// Reply format is records split by '|', each split by '^' into id, text
						// and type. Type "m" is stored as a message, and any other type is shown
						// at once.
						String[] arr_msgs = res.split("\\|");
						for(String msg : arr_msgs){
		                	final String[] msgTemp = msg.split("\\^");
		                	if ("m".equalsIgnoreCase(msgTemp[2])){
		    	        		Game.mDB.insertMessage(
		    	        				Integer.parseInt(msgTemp[0]),
		    	        				msgTemp[1], 0, 0,"");
		                	}else{
		                		final String smessage = msgTemp[1];
    	                		// The dialog is opened on the UI thread because Android views
    	                		// cannot be touched from this worker thread.
    	                		Game.Instance.runOnUiThread(new Runnable() {
    	                			 @Override
    	                			 public void run() {
	    	                			Game.Instance.showDialog(
	    	                					SMSViewDialog,
	    	            						Game.r.getString(R.string.message),
	    	            						smessage,
	    	            						GameAction.ReadMessage);
	    	                			}

    	        	                });
		                	}
		                }
		    		}
			        tmp = Game.mDB.getParameter("guidc");
	    			// The id update is posted on each pass until the server answers "ok", after
	    			// which guidc is "1" and the step is skipped.
	    			if (tmp == null || tmp.length() == 0 || tmp.equals("0")){
	    				tmp = Game.OLD_ANDROID_ID + "," + Game.DeviceID();
	    				res = DBUtil.postLocation(
		    				new String[] {"b","k"}, 
		    				new String[] {"updids",DBUtil.encrypt(tmp)});
	    				if ("ok".equals(res)){
	    					Game.mDB.setParameter("guidc","1");
	    				}
	    			}
                    btnRate.setVisible(true);
					tmp = DBUtil.encrypt(Game.DeviceID());
					res = DBUtil.postLocation(
							new String[] {"r","k"},
							new String[] {"p",tmp});
                    // The rank text is built only once, so later rank replies leave the first text
                    // in place. An empty reply or "0" creates none.
                    if (res != null && res.length() > 0 && !"0".equals(res) && aRankPlace == null){
                        aRankPlace = new AngleString(Game.dialogFont30,String.format(Game.r.getString(R.string.at_place),res),0,0,1);
                        aRankPlace.color(0f,0f,0.4f,1f);
                    }
				}else{
                    btnRate.setVisible(false);
                }
				String res = Game.mDB.getParameter("pp");
				res = DBUtil.decrypt(res,DBUtil.androidKey());
				// A stored value that does not decrypt is replaced by an encrypted "no". If that
				// insert throws, the old row is deleted and the insert is tried again.
				if (res == null){
					try{
						Game.mDB.insertParameter("pp", DBUtil.encrypt("no",DBUtil.androidKey()));
					}catch(Exception e ){
						Game.mDB.deleteParameter("pp");
						Game.mDB.insertParameter("pp", DBUtil.encrypt("no",DBUtil.androidKey()));
					}
				}
				checkMessages();
				// The sleep comes last, so the first pass runs as soon as the thread starts.
				Game.mDB.sendPostPoneRateResult();
				Thread.sleep(1000 * 60 * 10);
			} catch (Exception e) {
				e.printStackTrace();
				try {
					// An interrupt during this wait is ignored, and the loop goes on checking the
					// interrupted flag.
					Thread.sleep(1000 * 60 * 10);
				} catch (InterruptedException e2) {
				}
			}		
		}
	}

	public void showAbout() {
		// Replaces the menu buttons with the About dialog. Rate and Message are not removed, so
		// they stay on screen.
		addObject(mAboutDialog);
		removeObject(btnContinue);
		removeObject(btnBrowse);
		removeObject(btnAbout);
		removeObject(btnExit);
		removeObject(btnSettings);
		removeObject(btnStore);
	}

	public void hideAbout() {
		// Re-adds exactly the buttons that showAbout removed, so the two calls must stay paired.
		removeObject(mAboutDialog);
		addObject(btnContinue);
		addObject(btnBrowse);
		addObject(btnAbout);
		addObject(btnExit);
		addObject(btnSettings);
		addObject(btnStore);
	}
}
