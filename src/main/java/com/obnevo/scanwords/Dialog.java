/*
 * Shows a modal message box with a title, wrapped message text and one or two buttons, drawn with
 * OpenGL ES over a fading full-screen backdrop. setData fills the texts, listeners and width and
 * asks for vertical recentering. added() makes the box its parent's modal object and onDie
 * releases that. step fades the backdrop in and lays out the buttons, draw sizes and paints the
 * frame and texts, and onTouchEvent drags the box up and down. A button press removes the dialog
 * and then calls the matching listener.
 */
package com.obnevo.scanwords;

import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;

import com.angle.AngleObject;
import com.angle.AngleString;
import com.angle.AngleSurfaceView;

import javax.microedition.khronos.opengles.GL10;

public class Dialog extends ScreenObject implements IPressButton
{
	Context mContext;

	/**
	 * Shared instance made by init; setPercent changes it only after init has run and does nothing
	 * before that.
	 */
	static Dialog mInstance=null;
	AngleString aMessage;
	AngleString aTitle;
	private SButton sYes;
	private SButton sNo;
	private float mSavedPos;
	private float mSavedY;
	DialogInterface.OnClickListener positiveListener;
	DialogInterface.OnClickListener negativeListener;
	boolean isVisible=false;
	int percent=50;
	
	// Texture crop rectangles for the dialog frame parts
	int[] left_top_c={614,328,18,-18};
	int[] right_top_c={633,328,18,-18};
	int[] left_bot_c={614,348,18,-18};
	int[] right_bot_c={633,348,18,-18};
	int[] top_line={631,328,1,-18};
	int[] bot_line={631,348,1,-18};
	int[] bg_line={612,509,1,-199};
	int[] left_line={614,328,4,-1};
	int[] right_line={645,328,6,-1};
	int[] bg={614,363,5,-5};

	AngleSurfaceView mGLSurfaceView;
	AngleObject m_parent;
	
	/**
	 * cw is the size of each corner piece and the thickness of the top and bottom edges, in screen
	 * pixels.
	 */
	int cw=18;
	/**
	 * Backdrop alpha: reset to 0 in added() and raised by 0.1 per step until it reaches 1, so the
	 * fade lasts about ten steps.
	 */
	float tr=0;

    public Dialog(AngleSurfaceView surfaceView, Context c, AngleObject parent) {
        super();
        mContext = c;
        mGLSurfaceView = surfaceView;
        m_parent = parent;

        aMessage = new AngleString(Game.dialogFont30, "", 0, 0, 0);
        aMessage.color(0.0f, 0.2f, 0.5f, 1.f);
        aMessage.setScale(0.66f);

        aTitle = new AngleString(Game.dialogFont30, "", 0, 0, 0);
        aTitle.color(1.f, 1.f, 1.f, 1.f);

        width = AngleSurfaceView.roWidth * 0.8f;
        height = 300;

        // Both buttons report to this dialog as IPressButton; itemPressed treats id 0 as the
        // positive choice and id 1 as the negative one.
        sYes = new SButton(surfaceView, c, "Да", 0, 0, this);
        sNo = new SButton(surfaceView, c, "Нет", 1, 1, this);

        sYes.x = x + 30;
        sYes.y = y + height - 80;

        sNo.x = x + width - 180;
        sNo.y = y + height - 80;

        addObject(sYes);
        addObject(sNo);
    }
	public static void init(AngleSurfaceView surfaceView, Context c, AngleObject parent)
	{
		mInstance=new Dialog(surfaceView,c,parent);
	}
	public static void setPercent(int percent, String text)
	{
		if(mInstance!=null)
		{
			mInstance.aMessage.set(text);
			mInstance.percent=percent;
			mInstance.doDraw=true;
		}
	}
	
	@Override
	public void added()
	{
		getParent().modal=this;
		isVisible=true;
		tr=0;
		super.added();
	}
	
	@Override
	public void draw(GL10 gl) 
	{
		if(isVisible && width!=0)
		{
			// Centered and rounded to a whole pixel: with roWidth 800 and width 500, 400-250+0.5 =
			// 150.5 truncates to 150.
			x=(int)(AngleSurfaceView.roWidth/2-width/2+0.5f);
			if(aMessage.mFont.mTexture.mHWTextureID<0)
				aMessage.mFont.mTexture.linkToGL(gl);
			height=aMessage.getHeight()+aTitle.getHeight()*2+10+sYes.height/2;
			
			// -9999 is the marker setData leaves, so the first draw after it centers the box
			// vertically and keeps its top on screen.
			if(y==-9999)
			{
				y=(int)(AngleSurfaceView.roHeight/2-height/2+0.5f);
				y=y<0?0:y;
			}

			// The backdrop is drawn with linear filtering so its small crop stretches smoothly;
			// the frame then goes back to nearest filtering.
			G.bindTexture(Game.mButtonsTexture, gl, GL10.GL_NEAREST);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
	        
			gl.glColor4f(1,1,1,tr);
			G.draw(gl, bg, 0,0,AngleSurfaceView.roWidth,AngleSurfaceView.roHeight);
			
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);

			
			gl.glColor4f(1,1,1,1);
			
			// Nine-piece frame: fixed corners, top and bottom edges stretched between them, side
			// strips stretched vertically, and a fill for the interior.
			G.draw(gl,left_top_c, x,y,cw,cw);
			G.draw(gl,right_top_c, x+width-cw,y,cw,cw);
			G.draw(gl,left_bot_c, x,y+height-cw,cw,cw);
			G.draw(gl,right_bot_c, x+width-cw,y+height-cw,cw,cw);

			G.draw(gl,top_line, x+cw,y,width-cw*2,cw);
			G.draw(gl,bot_line, x+cw,y+height-cw,width-cw*2,cw);
			
			G.draw(gl,left_line, x,y+cw-1,left_line[2],height-cw*2+2);
			G.draw(gl,right_line, x+width-right_line[2],y+cw,right_line[2],height-cw*2+2);
			
			G.draw(gl,bg_line, x+4,y+cw,width-right_line[2]-left_line[2],height-cw*2+1);
			
			// The title is drawn twice, first as a translucent black shadow, then in white 2 px up
			// and to the left.
			aTitle.mPosition.mX=x+cw;
			aTitle.mPosition.mY=y+aTitle.getHeight()+10;
			aTitle.color(0.0f,0.0f,0.0f,0.6f);
	        aTitle.draw(gl);
			aTitle.mPosition.mX-=2;
			aTitle.mPosition.mY-=2;
			aTitle.color(1.0f,1.0f,1.0f,1.f);
	        aTitle.draw(gl);
            
            aMessage.mPosition.mX=x+cw;
            aMessage.mPosition.mY=y+aTitle.getHeight()*2;
            aMessage.color(0f,0.2f,0.3f,1.f);
	        aMessage.draw(gl);
	        
	        doDraw=false;
			super.draw(gl);
		}
	}
	@Override
	public float getHeight()
	{
		return AngleSurfaceView.roHeight;
	}
	@Override
	public float getWidth()
	{
		return AngleSurfaceView.roWidth;
	}

	
	@Override
	public void itemPressed(int id, ScanWordGrid grid) 
	{
		// The dialog is removed before either listener runs; each listener gets a null
		// DialogInterface and the button id as its which argument.
		m_parent.removeObject(this);
		switch(id)
		{
		case 1:
			if(negativeListener!=null)
				negativeListener.onClick(null, 1);
			break;
		case 0:
			if(positiveListener!=null)
				positiveListener.onClick(null, 0);
			break;
		}
	}
	
	@Override
	public void onDie()
	{
		isVisible=false;
		getParent().modal=null;
		super.onDie();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// While visible, every touch is consumed, even one that misses the buttons, so nothing
		// behind the modal box gets input.
		if(!isVisible)
			return false;
		else if(!super.onTouchEvent(event))
		{
			// A touch not taken by a button drags the box: from y 100, a 50 px drag down gives y
			// 150, clamped to the range -height to roHeight.
			if(event.getAction()== MotionEvent.ACTION_DOWN)
			{
				mSavedY=event.getY();
				mSavedPos=y;
			}
			else if(event.getAction()==MotionEvent.ACTION_MOVE)
			{
				y=mSavedPos+(event.getY()-mSavedY);
				y=y<-height?-height:y;
				y=y>AngleSurfaceView.roHeight?AngleSurfaceView.roHeight:y;
			}
		}
		
		return true;
	}

	public void setData(String title, String text, String ok, String no, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener)
	{
		this.positiveListener=positiveListener;
		this.negativeListener=negativeListener;
		sYes.aText.set(ok);
		
		// A null label hides the second button; a later label adds it back only when it has no
		// parent, so it is never added twice.
		if(no!=null)
		{
			if(sNo.mParent==null)
				addObject(sNo);
			sNo.aText.set(no);
		}
		else
		{
			removeObject(sNo);
		}
		
		// A 320 px wide screen gets width 310, and any width over 500 is capped: 800*0.8 = 640
		// becomes 500.
		if(width==0)
		{
			width=AngleSurfaceView.roWidth*0.8f;
			if(AngleSurfaceView.roWidth==320) width = 310f;
		}
        if((width>500))
        {
            width=500f;
        }
		
		y=-9999;
		
		// The message wraps at the width minus 4*cw, which is 72 px.
		aMessage.mDisplayWidth=(int)(width-4*cw);
		aMessage.set(text);
		aTitle.set(title);
	}
	@Override
	public void step(float dt)
	{
		if(tr<1)
		{
			tr+=0.1f;
			doDraw=true;
		}
		
		// Yes ends a quarter width left of center and No starts a quarter width right of it: x
		// 150, width 500 and button width 100 give 175 and 525. Each button is then kept inside
		// the frame.
		if(sNo.mParent!=null)
		{
			sYes.x=x+width/2-width/4-sYes.width;
			sYes.y=y+height-40;
			
			sNo.x=x+width/2+width/4;
			sNo.y=y+height-40;

			if(sYes.x<x)sYes.x=x+8;
			if((sNo.x+sNo.width)>(x+width))sNo.x=x+width-sNo.width-4;
		}
		else
		{
			sYes.x=x+width/2-sYes.width/2;
			sYes.y=y+height-40;
		}
		
		super.step(dt);
	}
}
