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

import org.robolectric.RuntimeEnvironment;

import gameserver.GameServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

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

	/** Lets the frames run, and the threads the game started work, for the given seconds. */
	void waitFor(double seconds) {
		for (int i = 0; i < seconds * 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return;
			}
		}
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

	void longPress(float x, float y, double seconds) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		waitFor(seconds);
		touch(MotionEvent.ACTION_UP, x, y);
		waitFor(0.5);
	}

	void drag(float x1, float y1, float x2, float y2) {
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		for (int i = 1; i <= 10; i++) {
			waitFor(0.1);
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
		}
		touch(MotionEvent.ACTION_UP, x2, y2);
		waitFor(0.5);
	}

	void key(int keyCode) {
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		waitFor(0.5);
	}
}
