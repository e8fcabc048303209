/*
 * Shows a modal panel with an SMS title, an information message and a smaller note from string
 * resources, plus two SButtons whose presses come back to itemPressed. added makes the panel the
 * parent's modal object and fills the text. step fades in the full-screen backdrop and places the
 * buttons. draw recentres the panel and sizes its height from the text on every frame. Id 0, or a
 * tap anywhere on the dialog, removes it and opens the SMS input dialog; id 1 only removes it, and
 * onDie clears the parent's modal.
 */
package com.obnevo.scanwords;

import android.content.Context;
import android.view.MotionEvent;

import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.dorvifen.R;

import javax.microedition.khronos.opengles.GL10;

public class SMSDialog extends ScreenObject implements IPressButton {
	Context mContext;
	AngleSurfaceView mGLSurfaceView;
    AngleString aMessage;
    AngleString aTitle;
	AngleString aMiniMessage;

	/**
	 * These are texture regions for a nine-part frame: four cw-sized corners, stretched top,
	 * bottom and side edges, and a fill. bg is stretched over the whole screen as the backdrop.
	 */
	int[] left_top_c = {614, 328, 18, -18};
    int[] right_top_c = {633, 328, 18, -18};
    int[] left_bot_c = {614, 348, 18, -18};
    int[] right_bot_c = {633, 348, 18, -18};
    int[] top_line = {631, 328, 1, -18};
    int[] bot_line = {631, 348, 1, -18};
    int[] bg_line = {612, 509, 1, -199};
    int[] left_line = {614, 328, 4, -1};
    int[] right_line = {645, 328, 6, -1};
    int[] bg = {614, 363, 5, -5};
    int cw = 18;
	/**
	 * Backdrop alpha, reset to 0 on each add and raised by step.
	 */
	float tr = 0f;
    private SButton sYes;
	private SButton sNo;

    public SMSDialog(AngleSurfaceView surfaceView, Context context){
        mContext = context;
        mGLSurfaceView = surfaceView;
        aMessage = new AngleString(Game.dialogFont30, "", 0, 0, 0);
        aMessage.color(1f, 1f, 1f, 1f);
        aMessage.setScale(0.66f);
        
        aTitle = new AngleString(Game.dialogFont30, "", 0, 0, 0);
        aTitle.color(1f, 1f, 1f, 1f);
        
        aMiniMessage = new AngleString(Game.dialogFont12, "", 0, 0, 0);
        aMiniMessage.color(0f, 0.2f, 0.5f, 1f);
        width = AngleSurfaceView.roWidth * 0.8f;
        height = 300;
        sYes = new SButton(surfaceView, context, "Да", 0, 0, this);
        sNo = new SButton(surfaceView, context, "Нет", 1, 1, this);
        // These positions are replaced on every step once the dialog is laid out.
        sYes.x = x + 30;
        sYes.y = y + height - 80;
        sNo.x = x + width - 180;
        sNo.y = y + height - 80;
		addObject(sYes);
		addObject(sNo);
    }
    public void added(){
    	getParent().modal = this;
    	setVisible(true);
    	initData();
    	// Restarting tr at 0 makes the backdrop fade in again each time the dialog is shown.
    	tr = 0f;
    	super.added();
    }
    public void draw(GL10 gl) {
        if(!isVisible() || width == 0)
            return;
        // Centres the panel on each frame, rounding to whole pixels. An 800-wide screen with width
        // 500 gives x = (int) 150.5 = 150.
        x = (int) (AngleSurfaceView.roWidth / 2f - width / 2 + 0.5f);
        y = (int) (AngleSurfaceView.roHeight / 2f - height / 2 + 0.5f);
        if(aMessage.mFont.mTexture.mHWTextureID < 0)
        	aMessage.mFont.mTexture.linkToGL(gl);

        // Height follows the wrapped text: the message, twice the title, the note, a 10 margin,
        // and half the first button's height (40.5 for its 81-high region).
        height = aMessage.getHeight() + aTitle.getHeight() * 2 + aMiniMessage.getHeight() + 10 + sYes.height/2;
        
        G.bindTexture(Game.mButtonsTexture, gl, GL10.GL_NEAREST);
        // The backdrop is sampled with linear filtering, then the filters return to nearest for
        // the frame pieces.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glColor4f(1f, 1f, 1f, tr);
        G.draw(gl, bg, 0,0, AngleSurfaceView.roWidth, AngleSurfaceView.roHeight);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        
        gl.glColor4f(1f, 1f, 1f, 1f);
        
        G.draw(gl, left_top_c, x, y, cw, cw);
        G.draw(gl, right_top_c, x + width - cw, y, cw, cw);
        G.draw(gl, left_bot_c, x, y + height - cw, cw, cw);
        G.draw(gl, right_bot_c, x + width - cw, y + height - cw, cw, cw);

        G.draw(gl, top_line, x + cw, y, width - cw * 2, cw);
        G.draw(gl, bot_line, x + cw, y + height - cw, width - cw*2, cw);
        G.draw(gl, left_line, x, y + cw - 1, left_line[2], height - cw * 2 + 2);
        G.draw(gl, right_line, x + width - right_line[2], y + cw, right_line[2], height- cw * 2 + 2);
        G.draw(gl, bg_line, x + 4, y + cw, width - right_line[2] - left_line[2], height- cw * 2 + 1);
        
        // The title is drawn twice, first as a translucent black shadow, then in white 2 pixels up
        // and to the left.
        aTitle.mPosition.mX = x + cw;
        aTitle.mPosition.mY = y + aTitle.getHeight() + 10;
        aTitle.color(0, 0, 0, 0.6f);
        aTitle.draw(gl);
        aTitle.mPosition.mX -= 2;
        aTitle.mPosition.mY -= 2;
        aTitle.color(1, 1, 1, 1);
        aTitle.draw(gl);
        
        aMessage.mPosition.mX = x + cw;
        aMessage.mPosition.mY = y + aTitle.getHeight() + aMessage.mFont.mHeight  + 20 * AngleSurfaceView.rScale;
        aMessage.color(1, 1, 1, 1);
        aMessage.draw(gl);
        
        aMiniMessage.mPosition.mX = x + cw;
        aMiniMessage.mPosition.mY = aMessage.mPosition.mY + aMessage.getHeight()  + 10 * AngleSurfaceView.rScale;
        aMiniMessage.draw(gl);
        doDraw = false;
        super.draw(gl);
    }

    @Override
    public float getHeight() {
        return AngleSurfaceView.roHeight;
    }

    @Override
    public float getWidth() {
        return AngleSurfaceView.roWidth;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch while visible closes the dialog and opens the input dialog, without checking
        // where the touch landed.
        if(!isVisible()) return false;
        else{
        	getParent().removeObject(this);
        	Game.Instance.showInputDialog(Game.r.getString(R.string.sms_enter), Game.r.getString(R.string.sms_cap), JustScanwords.GameAction.ShowSMSInputDone);
        }
        super.onTouchEvent(event);
        return true;
    }
    public void step(float dt){
    	// tr rises 0.1 per step, so the backdrop reaches full opacity in about ten steps.
    	if(tr < 1f){
    		tr += 0.1f;
    		doDraw = true;
    	}
    	// With both buttons present they sit around the quarter points. Example: x 0, width 400,
    	// sYes.width 81 gives sYes.x 19 and sNo.x 300. With sNo detached, sYes is centred.
    	if(sNo.mParent != null){
    		sYes.x = x + width / 2 - width/2/2 - sYes.width;
    		sYes.y = y + height - 40f;
    		sNo.x = x + width /2 + width/2/2;
    		sNo.y = y + height - 40f;
    		// These clamps keep both buttons inside the panel on narrow widths.
    		if(sYes.x < x)
    			sYes.x = x + 8f;
    		if(sNo.x + sNo.width > x + width)
    			sNo.x = x + width - sNo.width - 4f;
    	}else{
    		sYes.x = x + width / 2 - sYes.width/2;
    		sYes.y = y + height - 40f;
    	}
    	super.step(dt);
    }

	public void initData() {
		// Width starts at 80% of the screen, is fixed at 310 on a 320-wide screen and is capped at
		// 500. The text wraps at width minus four corner sizes. For example, 800 wide gives 640,
		// capped to 500, with a wrap width of 428.
		if(width == 0){
			width = AngleSurfaceView.roWidth * 0.8f;
		}
		if(AngleSurfaceView.roWidth == 320)
			width = 310f;
		if(width > 500) 
			width = 500;
		aMessage.mDisplayWidth = (int) (width - cw * 4);
		aMessage.set(Game.r.getString(R.string.imfo_sms));
		aMiniMessage.mDisplayWidth = (int) (width - cw * 4);
		aMiniMessage.set(Game.r.getString(R.string.imfo_sms_mini));
		
		aTitle.set("SMS");
	}
	public void itemPressed(int id, ScanWordGrid cell) {
		// The parent check skips removal when the dialog is already detached.
		if(getParent() != null)
			getParent().removeObject(this);
		switch(id){
			case 0: Game.Instance.showInputDialog(Game.r.getString(R.string.sms_enter), 
					Game.r.getString(R.string.sms_cap), 
					JustScanwords.GameAction.ShowSMSInputDone);
				break;
			case 1: 
				break;
		}
	}
	public void onDie() {
		setVisible(false);
		getParent().modal = null;
		super.onDie();
	}
}
