/*
 * A single progress overlay centred on the screen, with a static API. init() creates the hidden
 * instance. show() resets the label and percent to zero and makes it visible. setPercent() updates
 * the label and fill at any time, and does nothing before init(). hide() hides it. show() and
 * hide() use the instance without a null check, so init() must come first. draw() paints the empty
 * bar from three pieces, then the filled part clipped to the percentage, then the label twice.
 */
package com.obnevo.scanwords;

import android.content.Context;
import android.view.MotionEvent;

import com.angle.AngleObject;
import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.dorvifen.R;

import javax.microedition.khronos.opengles.GL10;

public class ToolWait extends ScreenObject {
	/**
	 * The one instance that the static methods act on.
	 */
	static ToolWait mInstance = null;
	
	AngleSurfaceView mGLSurfaceView;
	Context mContext;

	private int mTextureIV[] = new int[4];
	
	private int[] wait = {605,128,256,-128};
	private int[] perc = {1,1,1,-1};

	private int[] left_n = {600,295,23,-57};
	private int[] mid_n = {623,295,1,-57};
	private int[] right_n = {624,295,26,-57};
	 
	private int[] left_l = {653,295,23,-57};
	private int[] mid_l = {676,295,1,-57};
	private int[] right_l = {677,295,26,-57};

	/**
	 * Copies of the filled end-cap regions. Their width element is overwritten on each draw to
	 * clip the fill.
	 */
	private int[] left_l_cut = {653,295,23,-57};
	private int[] right_l_cut = {677,295,26,-57};
		
	/**
	 * Fill level on a 0–100 scale. The fill width is toolWidth * percent / 100.
	 */
	int percent = 50;
	
	AngleObject m_parent;

	int toolWidth = 256;
	int toolHeight = 57;
	
	AngleString aInfo;
	

	
	public ToolWait(AngleSurfaceView glSurfaceView, Context context, AngleObject parent) {
		mContext = context;
		mGLSurfaceView = glSurfaceView;
		
		m_parent = parent;
		
		aInfo = new AngleString(Game.dialogFont30, Game.r.getString(R.string.wait), 0, 0, 0);
		aInfo.color(0.1f, 0.0f, 0.2f, 1.0f);
		aInfo.setScale(0.66f);
		
		this.setVisible(false);
		
	}

    public static void init(AngleSurfaceView glSurfaceView, Context context, AngleObject parent){
   		mInstance = new ToolWait(glSurfaceView, context, parent);    	
    }
    
    public static void setPercent(int percent, String text){    	
    	if (mInstance != null) {
			mInstance.aInfo.set(text);
			mInstance.percent = percent;
			mInstance.doDraw = true;
    	}
    }
    
    public static void show(){
    	mInstance.aInfo.set(Game.r.getString(R.string.wait));
    	mInstance.percent = 0;
    	
    	mInstance.setVisible(true);
    	
    }
    
    public static void hide(){
    	
    	mInstance.setVisible(false);
    	
    }
    
	/**
	 * Makes every ToolTip among the siblings start fading out.
	 */
	public void added(){
		for (AngleObject obj : mParent.mChilds){
			if (obj instanceof ToolTip){
				((ToolTip)obj).mTime = 0;
			}
		}
	}
	
	public void draw(GL10 gl){
		if (!isVisible()) return;
		
		G.bindTexture(Game.mButtonsTexture, gl, GL10.GL_NEAREST);
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

		// Centres the bar using integer division, so x = roWidth/2 - 128.
		float x = AngleSurfaceView.roWidth/2-toolWidth/2;
		float y = AngleSurfaceView.roHeight/2-toolHeight/2;
		
		// empty bar background
		G.draw(gl, left_n, x, y, left_n[2], toolHeight);
		G.draw(gl, right_n, x + toolWidth - right_n[2], y, right_n[2], toolHeight);
		// The middle piece stretches between the two caps: 256 - 26 - 23 = 207 units.
		G.draw(gl, mid_n, x + left_n[2], y, toolWidth-right_n[2]-left_n[2], toolHeight);

		// filled part, clipped to the current percentage
		if (percent > 0){
			// Example: at 50 percent wn = 128, so the left cap is full (23), the middle is 105 and
			// there is no right cap because 128 < 230. At 95 percent wn = 243.2, the middle is
			// capped at 207 and the right cap is cut to (int)(243.2 - 230) = 13.
			float wn = toolWidth * percent / 100.0f;
			left_l_cut[2] = wn < left_l[2] ? (int)wn : left_l[2];
			
			G.draw(gl, left_l_cut, x, y, left_l_cut[2], toolHeight);
			
			if (wn > left_l[2]) {
				float wm = wn - left_l[2];
				if (wm > toolWidth - left_l[2] - right_l[2]) wm = toolWidth - left_l[2] - right_l[2];
				
				G.draw(gl, mid_l, x + left_l[2], y, wm, toolHeight);
			}
			if (wn >= toolWidth - right_l[2]) {
				right_l_cut[2] = (int)(wn-(toolWidth - right_l[2]));
				
				G.draw(gl, right_l_cut, x + toolWidth - right_l[2], y, right_l_cut[2], toolHeight);
			}
		}
		// The label is drawn first in pale half-transparent colour, 2 units right and 2 lower,
		// then in black on top. Each draw sets both colours again.
		aInfo.color(0.95f, 0.95f, 1.0f, 0.5f);
		aInfo.mPosition.mX = AngleSurfaceView.roWidth/2 - aInfo.getWidth()/2 + 2;
		aInfo.mPosition.mY = AngleSurfaceView.roHeight/2 + 7;
		aInfo.draw(gl);
		aInfo.color(0.0f, 0.0f, 0.0f, 1.0f);
		aInfo.mPosition.mX = AngleSurfaceView.roWidth/2 - aInfo.getWidth()/2;
		aInfo.mPosition.mY = AngleSurfaceView.roHeight/2 + 5;
		aInfo.draw(gl);
		
		doDraw = false;
		super.draw(gl);
		
	}
		
	public void step(float dt) {
		super.step(dt);
	}
	
	/**
	 * Returns true only while visible, so a shown overlay reports touches as handled.
	 */
	public boolean onTouchEvent(MotionEvent event){
		return isVisible();
	}
	
}
