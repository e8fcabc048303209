/*
 * Shows a text box in the top-left corner that fades in, stays until mTime milliseconds have
 * passed since construction, then fades out and removes itself from its parent. When added, it
 * sets mTime to zero on every other ToolTip in the same parent, which starts their fade-out. The
 * text object is built lazily in step(), so step() must run before draw(), which uses it without a
 * null check. step() changes alpha and draw() reads it for both the boxes and the text.
 */
package com.obnevo.scanwords;

import android.content.Context;
import android.os.SystemClock;

import com.angle.AngleObject;
import com.angle.AngleString;
import com.angle.AngleSurfaceView;

import javax.microedition.khronos.opengles.GL10;

public class ToolTip extends ScreenObject {
	AngleSurfaceView mGLSurfaceView;
	Context mContext;

	/**
	 * Display time in milliseconds, counted from start_time. Setting it to 0 makes the next step()
	 * begin the fade-out.
	 */
	int mTime;
	
	long start_time;
	
	int mShowSteps;
	
	float alpha = 0.0f;
	/**
	 * Alpha change per step: 0.1 fades in over about ten steps, 0 holds the current alpha, and a
	 * negative value fades out.
	 */
	float alphaStep = 0.1f; 
	
	int border = 10; 
	
	AngleString mAString;
	
	String mText;
	
	private int[] white = {410,287,3,-3};
	private int[] blue = {424,288,8,-8};

	public ToolTip(int time, String text, AngleSurfaceView glSurfaceView, Context context) {
		
		mContext = context;
		mGLSurfaceView = glSurfaceView;
		
		mTime = time;
		mText = text;
		
		start_time = SystemClock.uptimeMillis();
		
		mShowSteps = 5;
	
	}
	
	public void added(){
		// Any exception from walking the parent's children is printed and not rethrown.
		try{
			for (AngleObject obj : mParent.mChilds){
				if ((obj instanceof ToolTip) && (obj != this)){
					((ToolTip)obj).mTime = 0;
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void draw(GL10 gl){
		G.bindTexture(Game.mTileTex, gl, GL10.GL_NEAREST);
		gl.glColor4f(1.0f, 1.0f, 1.0f, alpha);
		
		// The box is the text width plus 50 scaled units of padding, capped by the next line so
		// both sides keep the border. For example, with roWidth 480 the cap is 460.
		int w = (int)(mAString.getWidthMultiLine() + 50*AngleSurfaceView.rScale);
		int h = (int)(mAString.getHeight() + 30*AngleSurfaceView.rScale);

		if (w > AngleSurfaceView.roWidth - border*2) w = AngleSurfaceView.roWidth - border*2;
		
		G.draw(gl, white, border, border + 50.0f, w, h);
		// The inner box is inset 5 scaled units on each side, so it is 10 smaller in width and
		// height.
		G.draw(gl, blue, border + 5.0f*AngleSurfaceView.rScale, border + 50.0f + 5.0f*AngleSurfaceView.rScale, w - 10.0f *AngleSurfaceView.rScale, h - 10.0f *AngleSurfaceView.rScale);
		
		mAString.mAlpha = alpha;
		
		mAString.mPosition.mX = border + 10.0f*AngleSurfaceView.rScale;
		mAString.mPosition.mY = border + 50.0f + 10.0f*AngleSurfaceView.rScale + mAString.getLineHeight();
		mAString.draw(gl);
		
		doDraw = false;
		super.draw(gl);
		
	}
		
	public void step(float dt) {
		if (mAString == null) {
			// Built on the first step, using the smaller font when the screen is at most 320 wide.
			mAString = new AngleString(AngleSurfaceView.roWidth <= 320? Game.dialogFont12 : Game.dialogFont16, "", 0, mGLSurfaceView.getHeight() + 12, 0);
			mAString.setScale(AngleSurfaceView.rScale * Settings.toolTipFontScale);
			mAString.mDisplayWidth = (int) (AngleSurfaceView.roWidth - 20 * AngleSurfaceView.rScale);
			
			mAString.set(mText);
			mAString.mRed = 0.2f;
			mAString.mBlue = 0.4f;
			mAString.mGreen = 0;
		}
		if (alphaStep != 0) {
			alpha += alphaStep;
			if (alpha > 1){
				alpha = 1.0f;
				alphaStep = 0.0f;
			}
			// Once fully faded out, the tooltip removes itself from its parent.
			if (alpha < 0){
				alpha = 0.0f;
				alphaStep = 0.0f;
				
				mParent.removeObject(this);
			}
			doDraw = true;
		}	
		
		// Once the time is up, the fade-out is forced even if the fade-in is unfinished. From
		// alpha 1 it takes about twenty steps at 0.05 each.
		if ((SystemClock.uptimeMillis() - start_time) > mTime) {
			alphaStep = -0.05f;
		}
		super.step(dt);
	}
		
}
