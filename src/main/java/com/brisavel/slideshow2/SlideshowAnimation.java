/*
 * Renders one video frame of a photo slideshow onto a Canvas, for preview or for encoding. A
 * millisecond clock is mapped to a photo index, with each photo lasting durationByFrame and
 * overlapping the next by durationFade. Pan and zoom come from SlideshowSequence, and an alpha
 * fade is layered on top of them. The inner BitmapCacheLoader decodes photos shrunk toward the
 * video size and turned upright, recycles old ones and prefetches the next one on a background
 * thread. Callers run draw repeatedly; setCurrentTime seeks and clearBitmapCache frees the decoded
 * bitmaps.
 */
package com.brisavel.slideshow2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.brisavel.fragments.FragmentPreview;
import com.brisavel.sollara.AlbumUtils;

public class SlideshowAnimation {
	static int ang = 0;

	private int durationByFrame = 0;
	private int durationFade = 0;
	private AnimationSet[] animationSet = {null, null};
	private Transformation[] transformation = {null, null};
	private long currentTime = 0;
	private long time = 0;
	private SlideshowSequence slideshowSequence = null;
	private BitmapCacheLoader bitmapCacheLoader = null;
	/**
	 * Set once the last photo has run its full duration; draw then pins that photo at its final
	 * pose until setCurrentTime clears the flag.
	 */
	private boolean bEnd = false;
	String[] photoPath = null;
	int actualFrame = 0;
	int videoWidth;
	int videoHeight;

	private AlphaAnimation animationNoFade;
	private AlphaAnimation animationFadeIn;	
	
	public SlideshowAnimation(SlideshowSequence slideshowSequence, int videoWidth, int videoHeight, String[] photoPath) {
		this.videoWidth = videoWidth;
		this.videoHeight = videoHeight;
		this.durationByFrame = slideshowSequence.getDurationByFrame();
		this.durationFade = slideshowSequence.getDurationFade();
		this.slideshowSequence = slideshowSequence;
		this.photoPath = photoPath;
		this.actualFrame = 0;
		
		bitmapCacheLoader = new BitmapCacheLoader(this.photoPath);

		// Alpha values here are on Paint's 0 to 255 scale, and draw passes them straight to
		// setAlpha.
		animationNoFade = new AlphaAnimation(255, 255);
		animationNoFade.setDuration(durationByFrame - durationFade * 2);
		animationNoFade.setInterpolator(new LinearInterpolator());

		animationFadeIn = new AlphaAnimation(0, 255);
		animationFadeIn.setDuration(durationFade);
		animationFadeIn.setInterpolator(new AccelerateDecelerateInterpolator());								

		this.currentTime = 0;
		this.bEnd = false;
	    time = System.currentTimeMillis();
	}

	public void clearBitmapCache() {
		if (this.bitmapCacheLoader != null)
			this.bitmapCacheLoader.clearBitmapCache();
	}
	
	/**
	 * Resetting the wall-clock reference stops the next draw from adding stale elapsed time, and
	 * clearing the end flag lets a rewound show play on.
	 */
	public void setCurrentTime(long currentTime) {
		this.currentTime = currentTime;
		time = System.currentTimeMillis();
		this.bEnd = false;
	}

	public long getCurrentTime() {
		return(this.currentTime);
	}

	/**
	 * Returns true once the end is reached. When encoding, each call moves the clock a fixed
	 * integer step per frame at FRAME_RATE, whatever the real time. When playing, it moves by the
	 * wall-clock time since the last call; otherwise the clock holds.
	 */
	public boolean draw(Canvas canvas, boolean bEncode, boolean bPlay) {
		canvas.clipRect(0, 0, this.videoWidth, this.videoHeight);
	    long newTime = System.currentTimeMillis();
	    long elapsedTime = newTime - time;
	    // Refreshed even while paused, so resuming does not jump ahead by the length of the pause.
	    time = newTime;

	    if (bEncode)
    		this.currentTime += 1000 / FragmentPreview.FRAME_RATE;
	    else if (bPlay)
    		this.currentTime += elapsedTime;
	    
        // A new photo starts every durationByFrame minus durationFade ms. Example: 5000 and 1000
        // give a 4000 ms step, so a clock of 8500 is frame 2, 500 ms into its own timeline.
        this.actualFrame = (int) (this.currentTime / (this.durationByFrame - this.durationFade));
        int currentTimeFrame = (int)(this.currentTime - (this.actualFrame * (this.durationByFrame - this.durationFade)));
        
        // Past the last photo, that photo is held and its local time runs on beyond the step. With
        // 3 photos, 13000 gives local 5000, which still plays. 13500 gives 5500, over 5000, so the
        // end flag is set and time stays pinned at 5000 on every later call.
        if (this.actualFrame > slideshowSequence.getNumFrames() - 1) {
        	this.actualFrame = slideshowSequence.getNumFrames() - 1;
    		currentTimeFrame += this.durationByFrame - this.durationFade;
    		if (currentTimeFrame > this.durationByFrame || this.bEnd) {
    			this.bEnd = true;
    			currentTimeFrame = this.durationByFrame;
    		}
        }

    	animationSet[0] = new AnimationSet(false);
    	animationSet[1] = null;
        
    	// Any photo but the first fades in during its first durationFade ms over the previous
    	// photo, which gets a second set at full opacity; at 8500, frame 2 fades in over frame 1.
    	if (this.actualFrame <= slideshowSequence.getNumFrames() - 1 && this.actualFrame > 0 && currentTimeFrame < this.durationFade) {
    		animationSet[0].addAnimation(animationFadeIn);
        	animationSet[1] = new AnimationSet(false);
    	    animationSet[1].addAnimation(animationNoFade);
    	    animationSet[1].setDuration(this.durationByFrame);
    	}
    	else
    		animationSet[0].addAnimation(animationNoFade);
    	animationSet[0].setDuration(this.durationByFrame);

    	Paint paint = new Paint();
		paint.setFilterBitmap(true);

    	int x = canvas.getWidth();
    	int y = canvas.getHeight();
    	paint.setColor(Color.BLACK);
    	canvas.drawRect(0, 0, x, y, paint);    
    	
	    // Evaluating at 0 first makes any animation not yet started take zero as its start, so the
	    // second call reads the pose currentTimeFrame ms in.
	    slideshowSequence.addAnimationFrameToAnimationSet(this.actualFrame, animationSet[0]);
	    this.transformation[0] = new Transformation();
	    animationSet[0].getTransformation(0, this.transformation[0]);
	    animationSet[0].getTransformation(currentTimeFrame, this.transformation[0]);
    	Matrix matrix;

    	// The previous photo is drawn underneath at its own local time, one step later: 500
    	// becomes 4500, the tail of its timeline.
    	if (animationSet[1] != null) {
    		slideshowSequence.addAnimationFrameToAnimationSet(this.actualFrame - 1, animationSet[1]);
    		currentTimeFrame += this.durationByFrame - this.durationFade;
		    this.transformation[1] = new Transformation();
    		animationSet[1].getTransformation(0, this.transformation[1]);
    		animationSet[1].getTransformation(currentTimeFrame, this.transformation[1]);
        	matrix = this.transformation[1].getMatrix();
        	// The bitmap was decoded shrunk by its sample size; enlarging by that size brings it
        	// back toward the full-size dimensions the pan and zoom were built for.
        	matrix.preScale(bitmapCacheLoader.getBitmapSampleSize(this.actualFrame - 1), bitmapCacheLoader.getBitmapSampleSize(this.actualFrame - 1));
        	paint.setAlpha((int)this.transformation[1].getAlpha());
			canvas.drawBitmap(bitmapCacheLoader.getBitmap(this.actualFrame - 1), matrix, paint);
    	}
    	
    	matrix = this.transformation[0].getMatrix();
    	matrix.preScale(bitmapCacheLoader.getBitmapSampleSize(this.actualFrame), bitmapCacheLoader.getBitmapSampleSize(this.actualFrame));
    	paint.setAlpha((int)this.transformation[0].getAlpha());			
		canvas.drawBitmap(bitmapCacheLoader.getBitmap(this.actualFrame), matrix, paint);

	    return(this.bEnd);
	}
	
	/**
	 * Total running time is the photo count times the step, plus one fade: 3 photos give 13000 ms,
	 * so a clock of 6500 shows 50%. The text is empty once the show has ended or when there are no
	 * paths.
	 */
	public String getProgress() {
	    String progress = "";
		if (this.photoPath != null) {
		    if (this.bEnd == false) {
			    int totalTime = this.photoPath.length * (this.durationByFrame - this.durationFade) + this.durationFade;
				int percent = (int)((float)this.currentTime / (float)totalTime * 100);
				if (percent > 100)
					percent = 100; 
				progress = " (" + percent + "%)";
		    }
		}
		return(progress);
	}
	
	/**
	 * Bitmaps indexed like the photo paths. Sample sizes and orientations are read from headers up
	 * front. Pixels are decoded on demand, the next photo is prefetched and older ones are
	 * recycled.
	 */
	private class BitmapCacheLoader {
		private String[] filePath = null;
		private Bitmap[] bitmap = null;
		private int[] bitmapSampleSize = null;
		private boolean[] bitmapLoading = null;
		private int[] bitmapOrientation = null;		

		public BitmapCacheLoader(String[] filePath) {
			this.filePath = filePath;
			this.bitmap = new Bitmap[filePath.length];
			this.bitmapSampleSize = new int[filePath.length];
			this.bitmapLoading = new boolean[filePath.length];
			this.bitmapOrientation = new int[filePath.length];			
			for (int i = 0; i < filePath.length; i++)
				loadBitmapSampleSize(i);
			// The first two photos are decoded now, so the first draw and the first fade need not
			// wait.
			loadBitmap(0);
			if (filePath.length > 1)
				loadBitmap(1);
		}

		public void clearBitmapCache() {
			for (int i = 0; i < this.bitmap.length; i++)
				if (this.bitmap[i] != null) {
					this.bitmap[i].recycle();
					this.bitmap[i] = null;
				}
		}

    	/**
    	 * Takes the smaller of the two rounded ratios, so the decode stays near the video size on
    	 * its closer side. Example: 4000x3000 for a 1280x720 video gives 4 and 3, so 3; a photo
    	 * inside the video size keeps 1.
    	 */
    	private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
    	    final int height = options.outHeight;
    	    final int width = options.outWidth;
    	    int inSampleSize = 1;

    	    if (height > reqHeight || width > reqWidth) {
    	        int heightRatio = Math.round((float)height / (float)reqHeight);
    	        int widthRatio = Math.round((float)width / (float)reqWidth);
    	        
    	        if (heightRatio < widthRatio) 
    	            inSampleSize = heightRatio;
    	        else
        	        inSampleSize = widthRatio;
    	    }
    	    if (inSampleSize < 1) 
        	    inSampleSize = 1;

    	    return inSampleSize;
    	}		
	
    	private void loadBitmapSampleSize(int numFrame) {	    
    		String pathName = this.filePath[numFrame];
    		BitmapFactory.Options bitmapFatoryOptions = new BitmapFactory.Options();
	    	bitmapFatoryOptions.inJustDecodeBounds = true;
	    	BitmapFactory.decodeFile(pathName, bitmapFatoryOptions);
	    	this.bitmapSampleSize[numFrame] = calculateInSampleSize(bitmapFatoryOptions, videoWidth, videoHeight);
	    	this.bitmapOrientation[numFrame] = AlbumUtils.getOrientation(pathName);
	    }
		
		private Bitmap loadBitmap(int numFrame) {
	    	String pathName = this.filePath[numFrame];
	    	BitmapFactory.Options bitmapFatoryOptions = new BitmapFactory.Options();
	    	bitmapFatoryOptions.inSampleSize = this.bitmapSampleSize[numFrame];
	    	int orientation = bitmapOrientation[numFrame];
	    	
	    	if (this.bitmap[numFrame] != null) {
	    		this.bitmap[numFrame].recycle();
	    		this.bitmap[numFrame] = null;
	    	}

	    	if (orientation == 0)
	    		this.bitmap[numFrame] = BitmapFactory.decodeFile(pathName, bitmapFatoryOptions);
	    	else {
	    		// Coger las dimensiones del bitmap original
	    		Bitmap bitmapAux = BitmapFactory.decodeFile(pathName, bitmapFatoryOptions);
	    		int w = bitmapAux.getWidth();
	    		int h = bitmapAux.getHeight();
	    		// Crear un Bitmap acorde a la rotacion
	    		Bitmap rotated;
	    		if (orientation == 90 || orientation == 270)
		    		rotated = Bitmap.createBitmap(h, w, Bitmap.Config.ARGB_8888);
	    		else
	    			rotated = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	    		// Rotar y pintar
	    		Canvas canvas = new Canvas(rotated);
	    		canvas.drawColor(Color.CYAN);
				// Each shift puts the rotated image back in positive space. Rotating 90 about the
				// origin sends the w by h image to x from -h to 0, so shifting by h first lands it
				// on 0 to h. The 180 and 270 cases use (w, h) and (0, w) the same way.
				if (orientation == 90)
					canvas.translate(h, 0);
				else if (orientation == 180)
					canvas.translate(w, h);
				else if (orientation == 270)
					canvas.translate(0, w);
				canvas.rotate(orientation);
	    		canvas.drawBitmap(bitmapAux, 0, 0, null);
	    		// Liberar el bitmap original
	    		bitmapAux.recycle();
	    		// Stored only once drawn, so the draw thread never shows it half done.
	    		this.bitmap[numFrame] = rotated;
	    	}
	    	
	    	return(this.bitmap[numFrame]);
	    }

		public int getBitmapSampleSize(int numFrame) {
			return(this.bitmapSampleSize[numFrame]);
		}
		
		public int getBitmapOrientation(int numFrame) {
			return(this.bitmapOrientation[numFrame]);
		}
		
	    public Bitmap getBitmap(int numFrame) {
	    	// Frames more than two behind are recycled: numFrame 5 frees 0 to 2 and keeps 3 and 4,
	    	// since the previous photo is still drawn during a fade.
	    	for (int i = 0; i < numFrame - 2; i++)
	    		if (this.bitmap[i] != null) {
	    			this.bitmap[i].recycle();
	    			this.bitmap[i] = null;
	    		}
	    	// The current frame loads synchronously if missing. The next one is started on a
	    	// background thread at most once, guarded by bitmapLoading. A missing frame that the
	    	// background thread is decoding waits for it under the lock, so no frame is decoded twice.
	    	if (this.bitmap[numFrame] == null)
	    		synchronized (this) {
	    			if (this.bitmap[numFrame] == null)
	    				loadBitmap(numFrame);
	    		}
	    	if ((numFrame + 1 < this.bitmap.length) && (this.bitmap[numFrame + 1] == null) && (this.bitmapLoading[numFrame + 1] == false)) {
	    		Thread bitmapLoader = new Thread(new BitmapLoader(numFrame + 1));
	    		bitmapLoader.start();
	    	}
	    	return(this.bitmap[numFrame]);
	    }
	    
	    private class BitmapLoader implements Runnable  {
	    	int numFrame;

	    	BitmapLoader(int numFrame) {
	    		this.numFrame = numFrame;
	    		// Set on the calling thread, so a later getBitmap call sees it even before this
	    		// thread runs and starts no second loader.
	    		bitmapLoading[numFrame] = true;
	    	}	    	
	    	
			@Override
			public void run() {
				// The re-check skips the decode if getBitmap already loaded this frame while this
				// thread waited for the lock.
				synchronized (BitmapCacheLoader.this) {
					if (bitmap[numFrame] == null)
						loadBitmap(numFrame);
				}
			}	    	
	    }
	}
}
