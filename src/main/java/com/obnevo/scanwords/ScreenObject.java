/*
 * Forms a drawable screen element with a position, size and visibility that passes touches on to
 * its children. A touch down goes to the last visible ScreenObject child in mChilds whose bounds
 * hold the point. That child is kept in eReceiver and gets every later event, up to and including
 * the up or cancel.
 */
package com.obnevo.scanwords;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.angle.AngleObject;

import javax.microedition.khronos.opengles.GL10;

public class ScreenObject extends AngleObject
{
	public float x, y;
	protected float width, height;
	private boolean isVisible=true;
	ScreenObject eReceiver;
	
	@Override
	public void draw(GL10 gl){
		super.draw(gl);
	}
	
	public float getHeight(){
		return height;
	}
	
	public float getWidth(){
		return width;
	}
	@Override
	public boolean hasDraw(){
		// While a child holds the gesture, the object asks to be drawn even when the base class
		// would not. A hidden object never asks.
		return isVisible&&(eReceiver!=null||super.hasDraw());
	}
	
	public boolean in(float x, float y){
		// Points on the edges count as inside. The bounds come from getWidth and getHeight, so a
		// subclass that scales its size is hit-tested at the scaled size.
		return x >= this.x && x <= this.x + getWidth() && y >= this.y
				&& y <= this.y + getHeight();
	}
	
	public boolean isVisible(){
		return isVisible;
	}
	
	public boolean keyPressed(KeyEvent e){
		return false;
	}
	public boolean onTouchEvent(MotionEvent event){
		boolean flag = false;
		ScreenObject sObj;
		if(eReceiver!=null){
			// The receiver still gets the ACTION_UP or ACTION_CANCEL before capture is released; no
			// other action releases it.
			if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL){
				flag = eReceiver.onTouchEvent(event);
				eReceiver = null;
			}else{
				flag = eReceiver.onTouchEvent(event);
			}
		}else{
		// On touch down, the topmost visible child under the pointer receives the gesture
		if(event.getAction()==MotionEvent.ACTION_DOWN)
			for(int i=mChilds.length-1;i>=0;i--){
				if(mChilds[i] instanceof ScreenObject){
					sObj = (ScreenObject)mChilds[i];
					if(sObj.isVisible()){
						if(event.getX() >= sObj.x && event.getX() <= sObj.x + sObj.getWidth() && event.getY() >= sObj.y
								&& event.getY() <= sObj.y + sObj.getHeight()){
							eReceiver = sObj;
							flag = sObj.onTouchEvent(event);
							break;
						}
					}
				}
			}
		}
		
		return flag;
	}
	
	public void setVisible(boolean visible){
		if(visible!=isVisible){
			isVisible=visible;
			doDraw=true;
		}
	}
}
