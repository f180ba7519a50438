/*
 * Builds an MP4 slideshow from photo paths and an optional MP3 on a worker thread, while the UI
 * thread shows a progress bar. onCreate reads the job settings from the intent extras. Once init
 * succeeds, the listener binds the views and calls encode. The worker sends stage messages to a
 * handler on the UI thread; each message raises the ceiling that progressUpdater creeps the bar
 * toward. The UI thread and the worker share encoder, decodeAudio and the thread's bCancel flag,
 * and abort cancels the thread, clears the cache and finishes the activity.
 */
package com.brisavel.slideshow2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brisavel.codecs.MP3toPCM;
import com.brisavel.codecs.PCM_FadeInOut;
import com.brisavel.fragments.FragmentSettings;
import com.brisavel.sollara.AlbumUtils;
import com.brisavel.sollara.FileUtils;
import com.brisavel.sollara.SollaRaActivityAds;
import com.brisavel.sollara.OnInitListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class SaveActivity extends SollaRaActivityAds
{
	/**
	 * Bound only in onInitSuccessful, so progressBar stays null until then; the stage handler and
	 * progressUpdater both check it before touching any view.
	 */
	LinearLayout buttonCancel;
	ProgressBar  progressBar; 
	TextView     textViewMessage;
	TextView     textViewPercent1; 
	TextView     textViewPercent2;
	
	/**
	 * Created by the worker thread; progressUpdater polls it for per-photo text and
	 * EncodeThread.cancel() stops it, so both check for null first.
	 */
	Encoder encoder = null;
	
	/**
	 * Extra names read in onCreate; the launching intent has to store its values under these keys.
	 */
	public static String PHOTOS_KEY            = "photos_key";
	public static String SAMPLE_RATE_KEY       = "sample_rate_key";
	public static String NUM_CHANNEL_COUNT_KEY = "num_channel_count_key";
	public static String MP3_PATH_KEY          = "mp3_path_key";
	public static String LOOP_KEY              = "loop_key";
	public static String FADE_OUT_KEY          = "fade_out_key";
	public static String TOTAL_TIME_KEY        = "total_time_key";
	public static String VIDEO_WIDTH_KEY       = "video_width_key";
	public static String VIDEO_HEIGHT_KEY      = "video_height_key";
	public static String DURATION_BY_FRAME_KEY = "duration_by_frame_key";
	public static String DURATION_FADE_KEY     = "duration_fade_key";
	public static String SWAP_COLORS_KEY       = "swap_colors_key";
	
	String [] photos  = null;  // Array of photos for making a slideshow movie. 
	/**
	 * Falls to 0 when the photos extra is missing, which encode treats as too few photos.
	 */
	int       numPhotos = 0;
	int       sampleRate       = 0;
	int       numChanelCount   = 0;
	/**
	 * Either a resource name that getIdentifier can resolve or a file path; the worker replaces a
	 * resolved resource name with the path of its cache copy.
	 */
	String    MP3_PATH         = null;
	boolean   loop             = false;
	boolean   fadeOut          = false;
	long      h264TrackDuration = 0;
	int       videoWidth  = 0;
	int       videoHeight = 0;
	int       durationByFrame = 0; 
	int       durationFade    = 0; 
	boolean   swapColors      = false;
	
	/**
	 * Set by the worker, and cancelled from EncodeThread.cancel if a cancel arrives while audio is
	 * decoding.
	 */
	MP3toPCM decodeAudio = null;
	
	/**
	 * Stage codes sent by the worker to the handler built in encode; each of the first three sets
	 * a new maxProgress.
	 */
	final int PROCESS_AUDIO = 1;
	final int PROCESS_PHOTOS = 2;
	final int PROCESS_OPEN_VIDEO = 4;
	final int PROCESS_END = 5;
	final int PROCESS_CANCEL = 6;
	
	EncodeThread thread = null;  
    /**
     * bCancel is volatile because abort sets it from the UI thread while the worker reads it
     * between steps.
     */
    class EncodeThread extends Thread {
    	volatile boolean bCancel = false;
    	
        void cancel() {
        	bCancel = true;
        	if(encoder!= null) encoder.cancel();
        	if(decodeAudio!= null) decodeAudio.cancel(); 
        	Message msg = Message.obtain();
			msg.what = PROCESS_CANCEL;
			handler.sendMessage(msg);
        }
    }
      
    /**
     * Runs the repeating progressUpdater posts, all of which onDestroy removes.
     */
    private final Handler handler = new Handler();
    
    /**
     * Ceiling that progressUpdater moves the bar toward one step at a time; it is 0 until the
     * first stage message arrives.
     */
    int maxProgress = 0; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
    	Bundle bundle = intent.getExtras();
    	
    	photos = bundle.getStringArray(PHOTOS_KEY);
    	numPhotos = photos == null ? 0 : photos.length;
    	sampleRate       = bundle.getInt(SAMPLE_RATE_KEY);
    	numChanelCount   = bundle.getInt(NUM_CHANNEL_COUNT_KEY);
    	MP3_PATH         = bundle.getString(MP3_PATH_KEY);
    	loop             = bundle.getBoolean(LOOP_KEY);
    	fadeOut          = bundle.getBoolean(FADE_OUT_KEY);
    	h264TrackDuration = bundle.getLong(TOTAL_TIME_KEY);
    	videoWidth  = bundle.getInt(VIDEO_WIDTH_KEY);
    	videoHeight = bundle.getInt(VIDEO_HEIGHT_KEY);
    	durationByFrame = bundle.getInt(DURATION_BY_FRAME_KEY);
    	durationFade = bundle.getInt(DURATION_FADE_KEY);
    	swapColors = bundle.getBoolean(SWAP_COLORS_KEY);
        
	    // The views exist only after init completes, so binding them and starting the encode both
	    // wait for this callback.
	    setInitListener(new OnInitListener() {
		    	@Override
		    	public void onInitSuccessful() {
		    		
		    		buttonCancel = (LinearLayout)findViewById(R.id.buttonCancelEncode);
					buttonCancel.setOnClickListener(new View.OnClickListener() {							
						@Override
						public void onClick(View v) {
							abort("");
						}
					});
					
					textViewMessage = (TextView)findViewById(R.id.textViewMessage);
		    		textViewPercent1 = (TextView)findViewById(R.id.textViewPercent1);
		    		textViewPercent2 =(TextView)findViewById(R.id.textViewPercent2);
		    		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		    		
		    		encode();
		    	}
		});
        
	    init(false, savedInstanceState, R.layout.activity_save, R.id.adView, null, getString(R.string.app_name), 1,
	    		7, false, 
	    		-1, 0, 0, BANNER_TYPE_RECTANGLE);      
	   
	    ActionBar actionBar = getSupportActionBar();
	    actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE); 
	    actionBar.setTitle(R.string.save_video);		

	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
		boolean consumed = false;
		// Only the home arrow is handled; any other item returns false.
		switch (item.getItemId()) 
		{
			// Home arrow on action bar
			case android.R.id.home:
				consumed = true;
				abort("");
		}
		return consumed;
    }
	    	    
	void encode()
	{
		// With fewer than three photos the flag is reset and the activity closes without starting
		// a thread.
		if (numPhotos < 3)
		{
			String message = getString(R.string.need_three_photos);
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			FragmentSettings.setDeviceIncompatible(this, false);
			finish();
		}
		else
		{
			// Deletes leftover temporary files from an earlier run before new ones are created.
			trimCache(false);
			progressUpdater();  // Start the progress updater
			
			// Created on the UI thread inside encode, so handleMessage runs there even though the
			// worker sends the messages.
			final Handler handler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					if (progressBar != null) 
					{
						if (msg.what == PROCESS_AUDIO){
							textViewMessage.setText(getString(R.string.processing_audio));
							// PROCESS_AUDIO is the first stage, so the bar restarts at zero with a
							// ceiling of 25.
							progressBar.setProgress(0);  // This called first so go to zero
							maxProgress = 25;
						}
						else if (msg.what == PROCESS_PHOTOS) {
							textViewMessage.setText(getString(R.string.processing_photos));
							maxProgress = 90;
						}
						else if (msg.what == PROCESS_OPEN_VIDEO){
							textViewMessage.setText(getString(R.string.opening_video));
							maxProgress = 99;
						}
						else if (msg.what == PROCESS_END){
							// Jumps straight to 100 instead of waiting for the updater, then
							// closes the activity.
							progressBar.setProgress(100);
							finish();
						}
						else if (msg.what == PROCESS_CANCEL){
							textViewMessage.setText("");
						}
						
						// Refreshes both percent labels after every message, including the
						// stage-only ones.
						textViewPercent1.setText(progressBar.getProgress() + "%");  
						textViewPercent2.setText(progressBar.getProgress() + "/" + progressBar.getMax());
					}
									
					super.handleMessage(msg);
				}
			};
			
			thread = new EncodeThread()
			{
			    @Override
			    public void run()
			    {
			    	Message msg;
					
					msg = Message.obtain();
					msg.what = PROCESS_AUDIO;
					handler.sendMessage(msg);
					
					String PCM_PATH = null;
					// Uncompressed PCM rate in bits per second; for example, 44100 Hz × 2 channels
					// × 16 = 1,411,200.
					int bitRate = sampleRate * numChanelCount * 16;
					
			    	if (MP3_PATH != null && !MP3_PATH.equals(""))
					{
						// Create temporary PCM file reference:
			    		File PCM_FILE;
						// Removes any stale audio.pcm so the decoder writes into a fresh file.
						PCM_FILE = new File(getCacheDir(), "audio.pcm");
						PCM_FILE.delete();
						PCM_FILE = new File(getCacheDir(), "audio.pcm");
						if (PCM_FILE != null)
						{
							PCM_PATH = PCM_FILE.getAbsolutePath();
							
							// Copy MP3 from resource to a temporary file:
							int id = getResources().getIdentifier(MP3_PATH, null, null);
							// getIdentifier returns 0 when the name does not resolve, and the path
							// is then used as an ordinary file path.
							if (id > 0)
							{
								File MP3_FILE;
								new File(getCacheDir(), "audio.mp3").delete();  // Delete old temp MP3 file if it exists
								MP3_FILE = new File(getCacheDir(), "audio.mp3");
								InputStream in = getResources().openRawResource(getResources().getIdentifier(MP3_PATH, null, null));
								FileUtils.inputStreamToFile(in, MP3_FILE);
								// From here on the decoder reads the cache copy instead of the
								// resource.
								MP3_PATH = MP3_FILE.getAbsolutePath();
							}
					
						
				        	// Decode the MP3 to a temporary PCM file:
				        	decodeAudio = new MP3toPCM(MP3_PATH, PCM_PATH, h264TrackDuration, sampleRate, numChanelCount, loop);
				        
				         	// Check for error:
				        	Exception error = decodeAudio.getError();
				        	// A decode error aborts the whole job with a toast; nothing else is
				        	// encoded.
				        	if (error != null)
				        	{
				        		abort(getString(R.string.could_not_open_mp3_file));
				        		return;
				        	}
				         
				        	// Cancel is checked after each long step so the worker stops before
				        	// starting the next one.
				        	if (bCancel) 
				        	{
				        		abort("");
				        		return;
				        	}
				        	
				        	// The decoder's reported rate replaces the requested one for the
				        	// encoder, but bitRate was already computed from the requested rate.
				        	sampleRate = decodeAudio.getSampleRate();
				        	
				        	if (bCancel) 
				        	{
				        		abort("");
				        		return;
				        	}
				        	
				        	if (fadeOut)
				        	{
				        		// Delete old audio_fade.pcm file if it exists:
								new File(getCacheDir(), "audio_fade.pcm").delete();
								
								// Create temporary PCM_fade file reference:
								String PCM_PATH_fade = (new File(getCacheDir(), "audio_fade.pcm")).getAbsolutePath();
								
								// Fade out PCM:
								new PCM_FadeInOut(PCM_PATH, PCM_PATH_fade, sampleRate, numChanelCount);
								// The encoder then reads the faded file instead of the plain
								// decoded one.
								PCM_PATH = PCM_PATH_fade;
				        	}

						}
					}
					
					// When there is no MP3, PCM_PATH stays null and the encode goes on with that
					// null path.
					if (bCancel) 
		        	{
		        		abort("");
		        	}
					else
					{
						// Tell preferences that the encoder and hardware decoder are being used:
			        	FragmentSettings.setDeviceIncompatible(SaveActivity.this, true);
						
						// Report that the photos are being processed:
			    		msg = Message.obtain();
						msg.what = PROCESS_PHOTOS;
						msg.arg1 = 0;
			    		handler.sendMessage(msg);
			    		
			    		// Set up the video encoder and encode the photos:
			    		encoder = new Encoder(videoWidth, videoHeight, photos, 
			    				durationByFrame, durationFade, getCacheDir(), swapColors);
			    		// A non-null message names the photo that failed and is passed into the
			    		// toast text.
			    		String errorMessage = encoder.getErrorMessage();
			    		if (errorMessage != null)
		            	{
		            		abort(getString(R.string.could_not_open_photo, errorMessage));
		            		return;
		            	}
			    		
			    		
						File MP4_FILE;
						try{
							// The output file comes from AlbumUtils; if it cannot be created, the
							// job aborts before any encoding.
							MP4_FILE = AlbumUtils.createVideoFile(getString(R.string.app_name));
						}catch(IOException ex){
							abort(getString(R.string.could_not_create_video_temporary_file));
							return;
						}	
			             
			    		// A cancel that came before encoder was set stops it here.
			    		if (bCancel) encoder.cancel();
			    		// start returns the finished file, or null on failure, which is handled
			    		// below as an error.
			    		MP4_FILE = encoder.start(MP4_FILE, PCM_PATH, sampleRate, numChanelCount, bitRate);
			    					    		
			    		if (MP4_FILE == null)
			    		{
			    			abort(getString(R.string.could_not_create_video_temporary_file));
			    			return;
			    		}
			    		else
			    		{
			    			if (bCancel) 
			             	{
			             		abort("");
			             		return;
			             	}
			    			
					    	// Tell preferences that the encoder and hardware decoder are not being used:
				        	FragmentSettings.setDeviceIncompatible(SaveActivity.this, false);
				        	
					    	if (bCancel) 
			             	{
			             		abort("");
			             		return;
			             	}	
		             		
			            	// Inform the Gallery app that a new video has taken place:
					    	msg = Message.obtain();
							msg.what = PROCESS_OPEN_VIDEO;
							msg.arg1 = 0;
				    		handler.sendMessage(msg);
					    	// Registers the new video so gallery apps can find it, then opens it
					    	// in a viewer through ACTION_VIEW.
					    	AlbumUtils.galleryAddPic(SaveActivity.this, MP4_FILE);
					     
					    	// Create intent:
							Intent intentVideo = new Intent();
							intentVideo.setAction(Intent.ACTION_VIEW);
							intentVideo.setDataAndType(Uri.fromFile(MP4_FILE), "video/*");
							startActivity(intentVideo);
							
							// Clear temporarily created files:
							trimCache(false);
							
							// Set the progress to 100 and close the activity
							msg = Message.obtain();
							// Sent last, after the cache is cleared, so the activity finishes only
							// once the temporary files are gone.
							msg.what = PROCESS_END;
							msg.arg1 = 0;
				    		handler.sendMessage(msg);
			    		}
									
					}
				}
			};
			thread.start();
		}
	}
	
	/**
	 * Called from the cancel button, home, back and the worker's error paths. It toasts when the
	 * message is not empty, stops the thread, deletes the cache and resets the incompatibility
	 * flag, then finishes.
	 */
	private void abort(String toastMessage)
    {
    	if (!toastMessage.equals("")) showToast(toastMessage);
    	if (thread != null) thread.cancel();
    	trimCache(true);
    	finish();
    }
	
	/**
	 * Deletes depth first, because a directory can only be removed once it is empty. It stops and
	 * returns false at the first child that fails; a plain file is simply deleted.
	 */
	public static boolean deleteDir(File dir) {

	    if (dir!= null && dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i=0; i<children.length; i++) {
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success) {
	                return false;
	            }
	        }
	    }

	    // Removes the directory itself too, so trimCache deletes the whole cache folder.
	    return dir.delete();
	}
	
	/**
	 * The flag reset is done only on abort paths. Any exception during deletion is ignored so
	 * cleanup never stops an abort or finish.
	 */
	public void trimCache(boolean bIncompatible) {
		   
	     if(bIncompatible) FragmentSettings.setDeviceIncompatible(this, false);
		
	      try {
	         File dir = this.getCacheDir();
	         if(dir!= null && dir.isDirectory())
	         {
	            deleteDir(dir);
	         }
	      } catch (Exception e) {}
	}
 
    /**
     * Advances the bar by one point per call until it reaches maxProgress, shows the encoder's
     * per-photo text, and reposts itself. The chain stops only when progressBar is null or
     * onDestroy removes the posts.
     */
    private void progressUpdater()
    {
       if (progressBar != null)
       {
         if (progressBar.getProgress() < maxProgress){
        	 progressBar.setProgress(progressBar.getProgress() + 1);
	     	 textViewPercent1.setText(progressBar.getProgress() + "%");  
	     	 textViewPercent2.setText(progressBar.getProgress() + "/" + progressBar.getMax());
         }
        
         if (encoder != null)
         {
        	 String progressPhotos = encoder.getProgress();
        	 // An empty string means there is no per-photo text yet, and the current stage label
        	 // stays.
        	 if (!progressPhotos.equals(""))
        	 {
        		 textViewMessage.setText(getString(R.string.processing_photos) + progressPhotos);
        	 }
         }
        
         // Schedule the next progress update:
         Runnable notification = new Runnable() {
        	 public void run() { progressUpdater();}
        	};
        	
         // The delay grows with the number of photos, 150 ms per photo:
         int timeForProcess = 5;   // Never less than 5 slide transitions
         // For example, 3 photos give 5 × 150 = 750 ms per step, and 12 photos give 12 × 150 =
         // 1800 ms.
         if (numPhotos >= timeForProcess) timeForProcess = numPhotos;
         handler.postDelayed(notification, timeForProcess * 150);
		}
	}
    
    /**
     * Ends the progress loop, which would otherwise keep rescheduling itself.
     */
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	handler.removeCallbacksAndMessages(null);
    }

    private void showToast(final String message) 
	{
		// abort can run on the worker thread, and a Toast has to be shown from the UI thread.
		runOnUiThread(new Runnable()
		{
            public void run() 
            {
				Toast toast = Toast.makeText(SaveActivity.this, message, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
            }
        });
    }
    
    @Override
    public void onBackPressed() 
    {
    	// abort has already called finish, so super.onBackPressed only repeats the close.
    	abort("");
    	super.onBackPressed();
    }
}
