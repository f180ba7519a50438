/*
 * Background render loop: while the run flag is set it locks the holder's canvas, has the view
 * draw onto it under the holder's lock, posts the canvas and pauses about a millisecond; the view
 * sets the flag before start and clears it to end the loop.
 */
package com.brisavel.slideshow2;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.util.Log;
import android.view.SurfaceHolder;

public class SlideshowSurfaceThread extends Thread 
{
    private SurfaceHolder surfaceHolder;
    private SlideshowSurfaceView view;
    private boolean run;

    public SlideshowSurfaceThread(SurfaceHolder surfaceHolder, SlideshowSurfaceView view) 
    {
        super();
        this.surfaceHolder = surfaceHolder;
        this.view = view;
        
        this.run = false;
    }

    public void setRunning(boolean run) 
    {
        this.run = run;
    }

    @SuppressLint("WrongCall")
	@Override
    public void run() 
    {
        while (run)       
        {
            Canvas c = null;
            try 
            {
                c = surfaceHolder.lockCanvas(null);
                synchronized (surfaceHolder) 
                {
                	// The flag is checked again inside the lock, so drawing is skipped if stopping
                	// was requested while waiting for the canvas.
                	if (run) view.onDraw(c);
                }
                sleep(1);
            } 
            catch (Exception e)			 
            {
            	Log.i("", e.toString());
            } 
            finally 
            {
            	// Only a canvas that was actually locked may be posted.
            	if (c != null) 
            	{
                    surfaceHolder.unlockCanvasAndPost(c);
                }
            }
        }
    }
}
