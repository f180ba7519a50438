/*
 * Preview drawn with no slideshow: it fills black and marks the video frame, scaled to fit and
 * centred, with gray lines along its top and bottom edges. The video size comes from settings
 * through the hosting MainActivity, which the context must be.
 */
package com.brisavel.slideshow2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.brisavel.fragments.FragmentSettings;

public class SlideshowNoneView extends View {
	Paint paint = new Paint(); 
	Matrix matrix = new Matrix();
	int videoWidth;
	int videoHeight;
	
    boolean previewAdjusted = false;
	private MainActivity mainActivity;
	
	public SlideshowNoneView(Context context) {
		super(context);
		init(context);
	}
	
	public SlideshowNoneView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SlideshowNoneView (Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		mainActivity = (MainActivity) context;
		videoWidth = FragmentSettings.getVideoWidth(mainActivity);
		videoHeight = FragmentSettings.getVideoHeight(mainActivity);		
	}
	
    @Override
    public void onDraw(Canvas canvas) {
    	 float scaleX;
    	 float scaleY;
    	 float scale;
	     canvas.drawColor(Color.BLACK);	

	     scaleX = (float)canvas.getWidth() / videoWidth;
	     scaleY = (float)canvas.getHeight() / videoHeight;
	     scale = Math.min(scaleX, scaleY);
	     // On the first draw only, a video larger than the view is shrunk to fit and saved as the
	     // preview size, then the scale is recomputed against it. Example: a 1920x1080 video in a
	     // 1080x1920 view gives scale 0.5625, so 1080x607, and the new scale is 1.
	     if (previewAdjusted == false) {
	    	 if (scale < 1.0f) {
	    		 videoWidth = (int)((float)videoWidth * scale);
	    		 videoHeight = (int)((float)videoHeight * scale);
	    	 }
	    	 FragmentSettings.setPreviewVideoWidth(mainActivity, videoWidth);
	    	 FragmentSettings.setPreviewVideoHeight(mainActivity, videoHeight);	    	 
		     scaleX = (float)canvas.getWidth() / videoWidth;
		     scaleY = (float)canvas.getHeight() / videoHeight;
		     scale = Math.min(scaleX, scaleY);	    	 
	    	 previewAdjusted = true;
	     }
	     matrix.reset();
	     matrix.postScale(scale, scale);

		float translateX = 0.0f, translateY = 0.0f;
		// The slack goes to the looser axis; in the example the y offset is (1920 - 607) / 2 =
		// 656.5.
		if (scaleX > scaleY) {
			translateX = (canvas.getWidth() - videoWidth * scale) / 2.0f;
		} else {
			translateY = (canvas.getHeight() - videoHeight * scale) / 2.0f;
		}
	     matrix.postTranslate(translateX, translateY);
	     canvas.concat(matrix);			
			
		float pnt[] = {0, 0, videoWidth, 0, 0, videoHeight, videoWidth, videoHeight};
		paint.setColor(Color.GRAY);
		paint.setStrokeWidth(2);
		canvas.drawLines(pnt, paint);
	 }	
}
