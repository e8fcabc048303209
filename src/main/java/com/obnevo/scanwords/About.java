package com.obnevo.scanwords;

import android.content.Context;
import android.view.MotionEvent;

import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.dorvifen.R;

import javax.microedition.khronos.opengles.GL10;

/**
 * Full-screen credits over the dimmed splash. Any tap closes it.
 */
public class About extends ScreenObject
{
	Context mContext;
	AngleSurfaceView mGLSurfaceView;
	SplashScreen m_parent;
	AngleString aTitle;
	AngleString aText;

	// The dimming pixel of the buttons texture, as in Dialog
	int[] bg={614,363,5,-5};

	int cw=18;
	// Panel position and size; x and y stay 0 so the whole screen receives the taps.
	float px, py, pw, ph;
	int mLayoutWidth=-1;

	public About(AngleSurfaceView surfaceView, Context c, SplashScreen parent)
	{
		super();
		mContext = c;
		mGLSurfaceView = surfaceView;
		m_parent = parent;

		aTitle = new AngleString(Game.dialogFont30, Game.r.getString(R.string.about_title), 0, 0, 0);
		aText = new AngleString(Game.dialogFont16, "", 0, 0, 0);
	}

	/**
	 * Wraps the text to the current surface width. The constructor may run before the surface
	 * has a size, so this happens on the first draw and after every width change.
	 */
	private void layout()
	{
		mLayoutWidth = AngleSurfaceView.roWidth;
		pw = AngleSurfaceView.roWidth*0.9f;
		if(pw>560*AngleSurfaceView.rScale)
			pw = 560*AngleSurfaceView.rScale;
		aText.mDisplayWidth = (int)(pw-4*cw);
		aText.set(Game.r.getString(R.string.about_text));
		ph = aTitle.getHeight()*2+aText.getHeight()+cw*2;
		px = (int)(AngleSurfaceView.roWidth/2-pw/2+0.5f);
		py = (int)(AngleSurfaceView.roHeight/2-ph/2+0.5f);
		py = py<0?0:py;
	}

	@Override
	public void added()
	{
		doDraw = true;
		super.added();
	}

	@Override
	public void draw(GL10 gl)
	{
		if(AngleSurfaceView.roWidth==0)
			return;
		if(mLayoutWidth!=AngleSurfaceView.roWidth)
			layout();

		G.bindTexture(Game.mButtonsTexture, gl, GL10.GL_NEAREST);
		gl.glColor4f(1,1,1,1);
		G.draw(gl, bg, 0,0,AngleSurfaceView.roWidth,AngleSurfaceView.roHeight);

		aTitle.mPosition.mX=px+cw;
		aTitle.mPosition.mY=py+aTitle.getHeight()+10;
		aTitle.color(0.0f,0.0f,0.0f,0.6f);
		aTitle.draw(gl);
		aTitle.mPosition.mX-=2;
		aTitle.mPosition.mY-=2;
		aTitle.color(1.0f,1.0f,1.0f,1.f);
		aTitle.draw(gl);

		aText.mPosition.mX=px+cw;
		aText.mPosition.mY=py+aTitle.getHeight()*2;
		aText.color(0f,0.2f,0.3f,1.f);
		aText.draw(gl);

		doDraw=false;
		super.draw(gl);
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
	public boolean onTouchEvent(MotionEvent event)
	{
		if(event.getAction()==MotionEvent.ACTION_UP)
			m_parent.hideAbout();
		return true;
	}
}
