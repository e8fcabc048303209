/*
 * Builds a screen-wide keyboard of `KButton` children from one of two tables, chosen by whether
 * the surface is wider than tall. It places them row by row at the bottom of the surface. Each
 * table row holds column, row, id, width percent and button type. The `id` doubles as the label
 * character when above 20, and ids 0 to 4 are icon or function keys. Positions and per-key scale
 * are recomputed in `draw` from `keyWidth`, which `calcSize` sets. Key presses come back through
 * `itemPressed` and go to the field's `keyEnter`.
 */
package com.obnevo.scanwords;

import android.content.Context;
import android.view.MotionEvent;

import com.angle.AngleSurfaceView;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class Keyboard extends ScreenObject implements IPressButton {
	public int keysVert[][] = new int[][]{
		{0,0,			    1049,100,0},
		{1,0,		        1062,100,0},
		{2,0,		        1059,100,0},
		{3,0,		        1050,100,0},
		{4,0,		        1045,100,0},
		{5,0,		        1053,100,0},
		{6,0,		        1043,100,0},
		{7,0,		        1064,100,0},
		{8,0,		        1065,100,0},
		{9,0,		        1047,100,0},
		{0,1,		        1060,100,0},
		{1,1,		        1067,100,0},
		{2,1,		        1042,100,0},
		{3,1,		        1040,100,0},
		{4,1,		        1055,100,0},
		{5,1,		        1056,100,0},
		{6,1,		        1054,100,0},
		{7,1,		        1051,100,0},
		{8,1,		        1044,100,0},
		{9,1,		        1046,100,0},
		{0,2,		        1071,100,0},
		{1,2,		        1063,100,0}, 
		{2,2,		        1057,100,0},
		{3,2,		        1052,100,0},
		{4,2,		        1048,100,0},
		{5,2,		        1058,100,0},
		{6,2,		        1068,100,0},
		{7,2,		        1041,100,0},
		{8,2,		        1070,100,0},
		{9,2,		           63,100,1},
		{0,3,		            4,100,1},
		{1,3,		            3,100,1},
		{2,3,		            2,200,1},
		{4,3,		            0,100,1},
		{5,3,		        1069,100,0},
		{6,3,		        1061,100,0},
		{7,3,		        1066,100,0},
		{8,3,		            1,200,1},
	};
	public int keys[][] = new int[][]{
		{0,0,			    1049,100,0},
		{1,0,		        1062,100,0},
		{2,0,		        1059,100,0},
		{3,0,		        1050,100,0},
		{4,0,		        1045,100,0},
		{5,0,		        1053,100,0},
		{6,0,		        1043,100,0},
		{7,0,		        1064,100,0},
		{8,0,		        1065,100,0},
		{9,0,		        1047,100,0},
		{10,0,		        1061,100,0}, 
		{11,0,		        1066,100,0},
		{12,0,		           0,100,1},
		{0,1,		        1060,100,0},
		{1,1,		        1067,100,0},
		{2,1,		        1042,100,0},
		{3,1,		        1040,100,0},
		{4,1,		        1055,100,0},
		{5,1,		        1056,100,0},
		{6,1,		        1054,100,0},
		{7,1,		        1051,100,0},
		{8,1,		        1044,100,0},
		{9,1,		        1046,100,0},
		{10,1,		        1069,100,0},
		{11,1,		           1,150,1},
		{0,2,		            4,100,1},
		{1,2,		            3,100,1},
		{2,2,		        1071,100,0},
		{3,2,		        1063,100,0}, 
		{4,2,		        1057,100,0},
		{5,2,		        1052,100,0},
		{6,2,		        1048,100,0},
		{7,2,		        1058,100,0},
		{8,2,		        1068,100,0},
		{9,2,		        1041,100,0},
		{10,2,		        1070,100,0},
		{11,2,		            2,200,1},
	};

    Context mContext;
	ArrayList<KButton> mKeys = new ArrayList<KButton>();
	float keyWidth = 81;
	int bg[] = { 35, 200, 1, 1 };
	AngleSurfaceView mGLSurfaceView;

	public Keyboard(AngleSurfaceView glSurfaceView, Context context) {
	 	mGLSurfaceView = glSurfaceView;
		mContext = context;
		relayoutKeys();
	}
	
	private void calcSize() {
		// One key cell is a tenth of the width in portrait and a thirteenth in landscape. With
		// `roWidth` 480 in portrait, `keyWidth` is 48 and the height of four rows is 192, anchored
		// to the bottom edge.
		keyWidth = AngleSurfaceView.roWidth / (AngleSurfaceView.portrait ? 10.0f : 13.0f);
		width = AngleSurfaceView.roWidth;
		height = keyWidth * (AngleSurfaceView.portrait ? 4 : 3);
		x = 0;
		y = AngleSurfaceView.roHeight - height;

	}

	private void relayoutKeys() {
		// Old children are removed first so that a relayout does not leave duplicate keys
		// attached.
		for (KButton kb : mKeys) {
			removeObject(kb);
		}
		mKeys.clear();
		int localKeys[][];
		if (AngleSurfaceView.roWidth > AngleSurfaceView.roHeight) {
			localKeys = keys;
		} else {
			localKeys = keysVert;
		}
		for (int i = 0; i < localKeys.length; i++) {
			int key[] = localKeys[i];
			int icon[] = null;
			// Only ids 0, 1, 3 and 4 get icons; the zoom setting picks the icon variant when the
			// keys are built.
			switch (key[2]) {
			case 0:
				icon = new int[]{80, 492, 40, -40};
				break;
			case 1:
				icon = new int[]{120, 492, 40, -40};
				break;
			case 3:
				icon = Settings.ON_KEYBOARD_ZOOM ? new int[]{205, 492, 40, -40} : new int[]{40, 492, 40, -40};
				break;
			case 4:
				icon = Settings.ON_KEYBOARD_ZOOM ? new int[]{165, 492, 40, -40} : new int[]{0, 492, 40, -40};
				break;
			}

			// Ids above 20 are cast to a char to become the key label; smaller ids get no text.
			KButton btn = new KButton(key[2] > 20 ? new String(
					new char[] { (char) key[2] }) : null, key[4], key[2], this, key[0], key[1], key[3], icon);
			// Key 0 is disabled when voice input is unavailable.
			if (key[2] == 0 && !Game.Instance.isVoiceAvailable())
				btn.isEnabled = false;
			mKeys.add(btn);
			addObject(btn);
		}
	}

	@Override
	public void surfaceChanged() {
		// Rebuilds keys for the table matching the new orientation before sizes are recalculated.
		relayoutKeys();
		calcSize();
		super.surfaceChanged();
	}

	@Override
	public void added() {
		calcSize();
		doDraw = true;
		super.added();
	}

	@Override
	public void draw(GL10 gl) {
		if (!isVisible())
			return;

		G.bindTexture(Game.mButtonsTexture, gl, GL10.GL_NEAREST);

		gl.glColor4f(0.2f, 0.2f, 0.2f, 1);

		G.draw(gl, bg, x, y, width, height);

		int lastRow = 0;
		float lastX = 0;
		for (KButton btn : mKeys) {
			// Each row restarts at the left edge, and keys advance by their width percent of
			// `keyWidth`, so a 200 percent key with `keyWidth` 48 moves the next key right by 96.
			if (lastRow != btn.mRow)
				lastX = 0;
			float cx = x + lastX;
			float cy = y + btn.mRow * (keyWidth) + 2;
			lastX += (btn.mWidthPercent/100.0f) * keyWidth;
			// Scales each key so its texture width fills one cell, for example 48 / 81.
			btn.mBaseScale = (keyWidth / btn.width);
			// Stops at the first key outside column 0 whose stored position already matches the
			// computed one, leaving later keys where they are.
			if (btn.mColumn == 0 || btn.x != cx || btn.y != cy) {
				btn.x = cx;
				btn.y = cy;
				if (!AngleSurfaceView.portrait && btn.mRow == 1) {
					// In landscape the middle row is shifted right by a third of the unscaled
					// button width, 27 for width 81.
					btn.x += btn.width / 3.0f;
				}
			} else
				break;
			lastRow = btn.mRow;
		}
		doDraw = false;
		super.draw(gl);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Children handle the event, but the keyboard always reports it as consumed, whatever the
		// keys return.
		super.onTouchEvent(event);
        return true;
	}

	@Override
	public void itemPressed(int id, ScanWordGrid obj) {
		// Forwards the key id to the grid input; `obj` is not used.
		Game.mScanUI.mField.keyEnter(id);
	}

	@Override
	public void step(float deltaTime) {
		super.step(deltaTime);
	}
}
