/*
 * Plans each photo's motion for the slideshow. For every file it reads the image bounds, the
 * stored orientation and, on a small RGB_565 decode, at most one face. From these it builds a
 * frame holding pan and zoom animations that cover the video size. Frames are kept in input order,
 * and SlideshowAnimation asks for them by index and adds their animations to its own sets on each
 * draw. The pan ends on the face's quadrant, or is chosen at random from a fixed seed when no face
 * is found.
 */
package com.brisavel.slideshow2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.media.FaceDetector;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.brisavel.sollara.AlbumUtils;

import java.util.ArrayList;
import java.util.Random;

public class SlideshowSequence {
	public ArrayList<SlideshowAnimationFrame> slideshowAnimatinFrame = null;
	private int durationByFrame = 0;
	private int durationFade = 0; 
	private long randomSeed = 0; 
	private Random random = null;
	String errorMessage = null;
	int videoWidth;
	int videoHeight;
	
	/**
	 * The durations are stored before any frame is built, because each frame's animations read
	 * them. Loading stops at the first unreadable file, so getNumFrames can be smaller than the
	 * path count.
	 */
	public SlideshowSequence(int durationByFrame, int durationFade, String[] aFilePath, int videoWidth, int videoHeight) {
		this.videoWidth = videoWidth;
		this.videoHeight = videoHeight;
		this.slideshowAnimatinFrame = new ArrayList<SlideshowAnimationFrame>();		
		this.durationByFrame = durationByFrame;
		this.durationFade = durationFade;
		this.random = new Random(this.randomSeed);
		if (aFilePath != null) {
			for (int i = 0; i < aFilePath.length; i++) {
				addAnimationFromBitmap(aFilePath[i]);
				if (errorMessage != null)
					break;
			}
		}
	}
	
	public String getErrorMessage() {
		return(errorMessage);
	}

	public int getNumFrames() {
		return(slideshowAnimatinFrame.size());
	}

	public int getDurationByFrame() {
		return(this.durationByFrame);
	}
	
	public int getDurationFade() {
		return(this.durationFade);
	}
	
	private void addAnimationFrame(int videoWidth, int videoHeight, int fromX, int toX, int fromY, int toY, float fromZ, float toZ, float fromAngle, float toAngle) {
		SlideshowAnimationFrame slideshowAnimationFrame = new SlideshowAnimationFrame(videoWidth, videoHeight, fromX, toX, fromY, toY, fromZ, toZ, fromAngle, toAngle);
		this.slideshowAnimatinFrame.add(slideshowAnimationFrame);
	}
	
	public void addAnimationFrameToAnimationSet(int numFrame, AnimationSet animationSet) {
		SlideshowAnimationFrame slideshowAnimationFrame = this.slideshowAnimatinFrame.get(numFrame);
		if (slideshowAnimationFrame.translateAnimation != null)
			animationSet.addAnimation(slideshowAnimationFrame.translateAnimation);
		if (slideshowAnimationFrame.scaleAnimation != null)
			animationSet.addAnimation(slideshowAnimationFrame.scaleAnimation);
		// the rotation is not added here; the bitmaps are already rotated when loaded
	}
	
	public void addAnimationFromBitmap(String pathName) {
		// Reseeding when the list is empty makes the random pans come out the same for the same
		// list of photos.
		if (slideshowAnimatinFrame.size() == 0)
			random.setSeed(randomSeed);

		BitmapFactory.Options bitmapFatoryOptions = new BitmapFactory.Options();			
		bitmapFatoryOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pathName, bitmapFatoryOptions);
		int originalWidth = bitmapFatoryOptions.outWidth;
		int originalHeight = bitmapFatoryOptions.outHeight;
		if (originalWidth <= 0 || originalHeight <= 0) {
			errorMessage = pathName.substring(pathName.lastIndexOf("/") + 1);
			return;
		}
		
		int width = originalWidth;
		int height = originalHeight;		
		int reqWidth = 400;
		int reqHeight = 400;
		// Halves until either side is at most 400, then uses the ratio as the sample size for face
		// detection. Example: 4000x3000 becomes 500x375, giving inSampleSize 8.
		while (width > reqWidth && height > reqHeight) {
			width /= 2;
			height /= 2;
		}
		bitmapFatoryOptions.inSampleSize = bitmapFatoryOptions.outWidth / width;
		bitmapFatoryOptions.inJustDecodeBounds = false;
        // FaceDetector works on RGB_565 bitmaps.
        bitmapFatoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap bitmap = BitmapFactory.decodeFile(pathName, bitmapFatoryOptions);			        
		FaceDetector.Face[] faces = new FaceDetector.Face[1];
		FaceDetector faceDetector = new FaceDetector(bitmap.getWidth(), bitmap.getHeight(), faces.length);
		faceDetector.findFaces(bitmap, faces);
	    PointF pointEyes = new PointF();
		// quadrant of the detected face: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right, -1 none
	    int point = -1;
		if (faces[0] != null) {
			faces[0].getMidPoint(pointEyes);
            if (pointEyes.x > (bitmap.getWidth() / 2)) {
                if (pointEyes.y > (bitmap.getHeight() / 2))
                    point = 3;
                else
                    point = 1;
            }
            else {
                if (pointEyes.y > (bitmap.getHeight() / 2))
                    point = 2;
                else
                    point = 0;
            }
        }
		bitmap.recycle();
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		bitmap = BitmapFactory.decodeFile(pathName, o);
		int bitMapWidth = o.outWidth;
		int bitMapHeight = o.outHeight;			
		int orientation = AlbumUtils.getOrientation(pathName);
		// The face was found on the unrotated photo: its quadrant turns with the photo.
		if (point >= 0 && orientation > 0)
			point = new int[][] { { 1, 3, 0, 2 }, { 3, 2, 1, 0 }, { 2, 0, 3, 1 } }[orientation / 90 - 1][point];
		float angleFrom = orientation;
		float angleTo = orientation;
		
		float zoomFrom;
		float zoomTo;
		// The sides are swapped for 90 and 270 because the loaded bitmap is redrawn upright.
		if (orientation == 90 || orientation == 270) {
			int aux = bitMapWidth;
			bitMapWidth = bitMapHeight;
			bitMapHeight = aux;
		}
		// Cover scale: the larger ratio makes the photo fill the video on both axes. Example:
		// 4000x3000 in 1280x720 gives max(0.32, 0.24) = 0.32, and zoomTo becomes 0.42, so the
		// photo zooms in over the frame.
		float zoom = Math.max((float) this.videoWidth / bitMapWidth, (float) this.videoHeight / bitMapHeight);

		zoomFrom = zoom;
		zoomTo = zoom;

		zoom += 0.1f;
		
		boolean bZoomFrom = true;
		if (bZoomFrom == true)
			zoomTo = zoom;
		else
			zoomFrom = zoom;

		int fromX = 0;
		// Video size divided by the zoom is the number of photo pixels visible; minus the photo
		// size, it is the negative offset, in photo pixels, of the far edge. Example: 1280 / 0.42
		// is 3047, minus 4000 gives -953.
		int toX = (int)(this.videoWidth / zoomTo) - bitMapWidth;
		int fromY = 0;
		int toY = (int)(this.videoHeight / zoomTo) - bitMapHeight;

		// With a face, the pan ends at the face's corner. Offset 0 is the left or top edge and the
		// negative offset the right or bottom edge, so quadrant 0 moves from the far offsets to 0,
		// and quadrant 3 from 0 to the far ones.
		switch (point){
		case 0:
			if (bZoomFrom) {
				fromX = (int)(this.videoWidth / zoomFrom) - bitMapWidth;
				toX = 0;
				fromY = (int)(this.videoHeight / zoomFrom) - bitMapHeight;
				toY = 0;
			}
			break;
			
		case 1:
			if (bZoomFrom) {
				fromX = 0;
				toX = (int)(this.videoWidth / zoomTo - bitMapWidth);
				fromY = (int)(this.videoHeight / zoomFrom) - bitMapHeight;
				toY = 0;
			}
			break;

		case 2:
			if (bZoomFrom) {
				fromX = (int)(this.videoWidth / zoomFrom - bitMapWidth);
				toX = 0;
				fromY = 0;
				toY = (int)(this.videoHeight / zoomTo) - bitMapHeight;
			}
			break;
			
		case 3:
			if (bZoomFrom) {
				fromX = 0;
				toX = (int)(this.videoWidth / zoomTo) - bitMapWidth;
				fromY = 0;
				toY = (int)(this.videoHeight / zoomTo) - bitMapHeight;
			}
			break;
			
		default:
			// With no face, each axis on its own either starts at the far offset and returns to 0,
			// or keeps the defaults set above.
			if (this.random.nextBoolean() == true) {
				fromX = (int)(this.videoWidth / zoomFrom) - bitMapWidth;
				toX = 0;
			}
			
			if (this.random.nextBoolean() == true) {
				fromY = (int)(this.videoHeight / zoomFrom) - bitMapHeight;
				toY = 0;
			}
			 
			break;
		}
		
		addAnimationFrame(bitMapWidth, bitMapHeight, fromX, toX, fromY,toY, zoomFrom, zoomTo, angleFrom, angleTo);
		if (bitmap != null) {
		    bitmap.recycle();
		}
	}

	/**
	 * One photo's motion. Pixel offsets become fractions of the photo size for RELATIVE_TO_SELF
	 * translation. The translation is skipped only when all four fractions are zero, and scale and
	 * rotation only when both ends are the identity.
	 */
	public class SlideshowAnimationFrame {
		int bitmapWidth;
		int bitmapHeight;
		int fromX;
		int toX;
		int fromY;
		int toY;
		float fromZ;
		float toZ;
		float fromAngle;
		float toAngle;
		
        int _width;
        int _height;
        float _fromX;
        float _toX;
        float _fromY;
        float _toY;

		TranslateAnimation translateAnimation;
		ScaleAnimation scaleAnimation;
		RotateAnimation rotateAnimation;

		public SlideshowAnimationFrame(int bitmapWidth, int bitmapHeight, int fromX, int toX, int fromY, int toY, float fromZ, float toZ, float fromAngle, float toAngle) {
			this.bitmapWidth = bitmapWidth;
			this.bitmapHeight = bitmapHeight;
			this.fromX = fromX;
			this.toX = toX;
			this.fromY = fromY;
			this.toY = toY;
			this.fromZ = fromZ;
			this.toZ = toZ;
			this.fromAngle = fromAngle;
			this.toAngle = toAngle;
			
			this._width = this.bitmapWidth;
			this._height = this.bitmapHeight;
			// Example: -953 over a width of 4000 is about -0.238.
			this._fromX = (float)this.fromX / this._width;
			this._toX = (float)this.toX / this._width;
			this._fromY = (float)this.fromY / this._height;
			this._toY = (float)this.toY / this._height;
			
			setTranslateAnimation();
			setScaleAnimation();
			setRotateAnimation();
		}
		
		private void setTranslateAnimation() {
			if (this._fromX != this._toX || this._fromY != this._toY || this._fromX != 0 || this._fromY != 0) {
				this.translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, this._fromX, Animation.RELATIVE_TO_SELF, this._toX, Animation.RELATIVE_TO_SELF, this._fromY, Animation.RELATIVE_TO_SELF, this._toY);
				this.translateAnimation.setDuration(durationByFrame);
				this.translateAnimation.setInterpolator(new LinearInterpolator());
				// Initializing with the photo size lets the relative values resolve to pixels, so
				// -0.238 becomes -953.
				this.translateAnimation.initialize(this._width, this._height, this._width, this._height);
			}
		}
		
		private void setScaleAnimation() {
			if (this.fromZ != this.toZ || this.fromZ != 1) {
				// With no pivot given, the scaling is about the top-left corner.
				this.scaleAnimation = new ScaleAnimation(this.fromZ, this.toZ, this.fromZ, this.toZ);
				this.scaleAnimation.setDuration(durationByFrame);
				this.scaleAnimation.setInterpolator(new LinearInterpolator());
			}
		}		

		private void setRotateAnimation() {
			if (this.fromAngle != this.toAngle || this.fromAngle != 0) {
				this.rotateAnimation = new RotateAnimation(this.fromAngle, this.toAngle);
				this.rotateAnimation.setDuration(durationByFrame);
				this.rotateAnimation.setInterpolator(new LinearInterpolator());
			}
		}		
	}
}
