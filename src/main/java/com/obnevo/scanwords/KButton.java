/*
 * An on-screen key drawn from a region of the shared buttons texture, with an optional
 * one-character label and an optional icon. Pressing it shrinks the sprite, and releasing it grows
 * the sprite back. `onTouchEvent` sets `scaleStep`, and `step` and `doStepCalc` apply that step
 * each frame within the 0.9 to 1.0 range. A press that starts inside the key is tracked until
 * release, and the listener receives the key's `id` only if the finger is still inside when it
 * lifts. Keys wider than 100 percent are drawn as a left half, a stretched one-texel middle column
 * and a right half.
 */
package com.obnevo.scanwords;

import android.view.MotionEvent;

import com.angle.AngleString;
import com.angle.AngleSurfaceView;

import javax.microedition.khronos.opengles.GL10;

public class KButton extends ScreenObject {
	/**
	 * Set by the owner so that the unscaled texture width fills one layout cell.
	 */
	float mBaseScale = 1.0f;
	float scale = 0.8f;
	float scaleStep = 0.2f;
	boolean isEnabled = true;
	public int mColumn = 0;
	public int mRow = 0;
	public int mWidthPercent = 1;

	/**
	 * True between an accepted ACTION_DOWN and the following ACTION_UP, so move and up events are
	 * only handled for a press that began on this key.
	 */
	boolean hookEvent = false;
	IPressButton pressListener;
	int id;
	AngleString aText;
	public boolean drawLight;
	int btn[];
	int left[];
	int mid[];
	int right[];
	int [] icon;

	public KButton(String text, int type, int id, IPressButton pressListener, int column, int row, int widthPercent, int icon[]) {
		this.pressListener = pressListener;
		this.id = id;	
		this.icon = icon;
		switch (type) {		
		case 0:
			btn = new int[] {163, 250, 81, -81 };
			break;
		case 1:
			btn = new int[] {244, 250, 81, -81 };
			break;
		}	
		this.mColumn = column;
		this.mRow = row;
		this.mWidthPercent = widthPercent;
		// Size comes from the texture region; the negative height in the region is flipped to
		// positive.
		width = Math.abs(btn[2]);
		height = Math.abs(btn[3]);
		if (text != null) {
			aText = new AngleString(Game.headerFont30, text, 0, 0, 0);
			aText.color(1, 1, 1, 1);
			aText.mScale = AngleSurfaceView.rScale * 0.5f;			
		}
	}

	@Override
	public void surfaceChanged() {
		if (aText != null)
			aText.mScale = AngleSurfaceView.rScale;
	}

	public void added() {
		// Starts fully grown with no animation pending, overriding the initial 0.8 scale and 0.2
		// step.
		scale = 1;
		scaleStep = 0;
		super.added();
	}

	public void doStepCalc() {
		if (scaleStep != 0) {
			scale += scaleStep;
			// Clamps to 0.9 to 1.0 and stops the animation at either end. For example, a step of
			// -0.1 starting from 1.0 reaches about 0.9, and the next call clamps the value and
			// zeroes the step.
			if (scale < 0.9) {
				scaleStep = 0;
				scale = 0.9f;
			}
			if (scale > 1.0f) {
				scaleStep = 0;
				scale = 1.0f;
			}
			doDraw = true;
		}
	}

	@Override
	public float getHeight() {
		return (height * mBaseScale);
	}

	@Override
	public float getWidth() {
		// mWidthPercent is a percentage of one key. With width 81, mBaseScale 1 and mWidthPercent
		// 150, this gives 121.5.
		return (width * mBaseScale) * (mWidthPercent/100.0f);
	}

	@Override
	public void draw(GL10 gl) {
		if (!isVisible()) {
			super.draw(gl);
			return;
		}
		G.bindTexture(Game.mButtonsTexture, gl, GL10.GL_LINEAR);
		float sWidth = width * mBaseScale * scale;
		float sHeight = height * mBaseScale * scale;
		// Centres the shrunken sprite in the unscaled box: with width 81, `mBaseScale` 1 and
		// `scale` 0.9, `sWidth` is 72.9 and `sX` is 4.05.
		float sX = width * mBaseScale / 2 - sWidth / 2;
		float sY = width * mBaseScale / 2 - sHeight / 2 ;
		gl.glColor4f(1, 1, 1, isEnabled ? 1 : 0.4f);
		if (drawLight) {
			// Lighting blend mode; it is switched back to standard alpha blending after the text
			// is drawn.
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		}
		if (mWidthPercent == 100)
		{
			G.draw(gl, btn, sX + x, sY + y, sWidth, sHeight);
			if (icon != null)
				{
				    float isize = (icon[2]*mBaseScale * scale); 
				    G.draw(gl, icon, sX + x + (width - 11) * mBaseScale * scale / 2 - (isize/2) , sY + y + (height - 11) * mBaseScale * scale / 2 - (isize/2), isize, isize);
				}
		}
		else
		{
			// wide key: stretched middle between the two halves of the button
			float drawnWidth = sWidth * (mWidthPercent/100.0f);
			if (left == null)
			{
				// Built once from `btn`. Integer halving turns width 81 into halves of 40, and
				// `mid` is a single texel column taken from the centre.
				left = new int[] { btn[0], btn[1], btn[2]/2, btn[3] };
				right =new int[] { btn[0] + btn[2]/2, btn[1], btn[2]/2, btn[3] };
				mid = new int[] { btn[0] + btn[2]/2, btn[1], 1, btn[3] };
			}
			G.draw(gl, left, sX + x, sY + y, sWidth/2, sHeight);
			// Placed so the total drawn width equals drawnWidth. With mWidthPercent 200 and sWidth 81,
			// the middle spans 40.5..121.5.
			G.draw(gl, right, sX + x + drawnWidth - sWidth / 2, sY + y, sWidth/2, sHeight);
			G.draw(gl, mid, sX + x + sWidth/2, sY + y, drawnWidth - sWidth, sHeight);	
			if (icon != null)
			{
   			    float isize = (icon[2]*mBaseScale * scale); 
			    G.draw(gl, icon, sX + x + (width - 11) * mBaseScale * scale * (mWidthPercent/100.0f) / 2 - (isize/2) , sY + y + (height - 11) * mBaseScale * scale / 2 - (isize/2), isize, isize);
			}
		}
		if (aText != null) {
			// Draws the text twice: first dark and half transparent, then in the key colour
			// shifted one pixel, giving a shadow.
			aText.color(0, 0, 0, 0.5f);
			aText.mScale = mBaseScale*scale;
			aText.mPosition.mX = x + sX + (width - 11) * mBaseScale * scale / 2
				- aText.getWidth() / 2;
			aText.mPosition.mY = y + sY + (height + 4) * mBaseScale * scale / 2;
			aText.draw(gl);
			aText.color(1, 1, 1, isEnabled ? 1 : 0.4f);
			aText.mPosition.mX++;
			aText.mPosition.mY++;
			aText.draw(gl);
		}
		if (drawLight) {
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		}
		
		doDraw = false;
		super.draw(gl);
	}

	@Override
	public void step(float deltaTime) {
		if (!isVisible()) {
			super.step(deltaTime);
			return;
		}		
		doStepCalc();
		super.step(deltaTime);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Disabled or hidden keys leave every event unhandled.
		if (!isVisible() || !isEnabled)
			return false;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (event.getX() >= x && event.getX() <= x + getWidth() && event.getY() >= y
					&& event.getY() <= y + getHeight()) {
				scaleStep = -0.1f;
				hookEvent = true;
				doStepCalc();
			} else {
				return false;
			}
		} else if (hookEvent && event.getAction() == MotionEvent.ACTION_UP) {
			scaleStep = 0.1f;
			hookEvent = false;
			if (event.getX() >= x && event.getX() <= x + getWidth() && event.getY() >= y
					&& event.getY() <= y + getHeight()) {
				// Fires only when the release is still inside the bounds; the grow-back happens
				// either way.
				pressListener.itemPressed(id, null);
			}
			doStepCalc();
			return true;
		} else if (hookEvent && event.getAction() == MotionEvent.ACTION_MOVE) {
			// While the finger is held, dragging out grows the key back and dragging in shrinks it
			// again. This only starts when no animation is running.
			if (in(event.getX(), event.getY()) && scale >= 1.0f && scaleStep == 0)
			{
				scaleStep = -0.1f;
			}
			else if (!in(event.getX(), event.getY()) && scale <= 0.9f && scaleStep == 0)
			{
				scaleStep = 0.1f;
			}
		}
		// Keeps claiming move events for as long as this key is tracking a press.
		return hookEvent;
	}

}
