package com.obnevo.scanwords;

import android.content.Context;
import android.view.MotionEvent;

import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.dorvifen.R;

import javax.microedition.khronos.opengles.GL10;

/**
 * Full-screen credits overlay over the splash. Any tap closes it.
 */
public class About extends ScreenObject
{
	Context mContext;
	AngleSurfaceView mGLSurfaceView;
	SplashScreen m_parent;
	AngleString aTitle;
	AngleString aText;

	// Texture crop rectangles for the frame parts, as in Dialog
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

		G.draw(gl,left_top_c, px,py,cw,cw);
		G.draw(gl,right_top_c, px+pw-cw,py,cw,cw);
		G.draw(gl,left_bot_c, px,py+ph-cw,cw,cw);
		G.draw(gl,right_bot_c, px+pw-cw,py+ph-cw,cw,cw);

		G.draw(gl,top_line, px+cw,py,pw-cw*2,cw);
		G.draw(gl,bot_line, px+cw,py+ph-cw,pw-cw*2,cw);

		G.draw(gl,left_line, px,py+cw-1,left_line[2],ph-cw*2+2);
		G.draw(gl,right_line, px+pw-right_line[2],py+cw,right_line[2],ph-cw*2+2);

		G.draw(gl,bg_line, px+4,py+cw,pw-right_line[2]-left_line[2],ph-cw*2+1);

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
