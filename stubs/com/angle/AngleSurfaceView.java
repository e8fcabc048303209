// Stand-in for the com.angle engine (renders nothing): the view that runs the frames of the current AngleUI.
package com.angle;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * No GL thread: while resumed, a frame runs every FRAME_MS on the main looper. A frame calls the
 * current UI's step(dt) (dt in seconds), then, if hasDraw() says so, draw(gl) with a do-nothing
 * GL. The texts AngleStrings drew in that frame are logged (tag "AngleScreen", joined by " | ",
 * in drawing order) whenever they differ from the last logged ones. Touches go to the UI's
 * onTouchEvent; key events are left to the activity.
 */
public class AngleSurfaceView extends View {
	public static final String TAG = "AngleScreen";
	static final long FRAME_MS = 33;

	public static int roWidth, roHeight;
	public static float rScale = 1, roAspect = 1;
	public static boolean portrait = true;
	public static Context mContext;

	private static List<String> sFrameTexts;

	private final AngleTextureEngine mTextureEngine;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final GL10 mGL = AngleGL.create();
	private AngleUI mUI;
	private boolean mRunning;
	private long mLastFrame;
	private String mLastLogged;

	private final Runnable mFrame = new Runnable() {
		@Override
		public void run() {
			if (!mRunning)
				return;
			mHandler.postDelayed(this, FRAME_MS);
			frame();
		}
	};

	public AngleSurfaceView(Context context) {
		super(context);
		mContext = context;
		mTextureEngine = new AngleTextureEngine(context);
		setFocusable(true);
		setFocusableInTouchMode(true);
		// Until the first layout, take the display size, so constructors see sensible values.
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		setSize(dm.widthPixels, dm.heightPixels);
	}

	public AngleTextureEngine getTextureEngine() {
		return mTextureEngine;
	}

	/** Makes ui the one that gets frames and touches. */
	public void setUI(AngleUI ui) {
		mUI = ui;
		if (ui != null) {
			ui.doDraw = true;
			if (getWidth() > 0 && getHeight() > 0)
				ui.surfaceChanged();
		}
	}

	/** Keep-screen-on. */
	public void setAwake(boolean awake) {
		setKeepScreenOn(awake);
	}

	/** Starts the frames (AngleActivity.onResume). */
	public void onResume() {
		if (mRunning)
			return;
		mRunning = true;
		mLastFrame = SystemClock.uptimeMillis();
		mHandler.postDelayed(mFrame, FRAME_MS);
	}

	/** Stops the frames (AngleActivity.onPause / onDestroy). */
	public void onPause() {
		mRunning = false;
		mHandler.removeCallbacks(mFrame);
	}

	private void frame() {
		long now = SystemClock.uptimeMillis();
		float dt = Math.min(0.5f, Math.max(0f, (now - mLastFrame) / 1000f));
		mLastFrame = now;
		AngleUI ui = mUI;
		if (ui == null)
			return;
		ui.step(dt);
		if (ui != mUI || !ui.hasDraw())
			return;
		List<String> texts = new ArrayList<String>();
		sFrameTexts = texts;
		try {
			ui.draw(mGL);
		} finally {
			sFrameTexts = null;
		}
		String line = texts.isEmpty() ? "(no text)" : String.join(" | ", texts);
		if (!line.equals(mLastLogged)) {
			mLastLogged = line;
			Log.i(TAG, line);
		}
	}

	/** Called by AngleString.draw: records a text drawn in the current frame. */
	static void drawnText(String text) {
		List<String> texts = sFrameTexts;
		if (texts != null)
			texts.add(text);
	}

	private static void setSize(int w, int h) {
		if (w <= 0 || h <= 0)
			return;
		roWidth = w;
		roHeight = h;
		portrait = h >= w;
		roAspect = Math.max(w, h) / (float) Math.min(w, h);
		rScale = Math.min(w, h) / 600f;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w <= 0 || h <= 0)
			return;
		setSize(w, h);
		AngleUI ui = mUI;
		if (ui != null) {
			ui.surfaceChanged();
			ui.doDraw = true;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		AngleUI ui = mUI;
		if (ui != null)
			ui.onTouchEvent(event);
		return true;
	}

	@Override
	public boolean onCheckIsTextEditor() {
		return true;
	}

	/** The soft keyboard sends plain key events (TYPE_NULL), which reach the activity. */
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		outAttrs.inputType = InputType.TYPE_NULL;
		outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN;
		return new BaseInputConnection(this, false);
	}
}
