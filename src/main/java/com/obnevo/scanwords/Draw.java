/*
 * Draws plain filled rectangles and lines with OpenGL ES client vertex arrays. The coordinates go
 * into direct buffers in native byte order, which GL reads. An instance builds its quad buffer
 * once and draws it in half-transparent green, while the static helpers build a new buffer on
 * every call. drawLine and draw turn texturing off and then back on, and square leaves texture
 * state to the caller.
 */
package com.obnevo.scanwords;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Draw 
{
	private FloatBuffer vertexBuffer;
	private float[] vertices;
	
	public 	Draw(float x, float y, float w, float h)
	{
		// The corners are listed as (x,y+h), (x,y), (x+w,y+h), (x+w,y), so the triangle strip's
		// two triangles cover the rectangle without a gap.
		vertices=new float[] {x,
							   y+h,
							   0,
							   
							   x,
							   y,
							   0,
							   
							   x+w,
							   y+h,
							   0,
							
							   x+w,
							   y,	   
							   0};

		// Four bytes per float. GL needs native byte order to read the values, and position(0)
		// rewinds the buffer after put so reading starts at the first vertex.
		ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
	        vbb.order(ByteOrder.nativeOrder());
	        vertexBuffer = vbb.asFloatBuffer();
	        vertexBuffer.put(vertices);
	        ((Buffer) vertexBuffer).position(0);
	}
	
	public static void drawLine(GL10 gl, float x0, float y0, float x1, float y1, float r, float g, float b, float a)
	{
		float[] ver={x0,y0,x1,y1};
		ByteBuffer vbb = ByteBuffer.allocateDirect(ver.length * 4);
	        vbb.order(ByteOrder.nativeOrder());
	        FloatBuffer vb = vbb.asFloatBuffer();
	        vb.put(ver);
	        ((Buffer) vb).position(0);

	        gl.glDisable(GL10.GL_TEXTURE_2D);
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY); //Включено использование массива вершин
	        gl.glColor4f(r,g,b,a);
	
	        // Two components per vertex, so the four floats are the two endpoints of the line.
	        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vb);
	        gl.glDrawArrays(GL10.GL_LINES, 0, 2);
	        
	        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY); //Отключено использование массива вершин
		    // Turns texturing back on after the call, even if it was off before.
		    gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glEnable( GL10.GL_TEXTURE_2D);
	}
	
	public static void square(GL10 gl, float x0, float y0, float x1, float y1, float r, float g, float b, float a)
	{
		float[] vertices={x0,
							y1,
							0,
	   
				            x0,
				            y0,
				            0,
				            	  
				            x1,
				            y1,
				            0,
			
				            x1,
				            y0,	   
				            0};		
		   ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
		   vbb.order(ByteOrder.nativeOrder());
		   FloatBuffer vb = vbb.asFloatBuffer();
		   vb.put(vertices);
		   ((Buffer) vb).position(0);
		   
		    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY); //Включено использование массива вершин
	        gl.glColor4f(r,g,b,a);
	
	        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vb);
	        // vertices.length/3 = 12/3 = 4 vertices of three components each.
	        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertices.length/3);
	        
	        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY); //Отключено использование массива вершин
	        ((Buffer) vb).clear();
	}
	
	public void draw(GL10 gl) 
	{
        gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY); //Включено использование массива вершин
        gl.glColor4f(0.0f,1.0f,0.0f,0.5f);

        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertices.length/3);
        
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY); //Отключено использование массива вершин
	    gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnable( GL10.GL_TEXTURE_2D);
	}
}
