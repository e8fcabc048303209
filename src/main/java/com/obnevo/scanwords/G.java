/*
 * Static helpers for textured drawing with the OpenGL ES draw-texture extension: bind a texture,
 * set its crop rectangle, then draw at top-left-based screen coordinates, flipped to GL's
 * bottom-up window space through roHeight.
 */
package com.obnevo.scanwords;

import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.angle.AngleTexture;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class G {
    /**
     * Scratch crop array reused by the four-int specTexture, so each call overwrites it.
     */
    private static int [] mTextureIV = new int[4];
        
    public static void bindTexture(AngleTexture bmp, GL10 gl, int filter) 
    {
		// Keeps linking until the texture has a positive hardware id.
		while(bmp.mHWTextureID<=0)
			bmp.linkToGL(gl);
        
        gl.glBindTexture(GL10.GL_TEXTURE_2D, bmp.mHWTextureID);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, filter);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, filter);
    }
    public static void specTexture(int cropX,int cropY,int cropWidth,int cropHeight,GL10 gl)
    {
        mTextureIV[0] = cropX;
        mTextureIV[1] = cropY;
        mTextureIV[2] = cropWidth;
        mTextureIV[3] = cropHeight;
        ((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D,
        		GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureIV, 0); 
    }

    public static void specTexture(int[] rect,GL10 gl)
    {
    	if(rect!=null)
    		((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D,
        		GL11Ext.GL_TEXTURE_CROP_RECT_OES, rect, 0); 
    }
 
    /**
     * This overload uses roHeight-y as the lower edge, so here y marks the bottom of the drawn
     * quad.
     */
    public static void draw(GL10 gl,float x,float y,float width,float height)
    {
    	((GL11Ext)gl).glDrawTexfOES(x,AngleSurfaceView.roHeight-y,0,width,height);
    }
    /**
     * Top-left y becomes bottom-left: with roHeight 480, y 100 and height 18, the lower edge sits
     * at 480-100-18 = 362.
     */
    public static void draw(GL10 gl, int[] crop, float x,float y,float width,float height)
    {
    	specTexture(crop,gl);
    	((GL11Ext)gl).glDrawTexfOES(x,AngleSurfaceView.roHeight-y-(height),0,width,height);
    }
	public static void drawString(GL10 gl, AngleString aMessage, float x, float y) 
	{
        aMessage.mPosition.set(x, y);
        aMessage.draw(gl);
	}
}
