/*
 * Plays a preview of the slideshow: a SlideshowSurfaceView, built on the first play, draws the
 * photos while a MediaPlayer plays the chosen music. The seek bar spans the total time given by
 * getTotalTime. A 100 ms polling loop, started in onActivityCreated, copies the view's current
 * time into the seek bar. Each progress change, whether from the user or from that loop, sets the
 * music volume for the fade-out. A user drag seeks both the view and the player. onActivityCreated
 * must run before the other methods, because it creates the player and looks up the seek bar and
 * activity they use.
 */
package com.brisavel.fragments;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.brisavel.slideshow2.MainActivity;
import com.brisavel.slideshow2.R;
import com.brisavel.slideshow2.SlideshowSurfaceView;

import java.io.IOException;

public class FragmentPreview extends Fragment implements SeekBar.OnSeekBarChangeListener, View.OnClickListener{

	public static int         FRAME_RATE         = 30;
	public static final int KEY_FRAME_INTERVAL = 10;

	SeekBar  seekBar;
	MediaPlayer mediaPlayer;
	/**
	 * Music path last seen by clear; it starts null, so the first clear after a path has been set
	 * reloads the music.
	 */
	String actualMusic = null;

	SlideshowSurfaceView slideshowSurfaceView;

	MainActivity mainActivity;


	private final Handler handler = new Handler();


	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceSte)
	{
		View view = inflater.inflate(R.layout.fragment_preview,
				container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);

		mediaPlayer = new MediaPlayer();

		mainActivity = ((MainActivity)getActivity());

		seekBar = (SeekBar)getView().findViewById(R.id.seekBar);
		seekBar.setOnSeekBarChangeListener(this);
		setTotalTime(getTotalTime(mainActivity));

		ImageButton buttonStop = (ImageButton)getView().findViewById(R.id.buttonStop);
		buttonStop.setOnClickListener(this);

		ImageButton buttonPlay = (ImageButton)getView().findViewById(R.id.buttonPlay);
		buttonPlay.setOnClickListener(this);

		ImageButton buttonPause = (ImageButton)getView().findViewById(R.id.buttonPause);
		buttonPause.setOnClickListener(this);

		primarySeekBarProgressUpdater();
	 }

	@Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

         if (fromUser) {   // We're not interested in programmatically generated changes to
                 // the progress bar's position.
        	 if (slideshowSurfaceView != null) slideshowSurfaceView.setCurrentTime(progress);
        	 // When looping, the player's position wraps: with a 30000 ms track, a drag to 45000
        	 // seeks to 15000. A duration of zero or less skips the modulo, which would otherwise
        	 // divide by zero.
        	 if(mediaPlayer.isLooping() && mediaPlayer.getDuration() > 0) {
        		 mediaPlayer.seekTo(progress % mediaPlayer.getDuration());
        	 }else{
        		 mediaPlayer.seekTo(progress);
        	 }
         }


    	// This also runs for programmatic changes, so during playback the polling loop drives the
    	// fade-out. In the last 1000 ms the volume falls linearly: with a maximum of 11000,
    	// progress 10500 gives (11000 - 10500) / 1000 = 0.5.
    	float vol = 1f;
    	if(FragmentSettings.getFadeOut(mainActivity)) {
    		long lastPart = 1000;
    		if( progress > seekBar.getMax() - lastPart) {// fade out last part
    			vol = ((float)seekBar.getMax() - progress) / lastPart;
    		}
    	}
    	mediaPlayer.setVolume(vol, vol);
     }

	public void onStartTrackingTouch(SeekBar seekBar) {}

	public void onStopTrackingTouch(SeekBar seekBar) {}


	/**
	 * Sets the seek bar range to the total slideshow time and loads the selected music
	 * @param totalTime The total time of the slideshow in milliseconds
	 */
	public void setTotalTime(long totalTime) {
		// The seek bar counts milliseconds, so its maximum is the total time narrowed to int.
		seekBar.setMax((int) totalTime);
		// The music is reloaded each time the range is set, so a new path takes effect here.
		LocalMusic(FragmentSettings.getMp3FilePath(mainActivity));
	}


	private void LocalMusic(String url){

		// reset returns the reused player to its idle state, which setDataSource needs.
		mediaPlayer.reset();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// With no type or package given, getIdentifier resolves only a fully qualified resource
		// name. A positive id means the path names a bundled resource; otherwise it is passed to
		// setDataSource as a path.
		int resId = mainActivity.getResources().getIdentifier(url, null, null);
		if(resId > 0) {
			// The old player is released and the field now points to a new one built from the
			// resource.
			mediaPlayer.release();
			mediaPlayer = MediaPlayer.create(mainActivity, resId);
		}else {
			try {
				mediaPlayer.setDataSource(url);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Failures here and above are only printed, which leaves the player unprepared and gives
		// the user no message.
		try {
			mediaPlayer.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void onPause()
	{
		super.onPause();
		// Stops both picture and music when the fragment leaves the foreground.
		pause();
	}

	public void onResume()
	{
		super.onResume();

	}

	/**
	 * Stops the polling loop and releases the player of this view; onActivityCreated starts both
	 * again for the next view.
	 */
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		handler.removeCallbacksAndMessages(null);
		mediaPlayer.release();
	}

	/**
	 * Drops the surface view, so the next play builds a fresh one from the current photos and
	 * settings. It also reloads the music when the saved path differs from actualMusic.
	 */
	public void clear()
	{
		if(slideshowSurfaceView != null) {
			stop();
			RelativeLayout parent = (RelativeLayout)getView().findViewById(R.id.app_view);
			parent.removeView(slideshowSurfaceView);
			slideshowSurfaceView = null;

		}
		// True when exactly one side is null, or when both are set and unequal; if the paths
		// match, the player is left alone.
		if(mainActivity != null && (actualMusic == null && FragmentSettings.getMp3FilePath(mainActivity) != null || actualMusic != null && !actualMusic.equals(FragmentSettings.getMp3FilePath(mainActivity)))) {// music has changed
			actualMusic = FragmentSettings.getMp3FilePath(mainActivity);
			setTotalTime(getTotalTime(mainActivity));
		}
	}

	/**
	 * Does nothing until play has built the surface view. Otherwise it rewinds the view and seek
	 * bar to zero and pauses the player instead of resetting it.
	 */
	public void stop(){
		if(slideshowSurfaceView != null) {
			slideshowSurfaceView.setPlay(false);
			slideshowSurfaceView.setCurrentTime(0);
			seekBar.setProgress(0);
			mediaPlayer.pause();
		}
	}

	public void play()
	{
		String[] photos = FragmentSelectPhotos.getPhotoPath(mainActivity);
		// With fewer than three stored photos, play only shows a centered toast.
		if(photos.length < 3) {
			String message = getString(R.string.need_three_photos);
			Toast toast = Toast.makeText(mainActivity, message,
					   Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}else if(slideshowSurfaceView != null) {
			slideshowSurfaceView.setPlay(true);
			// The loop setting is read on every play, so a change in settings applies at the next
			// start.
			mediaPlayer.setLooping(FragmentSettings.getLoop(mainActivity));
			if(mediaPlayer.isLooping() && mediaPlayer.getDuration() > 0) {
				// Uses the same wrap as onProgressChanged, so the music starts where the seek bar
				// stands.
				mediaPlayer.seekTo(seekBar.getProgress() % mediaPlayer.getDuration());
			}else{
				mediaPlayer.seekTo(seekBar.getProgress());
			}
			mediaPlayer.start();
		}else {
			// First play: build the view. If it reports an error, clear discards it and a toast
			// shows the message.
			slideshowSurfaceView = new SlideshowSurfaceView(getView().getContext());
			String message = slideshowSurfaceView.getErrorMessage();
			if(message != null) {
				clear();
				mainActivity.showToast(getString(R.string.could_not_open_photo, message));
			}else {
				RelativeLayout parent = (RelativeLayout)getView().findViewById(R.id.app_view);
				parent.addView(slideshowSurfaceView);
				// The view now exists, so this call takes the branch above and starts playback.
				play();
			}
		}
	}

	public void pause(){
		if(slideshowSurfaceView != null) {
			slideshowSurfaceView.setPlay(false);
			mediaPlayer.pause();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
			case R.id.buttonStop:
				stop();
				break;

			case R.id.buttonPlay:
				play();
				break;

			case R.id.buttonPause:
				pause();
				break;
		}

	}
	/**
	 * Keeps the seek bar in sync with the slideshow position, polling every 100 ms.
	 */
	private void primarySeekBarProgressUpdater() {
		// If the view has cleared its play flag while music still plays, the slideshow reached its
		// end by itself, so stop rewinds everything.
		if(slideshowSurfaceView != null && !slideshowSurfaceView.getPlay() && mediaPlayer.isPlaying()) {
			stop();
		}
		// This change is not from the user, so onProgressChanged only adjusts the volume.
		seekBar.setProgress(slideshowSurfaceView == null ? 0 : (int) slideshowSurfaceView.getCurrentTime());
		Runnable notification = new Runnable() {
			public void run() {
				primarySeekBarProgressUpdater();
			}
		};
		// The runnable calls this method again, so the polling loop keeps running on the handler's
		// thread until onDestroyView removes it.
		handler.postDelayed(notification,100);
	}

	/**
	 * Consecutive photos overlap by the fade duration, so each photo adds frame minus fade, and
	 * the final fade is added once. For example, 5 photos at 3000 ms with a 1000 ms fade give 5 ×
	 * 2000 + 1000 = 11000 ms.
	 */
	public static long getTotalTime(MainActivity mainActivity) {
		String[] filePaths =FragmentSelectPhotos.getPhotoPath(mainActivity);
		long totalTime = 0;
		totalTime = filePaths.length * (FragmentSettings.getDurationByFrame(mainActivity) - FragmentSettings.getDurationFade(mainActivity)) + FragmentSettings.getDurationFade(mainActivity);
		return totalTime;
	}
}
