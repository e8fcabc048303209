package com.obnevo.scanwords;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.angle.AngleObject;

import org.robolectric.RuntimeEnvironment;

import gameserver.GameServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The host's part in tests and the start: builds Game, delivers input, lets time pass. */
class Host {
	final ActivityController<Game> controller;
	final Game game;

	static GameServer server;

	/** Online, the game talks to the server stand-in on this machine; offline, it has no network. */
	Host(boolean online) {
		try {
			if (server == null)
				server = GameServer.start();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		DBUtil.mDownloadURL = server.url();
		// A fresh install in a fresh process: this test's own storage, no list cached by an earlier one.
		DBUtil.mRootPath = Environment.getExternalStorageDirectory().toString();
		JustScanwords.mAvailableScans = null;
		// Nor an earlier game's catalog threads, device id or time of the last sync.
		if (Game.mScanUI != null)
			Game.mScanUI.mBrowser.onDie();
		ReflectionHelpers.setStaticField(Game.class, "deviceId", null);
		ReflectionHelpers.setStaticField(Catalog.class, "lastUpdate", 0L);
		if (!online) {
			Context app = RuntimeEnvironment.getApplication();
			shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		}
		controller = Robolectric.buildActivity(Game.class).setup();
		game = controller.get();
		waitFor(1);
	}

	/** Stores a setting as the settings screen does: true/false for check boxes, text for lists. */
	static void setting(String name, String value) {
		Context app = RuntimeEnvironment.getApplication();
		SharedPreferences.Editor prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit();
		if (value.equals("true") || value.equals("false"))
			prefs.putBoolean(name, Boolean.parseBoolean(value));
		else
			prefs.putString(name, value);
		prefs.commit();
	}

	/**
	 * Lets the given seconds pass: the frames run, and the threads the game started work, in step
	 * with the real clock that the game's own timing reads.
	 */
	void waitFor(double seconds) {
		for (int i = 0; i < seconds * 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Lets the game run until the condition holds, at most the given seconds of real time; whether it holds. */
	boolean until(double seconds, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			waitFor(0.1);
		return condition.getAsBoolean();
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		game.mGLSurfaceView.dispatchTouchEvent(event);
		event.recycle();
	}

	void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		waitFor(0.2);
		touch(MotionEvent.ACTION_UP, x, y);
		waitFor(0.5);
	}

	void tap(ScreenObject button) {
		tap(button.x + button.getWidth() / 2, button.y + button.getHeight() / 2);
	}

	void tapCell(int col, int row) {
		float[] at = cell(col, row);
		tap(at[0], at[1]);
	}

	/** Taps a letter on the on-screen keyboard. */
	void tapKey(char letter) {
		for (AngleObject child : Game.mScanUI.mField.mChilds)
			if (child instanceof Keyboard)
				for (KButton key : ((Keyboard) child).mKeys)
					if (key.id == letter) {
						tap(key);
						return;
					}
		throw new AssertionError("no key " + letter);
	}

	void longPress(float x, float y, double seconds) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		waitFor(seconds);
		touch(MotionEvent.ACTION_UP, x, y);
		waitFor(0.5);
	}

	/**
	 * A drag in ten moves a tenth of a second apart. The finger then rests at the end: two more
	 * moves there at once (the field averages the last five), held half a second before it lifts,
	 * so the field neither flings nor, after turning a puzzle, turns the next one too.
	 */
	void drag(float x1, float y1, float x2, float y2) {
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		for (int i = 1; i <= 10; i++) {
			waitFor(0.1);
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
		}
		touch(MotionEvent.ACTION_MOVE, x2, y2);
		touch(MotionEvent.ACTION_MOVE, x2, y2);
		waitFor(0.5);
		touch(MotionEvent.ACTION_UP, x2, y2);
		waitFor(1);
	}

	void key(int keyCode) {
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		waitFor(0.5);
	}

	/** The texts drawn in the last frame that changed them ("" before the first). */
	static String screen() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AngleScreen");
		return logs.isEmpty() ? "" : logs.get(logs.size() - 1).msg;
	}

	/** The puzzle open in the field. */
	static BaseScanword scan() {
		return ReflectionHelpers.getField(Game.mScanUI.mField, "mScan");
	}

	/** The child button that reports the given id to its parent (a dialog's OK is 0), or null. */
	static SButton button(AngleObject parent, int id) {
		for (AngleObject o : parent.mChilds)
			if (o instanceof SButton && ((SButton) o).id == id)
				return (SButton) o;
		return null;
	}

	/** The screen position of a cell's centre (cells are 64 scan units after a 32-unit border). */
	static float[] cell(int col, int row) {
		ScanWordObject field = Game.mScanUI.mField;
		return new float[] { field.getScreenX() + field.getScale() * 64 * (col + 1), field.getScreenY() + field.getScale() * 64 * (row + 1) };
	}
}
