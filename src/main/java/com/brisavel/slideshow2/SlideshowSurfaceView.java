/*
 * Shows a slideshow preview on a surface. init builds the sequence from the chosen photo paths and
 * settings. surfaceCreated allocates an offscreen bitmap of the preview size and starts the render
 * thread. Each onDraw lets the animation paint that bitmap, then scales it to fit the surface,
 * centred. surfaceDestroyed stops and joins the thread before freeing the bitmap and the animation
 * cache, and playback state and time are set from outside through setPlay and setCurrentTime.
 */
package com.brisavel.slideshow2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.brisavel.fragments.FragmentSelectPhotos;
import com.brisavel.fragments.FragmentSettings;

public class SlideshowSurfaceView extends SurfaceView implements SurfaceHolder.Callback
{
	SlideshowAnimation slideshowAnimation = null;
	SlideshowSequence  slideshowSequence  = null;
	
	private boolean play = false;
	
	int videoWidth;
	int videoHeight;
	
	Bitmap bitmap;
	Canvas canvasBitmap;
	
	public SlideshowSurfaceThread thread;
	
	boolean bEnd  = false;
	Paint   paint = new Paint();
	Matrix  matrix = new Matrix();
	
	String errorMessage = null;
	
	private MainActivity mainActivity;
	
	private String[] FILE_PATH;
	
	public SlideshowSurfaceView(Context context) 
	{
		super(context);
		init(context);
	}

	public SlideshowSurfaceView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init(context);
	}

	public SlideshowSurfaceView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);		
		init(context);
	}
	
	public String getErrorMessage()
	{
		return errorMessage;
	}
	
	private void init(Context context)
	{
		// The context must be a MainActivity; any other context throws ClassCastException here.
		mainActivity = (MainActivity)context;
		
		FILE_PATH = FragmentSelectPhotos.getPhotoPath(mainActivity);
		
		slideshowSequence = new SlideshowSequence(FragmentSettings.getDurationByFrame(mainActivity),
												  FragmentSettings.getDurationFade(mainActivity),
												  FILE_PATH,
												  FragmentSettings.getPreviewVideoWidth(mainActivity),
												  FragmentSettings.getPreviewVideoHeight(mainActivity));
		
		getHolder().addCallback(this);
		
		errorMessage = slideshowSequence.getErrorMessage();
		
		if (errorMessage != null)
		{
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
		videoWidth  = FragmentSettings.getPreviewVideoWidth(mainActivity);
		videoHeight = FragmentSettings.getPreviewVideoHeight(mainActivity);
		
		paint    = new Paint();
		matrix   = new Matrix();
		// Offscreen frame at the preview resolution; the animation draws into it through
		// canvasBitmap, and onDraw scales it onto the screen.
		bitmap   = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888);
		canvasBitmap = new Canvas(bitmap);
		
		thread = new SlideshowSurfaceThread(getHolder(), this);
		thread.setRunning(true);
		thread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		boolean retry = true;
		
		// Clearing the flag before join lets the loop exit; join is retried on interruption so the
		// bitmap is not recycled while the thread may still draw into it.
		thread.setRunning(false);
		
        while (retry) 
        {
            try 
            {
            	thread.join();
                retry = false;
            }
            catch (InterruptedException e) 
            {
            	
            }
        }
        
        videoWidth = 0;
        videoHeight = 0;
		
		paint = null;
		matrix = null;
		
		if (bitmap != null)
		{
			bitmap.recycle();
			bitmap = null;
		}
		
		canvasBitmap = null;
		
		if (slideshowAnimation != null) slideshowAnimation.clearBitmapCache();
	}
	
	@Override
	public void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);
		
		if (slideshowAnimation == null)
		{
			// Created lazily on the render thread's first frame, after surfaceCreated has set
			// videoWidth and videoHeight.
			slideshowAnimation = new SlideshowAnimation(slideshowSequence, videoWidth, videoHeight, FragmentSelectPhotos.getPhotoPath(mainActivity));
		}
		
		// A true result is taken as the end of the slideshow: the bitmap is not copied to the
		// screen, and playback stops.
		if (slideshowAnimation.draw(canvasBitmap, false, play) == false) // updates bitmap
		{
			matrix.reset();
			
		    float scaleWidth = (float)canvas.getWidth() / (float)videoWidth;
		    float scaleHeight = (float)canvas.getHeight() / (float)videoHeight;
		       
		    // Uniform fit: for a 1280x720 preview on a 1080x1920 canvas the scales are 0.84375 and
		    // about 2.667, so scale is 0.84375.
		    float scale = Math.min(scaleWidth, scaleHeight);
			
			matrix.postScale(scale, scale);
			
			float translateX = 0;
			float translateY = 0;
			
			// Centre on the axis with spare room; in that example translateY is (1920 - 607.5) / 2
			// = 656.25.
			if (scaleWidth > scaleHeight)
			{
				translateX = (canvas.getWidth() - videoWidth * scale) / 2;
			}
			else
			{
				translateY = (canvas.getHeight() - videoHeight * scale) / 2;
			}
			
			matrix.postTranslate(translateX, translateY);
			
			canvas.drawBitmap(bitmap, matrix, paint);
		}
		else
		{
			bEnd = true;
			
			play = false;
		}
	}
	
	public void setCurrentTime(long nCurrentTime)
	{
		if (slideshowAnimation != null)
		{
			slideshowAnimation.setCurrentTime(nCurrentTime);
		}
	}
	
	public boolean getPlay()
	{
		return play;
	}
	
	public void setPlay(boolean play)
	{
		this.play = play;
	}
	
	public String[] getFilePath()
	{
		return FILE_PATH;
	}
	
	public long getCurrentTime()
	{
		// Reports 0 until the first frame has created the animation.
		return (slideshowAnimation == null)? 0 : slideshowAnimation.getCurrentTime();
	}
}
