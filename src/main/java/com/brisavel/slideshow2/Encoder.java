package com.brisavel.slideshow2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.brisavel.codecs.AvcEncoder;
import com.brisavel.convert.ARGB2YUV;

import java.io.File;
import java.io.IOException;

/**
 * Draws a slideshow animation frame by frame into a bitmap, converts each frame to the encoder's
 * YUV layout and hands it to AvcEncoder along with the PCM audio parameters.
 */
public class Encoder
{
	// parameters for the encoder
	public final static int CODEC_TIMEOUT_IN_MS = 5000;

	public final static String COMPRESSED_AUDIO_FILE_MIME_TYPE = "audio/mp4a-latm";

	public final static int BUFFER_SIZE = 88200; // 44100 * 2

	private AvcEncoder avcEncoder;

	int videoWidth, videoHeight;

	SlideshowAnimation slideshowAnimation = null;
	SlideshowSequence slideshowSequence;
	String[] photos = null;

	int[] pixels;
	byte[] array;

	private volatile boolean bCancel;

	Bitmap bitmap;
	Canvas canvasBitmap;

	File cacheDir = null;

	String errorMessage = null;

	public MediaFormat outputFormat = null;

	/**
	 * @param videoWidth
	 *            the width of the generated video
	 * @param videoHeight
	 *            the height of the generated video
	 * @param photos
	 *            the path to the source photos to be drawn in a slide show animation
	 * @param swapColors
	 *            true to swap RGB/BGR colors
	 */
	public Encoder(final int videoWidth, final int videoHeight, final String[] photos, final int durationByFrame,
			final int durationFade, final File cacheDir, boolean swapColors)
	{
		this.videoWidth = videoWidth;
		this.videoHeight = videoHeight;
		this.cacheDir = cacheDir;

		this.photos = photos;

		avcEncoder = new AvcEncoder(videoWidth, videoHeight, swapColors, true);

		// One int per ARGB pixel, reused for every frame.
		pixels = new int[videoWidth * videoHeight];
		// YUV 4:2:0 holds a full-size luma plane plus U and V at a quarter size each; 640x480
		// gives 307200 + 153600 = 460800 bytes.
		array = new byte[videoWidth * videoHeight * 3 / 2];

		bitmap = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888);
		canvasBitmap = new Canvas(bitmap);

		slideshowSequence = new SlideshowSequence(durationByFrame, durationFade, photos, videoWidth, videoHeight);

		// Callers should check getErrorMessage right after construction.
		errorMessage = slideshowSequence.getErrorMessage();
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public void cancel()
	{
		// Checked once per frame by the loop in start.
		bCancel = true;
	}

	public MediaFormat getMediaFormat()
	{
		return avcEncoder == null ? null : avcEncoder.getMediaFormat();
	}

	/**
	 * Calling this method will kick off the encoding process.
	 * 
	 * @param MP4_FILE
	 *            the mp4 video file to which the animation will be encoded
	 * @param PCM_FILE
	 *            the raw PCM audio to be added to the video
	 * 
	 * @return the output file, or null if the muxer could not be created or the audio could not
	 *         be encoded
	 */
	public File start(File MP4_FILE, String PCM_FILE, int sampleRate, int numChannels, int bitRate)
	{

		slideshowAnimation = new SlideshowAnimation(slideshowSequence, videoWidth, videoHeight, photos);

		MediaMuxer mux = null;

		try
		{
			mux = new MediaMuxer(MP4_FILE.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		}
		catch (IOException e1)
		{
			// Returns null so the caller can tell the muxer could not be created.
			MP4_FILE = null;
			end();
			return MP4_FILE;
		}

		// draw returns true once the animation has finished, so a sequence that is already done
		// encodes no frames.
		boolean bDone = slideshowAnimation.draw(canvasBitmap, true, false);

		try
		{
			while (bDone == false && !bCancel)
			{

				encodeBitmap(mux, PCM_FILE, sampleRate, numChannels, bitRate, bitmap);

				bDone = slideshowAnimation.draw(canvasBitmap, true, false);

			}
		}
		catch (IOException e)
		{
			// The audio track could not be encoded, so there is no video.
			e.printStackTrace();
			MP4_FILE = null;
		}

		// The muxer is stopped only when the loop ran to completion, and released on every path.
		if (!bCancel && MP4_FILE != null)
		{
			mux.stop();
		}
		mux.release();

		// end recycles the bitmap and closes the encoder on both paths, so an Encoder cannot be
		// started a second time.
		end();
		return MP4_FILE;

	}

	public void encodeBitmap(MediaMuxer mux, String PCM_FILE, int sampleRate, int numChannels, int bitRate,
			Bitmap bitmap) throws IOException
	{

		// A stride equal to videoWidth packs rows without padding, the layout the ARGB2YUV
		// routines read.
		bitmap.getPixels(pixels, 0, videoWidth, 0, 0, videoWidth, videoHeight);

		// The conversion must match the encoder's input color format. Any format not listed here
		// gets no conversion.
		switch (avcEncoder.getColorFormat())
		{
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
			ARGB2YUV.convertI420(videoWidth, videoHeight, array, pixels);
			break;
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
			ARGB2YUV.convertI420SP(videoWidth, videoHeight, array, pixels);
			break;
		case MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar:
			ARGB2YUV.convertI420SPQCOM(videoWidth, videoHeight, array, pixels);
			break;
		}

		avcEncoder.encode(mux, PCM_FILE, sampleRate, numChannels, bitRate, array);

	}

	private void end()
	{
		try
		{
			if (slideshowAnimation != null)
			{
				slideshowAnimation.clearBitmapCache();
				slideshowAnimation = null;
			}

			if (bitmap != null)
			{
				bitmap.recycle();
				bitmap = null;
			}

			avcEncoder.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public String getProgress()
	{
		// Empty before start and after end, because slideshowAnimation is null then.
		String progress = "";

		// Read once: end() may clear the field on the encoding thread meanwhile.
		SlideshowAnimation animation = slideshowAnimation;
		if (animation != null)
			progress = animation.getProgress();

		return progress;
	}

}
