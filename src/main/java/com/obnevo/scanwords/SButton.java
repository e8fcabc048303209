/*
 * Draws a tappable button from a region of Game.mButtonsTexture chosen by the button index, and
 * reports presses to an IPressButton with its id. onTouchEvent captures a press that starts inside
 * the button's box and sets scaleStep. step then animates scale between 1 and 1.1 and, while
 * blinking is on, cycles alphaBlink. draw renders the region scaled about its centre with that
 * alpha. Each change sets doDraw, and draw clears it.
 */
package com.obnevo.scanwords;

import android.content.Context;
import android.view.MotionEvent;

import com.angle.AngleString;
import com.angle.AngleSurfaceView;

import javax.microedition.khronos.opengles.GL10;

public class SButton extends ScreenObject {

	/**
	 * When true, the region is drawn with the source colour added unweighted, and normal alpha
	 * blending is restored right after the draw.
	 */
	public boolean drawLight;
	AngleString aText;
	Context mContext;
	AngleSurfaceView mGLSurfaceView;
	int[] btn; 
	static Dialog mInstance = null; 
	IPressButton pressListener;
	private boolean mBlinking;
	float mBaseScale = 1.0f;
	float scale = 0.8f;
	float scaleStep = 0.2f;
	float alphaBlink = 1.0f;
	float alphaBlinkStep = 0.05f;
	boolean hookEvent = false;
	int id;
    public SButton(AngleSurfaceView surfaceView, Context context, String text, int button, int _id, IPressButton pressButton) {
    	mContext = context;
        mGLSurfaceView = surfaceView;
        pressListener = pressButton;
        id = _id;
        // Each index picks a fixed four-value region that is passed to G.draw. Width and height
        // come from the absolute third and fourth entries, so case 10's negative width still gives
        // 55. An index outside 0–18 leaves btn null, and the width line then throws
        // NullPointerException.
        switch(button){
			case 0: btn = new int[]{  81, 250, 81, -81}; break;
			case 1: btn = new int[]{0, 250,  81, -81}; break;
			case 2: btn = new int[]{0, 350, 100, -100}; break;
            case 3: btn = new int[]{100, 350, 100, -100}; break;
            case 4: btn = new int[]{0, 53, 512, -53}; break;
            case 5: btn = new int[]{0, 109, 358, -53}; break;
    		case 6: btn = new int[]{0, 164, 482, -53}; break;
            case 7: btn = new int[]{200, 350, 100, -100}; break;
            case 8: btn = new int[]{300, 350, 100, -100}; break;
            case 9: btn = new int[]{0, 440, 55, -89}; break;
            case 10: btn = new int[]{55, 440, -55, -89}; break;
			case 11: btn = new int[]{401, 350, 100, -100}; break;
			case 12: btn = new int[]{100, 450, 100, -100}; break;
			case 13: btn = new int[]{200, 450, 100, -100}; break;
			case 14: btn = new int[]{300, 450, 100, -100}; break;
			case 15: btn = new int[]{400, 450, 100, -100}; break;
			case 16: btn = new int[]{163, 250, 81, -81}; break;
			case 17: btn = new int[]{512, 128, 128, -128}; break;
			case 18: btn = new int[]{500, 450, 100, -100}; break;
        }
        width = Math.abs(btn[2]);
        height = Math.abs(btn[3]);
        aText = new AngleString(Game.dialogFont30, text, 0, 0, 0);
        aText.color(1f, 1f, 1f, 1f);
        aText.setScale(0.66f);
    }
    /**
     * Resets the button to its resting scale with no animation, replacing the constructor's 0.8
     * start.
     */
    public void added(){
        scale = 1f;
        scaleStep = 0f;
        super.added();
    }
    public void draw(GL10 gl) {
        if(!isVisible()){
            super.draw(gl); return;
        }
        
        G.bindTexture(Game.mButtonsTexture, gl, GL10.GL_LINEAR);
        // The scaled quad is centred on the unscaled box. Width 81 at scale 1.1 gives sw 89.1 and
        // sx -4.05, so the button grows equally on both sides.
        float sw = getWidth() * scale;
        float sh = getHeight() *scale;
        float sx = getWidth() / 2 - sw/2;
        float sy = getHeight() / 2 - sh/2;
        gl.glColor4f(1f, 1f, 1f, alphaBlink);
        if(drawLight){
        	gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        }
        G.draw(gl, btn, sx + x, sy + y, sw, sh);
        if(drawLight){
        	gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        }
        doDraw = false;
        super.draw(gl);
    }


    @Override
    public float getHeight() {
        return height * mBaseScale;
    }

    @Override
    public float getWidth() {
        return width * mBaseScale;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(!isVisible()) return false;
        
        // A press counts only if it starts inside the box. hookEvent then makes the method return
        // true for the following move and up events, so the button keeps the gesture.
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            if(event.getX() >= x && event.getX() <= (x + getWidth()) &&
                    event.getY() >= y && event.getY() <= (y + getHeight())){
                scaleStep = 0.02f;
                hookEvent  = true;
            }else{
                return false;
            }
        }else{
            if(hookEvent && event.getAction() == MotionEvent.ACTION_UP){
                scaleStep = -0.02f;
                hookEvent = false;
                if(in(event.getX(), event.getY())){
                	pressListener.itemPressed(id, null);
                }
                return true;
            }else if(hookEvent && event.getAction() == MotionEvent.ACTION_MOVE){
                // Dragging back inside re-grows a resting button, and dragging out shrinks a fully
                // grown one. The scaleStep == 0 checks keep a running animation from reversing
                // midway.
                if(in(event.getX(), event.getY()) && scale <= 1f && scaleStep == 0){
                    scaleStep = 0.02f;
                }else if(!in(event.getX(), event.getY()) && scale >= 1.1f && scaleStep == 0){
                    scaleStep = -0.02f;
                }
            }
        }
        
        return hookEvent;
    }


	public void setBlink(boolean b) {
		mBlinking = b;
	}
	@Override
	public void step(float dt){
		if(!isVisible()) {
			super.step(dt);
			return;			
		}
		// alphaBlink moves 0.05 per step and reverses at each end, so a full fade out and back
		// takes about 40 steps. Turning blinking off snaps it to opaque.
		if(mBlinking){
			alphaBlink += alphaBlinkStep;
			if(alphaBlink > 1f){
				alphaBlink = 1f;
				alphaBlinkStep = -alphaBlinkStep;
			}else if(alphaBlink < 0f){
				alphaBlink = 0f;
				alphaBlinkStep = -alphaBlinkStep;
			}
			doDraw = true;
		}else{
			alphaBlink = 1f;
		}
		// At 0.02 per step, growing from 1 to the 1.1 cap takes about five steps. Clamping to
		// either bound stops the animation.
		if(scaleStep != 0){
			scale += scaleStep;
			if(scale > 1.1){
				scaleStep = 0;
				scale = 1.1f;
			}
			if(scale < 1f){
				scaleStep = 0;
        			scale = 1f;
			}
			doDraw = true;
			super.step(dt);
		}
	}
}
