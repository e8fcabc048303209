/*
 * Sets up the app's shared state in onCreate, in order: version, language, an Android id, the
 * vibrator, the database, the fonts and textures, and the settings. It then installs the root UI
 * and starts the purchase wrapper. Everything is kept in static fields, so other classes reach the
 * activity, database, fonts and UI through Game. Dialog requests either go to the UI's own drawn
 * dialog under its sync lock, or are posted to the Android UI thread as system dialogs; a
 * confirmed choice is handed back with setAction. Keys reach the UI before the activity, and a
 * voice result is passed to the field only while it is open. Pausing saves state and stops the
 * field; resuming restarts it and, after the settings screen has run, reloads the settings.
 */
package com.obnevo.scanwords;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.Vibrator;
import android.provider.Settings.Secure;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;

import com.angle.AngleActivity;
import com.angle.AngleFont;
import com.angle.AngleTexture;
import com.dorvifen.R;
import com.obnevo.scanwords.JustScanwords.GameAction;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

/**
 * The activity: builds the database, fonts, textures and the root UI, and hands keys, dialogs,
 * voice input and the lifecycle on to them.
 */
public class Game extends AngleActivity {
	/**
	 * Request code that onActivityResult matches to pick out the recognizer's answer among other
	 * activity results.
	 */
	private static final int VOICE_REQUEST = 1234;
	/**
	 * Set first thing in onCreate; DeviceID and applySettings read it, so they work only after
	 * onCreate has started.
	 */
	public static Game Instance;
	public static DBUtil mDB;
	public static JustScanwords mScanUI;
	public static Resources r;
	public static String TAG = "Scanwords";
	public static int Version;
	public static String lang;
	public static final byte[] IV = new byte[16];
	/**
	 * The system's Android id, or, when that is null or empty, a random hex id kept in the
	 * activity preferences so it stays the same on every later launch.
	 */
	public static String OLD_ANDROID_ID;
	/**
	 * Every font built in onCreate is given this same string.
	 */
	public static final String All = " 0123456789АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯабвгдеёжзийклмнопрстуфхцчшщъыьэюя"
			+ "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz©«»№—%#-().,:;!?\"'*/+=<>_@";
	public static AngleFont dialogFont9, dialogFont12, dialogFont16, dialogFont30, dialogFontCustom;
	public static AngleFont crossFont, crossFontSmall, headerFontDigits, headerFont30;
	public static AngleTexture mTileTex, mHeadTextTexture, mArrowsTexture, mButtonsTexture, mCatalogTexture, mSplashTexture;
	public static Vibrator mVibrator;
	public static IAPWrapper iap;
	/**
	 * Text from the last confirmed input dialog; it is written before setAction is called, so the
	 * action finds it already in place.
	 */
	public static String mInputData;
	/**
	 * Set by SettingsActivity; onResume clears it and reloads the settings once.
	 */
	public static boolean mSettingsRun;
	/**
	 * Filled lazily by DeviceID and then reused.
	 */
	private static String deviceId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Instance = this;
		r = getResources();
		try {
			Version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (Exception e) {
			// If the package lookup fails, version 1 is used so startup goes on.
			Version = 1;
		}
		lang = Locale.getDefault().getLanguage();
		// Touch handlers post to the server themselves.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		OLD_ANDROID_ID = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
		if (OLD_ANDROID_ID == null || OLD_ANDROID_ID.length() == 0)
			OLD_ANDROID_ID = storedId("android_id", Long.toHexString(Double.doubleToLongBits(Math.random())));
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		mDB = new DBUtil(this);
		mDB.loadBinData();

		Typeface face = Typeface.createFromAsset(getAssets(), "helvetbold.ttf");
		dialogFont9 = font(9, face);
		dialogFont12 = font(12, face);
		dialogFont16 = font(16, face);
		dialogFont30 = font(30, face);
		// The one font that uses the system monospace face at size 24 instead of the asset face.
		dialogFontCustom = new AngleFont(mGLSurfaceView, 24, Typeface.MONOSPACE, All, 1, 0, 250, 255, 255, 255, false);
		crossFont = font(48, face);
		crossFontSmall = font(20, face);
		headerFontDigits = font(40, face);
		headerFont30 = font(30, face);
		mButtonsTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.buttons);
		mTileTex = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.tiles);
		mArrowsTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.big_tilecross);
		mSplashTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.splash);
		applySettings();

		mScanUI = new JustScanwords(mGLSurfaceView, this);
		mGLSurfaceView.setUI(mScanUI);
		iap = new IAPWrapper(this);
		iap.setup();
	}

	/**
	 * All the fonts share every argument except size and face.
	 */
	private AngleFont font(float size, Typeface face) {
		return new AngleFont(mGLSurfaceView, size, face, All, 1, 0, 250, 255, 255, 255, false);
	}

	/**
	 * Any exception from the settings listener is logged and dropped, so a bad setting cannot stop
	 * onCreate or onResume.
	 */
	private static void applySettings() {
		try {
			Settings.initSettingsListener(Instance);
		} catch (Exception e) {
			Log.e(TAG, "settings", e);
		}
	}

	/**
	 * Returns the value already stored under the key; only when there is none does it store fresh
	 * and return it. For example, the first call with "device_id" saves the new UUID, and later
	 * calls return that UUID and ignore their fresh argument. commit writes synchronously, so the
	 * id is on disk before it is used.
	 */
	private String storedId(String key, String fresh) {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		String id = prefs.getString(key, null);
		if (id == null) {
			id = fresh;
			prefs.edit().putString(key, id).commit();
		}
		return id;
	}

	/**
	 * synchronized so that two threads cannot each create and store a different UUID on the first
	 * call.
	 */
	public static synchronized String DeviceID() {
		if (deviceId == null)
			deviceId = Instance.storedId("device_id", UUID.randomUUID().toString());
		return deviceId;
	}

	public static boolean isRu() {
		return true;
	}

	public static void sendTrackEvent(String category, String action, int value, String label) {
		Log.i(TAG, "track: " + category + " / " + action + " / " + label);
	}

	public static void sendErrorTrackEvent(String text, Throwable e) {
		Log.e(TAG, "error: " + text, e);
	}

	/** Id 100 asks yes or no, any other id shows one button; a confirmed action is queued. */
	public void showDialog(int id, String title, String msg, final GameAction action) {
		DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A null action or GameAction.None makes the button only close the dialog.
				if (action != null && action != GameAction.None)
					mScanUI.setAction(action);
			}
		};
		// The UI's dialog is changed under mScanUI.sync, the same lock that onPause and the other
		// dialog paths take.
		synchronized (mScanUI.sync) {
			mScanUI.showDialog(true, title, msg, "Да", id == 100 ? "Нет" : null, ok, null);
		}
	}

	/** A system dialog; its only caller asks to delete every grid of the current set (108). */
	public void showOldDialog(int id, final String title, final String msg, GameAction action) {
		// AlertDialog has to be built on the Android UI thread, so the work is posted there from
		// whatever thread called.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(Game.this).setTitle(title).setMessage(msg)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The deletion runs under the UI lock because it changes the
								// catalog that the game thread draws.
								synchronized (mScanUI.sync) {
									mScanUI.mBrowser.doDeleteAllCurrent();
								}
							}
						}).setNegativeButton(android.R.string.no, null).show();
			}
		});
	}

	public void showInputDialog(final String message, final String caption, final GameAction action) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final EditText input = new EditText(Game.this);
				new AlertDialog.Builder(Game.this).setTitle(caption).setMessage(message).setView(input)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The input is stored before setAction so the action can read
								// mInputData; Cancel leaves both untouched.
								mInputData = input.getText().toString();
								mScanUI.setAction(action);
							}
						}).setNegativeButton(android.R.string.cancel, null).show();
			}
		});
	}

	public boolean isVoiceAvailable() {
		// True when at least one installed activity handles the speech recognition intent.
		return !getPackageManager().queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).isEmpty();
	}

	public void voiceRequest() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				if (isRu())
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU");
				try {
					startActivityForResult(intent, VOICE_REQUEST);
				} catch (ActivityNotFoundException e) {
					Log.e(TAG, "no recognizer", e);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == VOICE_REQUEST && resultCode == RESULT_OK && data != null) {
			ArrayList<String> res = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			// The whole result list goes to the field, and only while the field is attached to the
			// UI; otherwise the result is dropped.
			if (res != null && !res.isEmpty() && mScanUI.mField.getParent() != null)
				mScanUI.mField.voiceEnter(res);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The UI sees each key first, and a key it handles never reaches the default activity
		// handling.
		if (mScanUI != null && mScanUI.dispatchKeyEvent(event))
			return true;
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Guards against a resume before onCreate has built the UI.
		if (mScanUI == null)
			return;
		mScanUI.mField.start();
		if (mSettingsRun) {
			// Cleared before reloading, so one visit to the settings screen causes one reload.
			mSettingsRun = false;
			applySettings();
			// The catalog reads its sets only when its list is empty: so an unhidden set returns.
			synchronized (mScanUI.mBrowser.m_sync) {
				mScanUI.mBrowser.mFolders.clear();
			}
		}
	}

	@Override
	protected void onPause() {
		// Only an open field is saved and stopped; holding sync keeps the game thread from
		// changing it in between.
		if (mScanUI != null && mScanUI.mField.getParent() != null) {
			synchronized (mScanUI.sync) {
				mScanUI.saveState();
				mScanUI.mField.stop();
			}
		}
		super.onPause();
	}
}
