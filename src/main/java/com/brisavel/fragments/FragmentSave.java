/*
 * Shows a read-only summary of the slideshow about to be encoded, read from the shared settings
 * each time the view is created. The summary covers photo count, music, length, video size, frame
 * and fade durations, fade-out and loop. The encode button first checks that there are at least
 * three photos. It then packs those settings into an Intent for SaveActivity and starts that
 * activity only after the interstitial ad reports that it has closed.
 */
package com.brisavel.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brisavel.sollara.AdActivity;
import com.brisavel.slideshow2.MainActivity;
import com.brisavel.slideshow2.R;
import com.brisavel.slideshow2.SaveActivity;

import java.util.concurrent.TimeUnit;

public class FragmentSave extends Fragment implements View.OnClickListener {

	MainActivity mainActivity;

	int numPhotos = 0;
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceSte)
	{
		View view = inflater.inflate(R.layout.fragment_save,
									 container, false);
		return view;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    mainActivity = ((MainActivity)getActivity());
	    LinearLayout buttonEncode = (LinearLayout)getView().findViewById(R.id.buttonEncode);
	    buttonEncode.setOnClickListener(this);

	    TextView textViewNumPhotos = (TextView)getView().findViewById(R.id.textViewNumPhotos);
	    String[] photos = FragmentSelectPhotos.getPhotoPath(mainActivity);
	    // A null photo array counts as zero photos, both here and in the label below.
	    numPhotos = (photos == null ? 0 : photos.length);
		textViewNumPhotos.setText(photos == null ? "0" : (photos.length + "") );

		TextView textViewMusic = (TextView)getView().findViewById(R.id.textViewMusic);
		String mp3FilePath = FragmentSettings.getMp3FilePath(mainActivity);
		// Music label: a null or empty path shows the "none" string, a bundled resource shows its
		// localized title, and a file path shows its last segment, so a/b/song.mp3 shows song.mp3.
		if(mp3FilePath == null || mp3FilePath.equals("")) {
			mp3FilePath = getString(R.string.none);
		}
		else {
			// Same resource test as the preview: a positive id from a fully qualified name means a
			// bundled track.
			int resId = mainActivity.getResources().getIdentifier(mp3FilePath, null, null);
			if(resId > 0) {
				String title = null;
				switch (resId) {
					case R.raw.smartsound_american_sunrise_liberty_00_32_01:
						title = getString(R.string.audio1);
						break;
					case R.raw.smartsound_blues_to_go_take_it_00_30_03:
						title = getString(R.string.audio2);
						break;
					case R.raw.smartsound_cold_metal_the_bends_00_29_14:
						title = getString(R.string.audio3);
						break;
					case R.raw.smartsound_island_party_limbo_00_32_12:
						title = getString(R.string.audio4);
						break;
					case R.raw.smartsound_new_vistas_climb_it_00_31_10:
						title = getString(R.string.audio5);
						break;
					case R.raw.smartsound_no_borders_signal_00_31_14:
						title = getString(R.string.audio6);
						break;
					case R.raw.smartsound_piano_sonata_glimmer_00_31_12:
						title = getString(R.string.audio7);
						break;
					case R.raw.smartsound_synergy_orbital_00_32_05:
						title = getString(R.string.audio8);
						break;
					case R.raw.smartsound_the_great_escape_on_the_run_00_31_09:
						title = getString(R.string.audio9);
						break;
				}
				// A resource that matches no case keeps its full resource name as the label.
				if (title != null)
					mp3FilePath = title;
			}
			else
				mp3FilePath = mp3FilePath.substring(mp3FilePath.lastIndexOf("/") + 1);
		}

		textViewMusic.setText(mp3FilePath);

	    TextView textViewTime = (TextView)getView().findViewById(R.id.textViewTime);
	    long millis = FragmentPreview.getTotalTime(mainActivity);
	    // Minutes and leftover seconds, both truncated. For example, 95000 ms gives 1 and 35,
	    // shown as "1m, 35s", while 60000 ms shows "1m" alone.
	    long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
	    long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(minutes);
	    String temp = "";
	    if(minutes > 0) temp = String.format("%dm", minutes);
	    if(seconds > 0) temp += ( ( minutes > 0 ? ", ": "") + String.format("%ds", seconds));
	    // Under one second both parts are zero, so "0s" is shown.
	    if(temp.equals("")) temp = "0s";
	    textViewTime.setText(temp);


	    String videoSize = FragmentSettings.getVideoSize(mainActivity);
	    TextView textViewMp3VideoSize = (TextView)getView().findViewById(R.id.textViewMp3VideoSize);
	    textViewMp3VideoSize.setText(videoSize);

	    TextView textViewDurationByFrame = (TextView)getView().findViewById(R.id.textViewDurationByFrameSave);
	    millis = FragmentSettings.getDurationByFrame(mainActivity);
	    temp = "";
	    // Only exactly 500 ms gets a fraction. Other values are truncated to whole seconds, so
	    // 1500 ms shows "1s".
	    if(millis == 500) temp = "0.5";
	    else temp = "" + TimeUnit.MILLISECONDS.toSeconds(millis);
	    textViewDurationByFrame.setText(temp + "s");

	    TextView textViewDurationFade = (TextView)getView().findViewById(R.id.textViewDurationFadeSave);
	    millis = FragmentSettings.getDurationFade(mainActivity);
	    temp = "";
	    // Any fade under 1000 ms truncates to zero seconds and is shown as "0.5s"; longer fades
	    // show whole seconds.
	    if(TimeUnit.MILLISECONDS.toSeconds(millis) == 0) temp = "0.5";
	    else temp = "" + TimeUnit.MILLISECONDS.toSeconds(millis);
	    textViewDurationFade.setText(temp + "s");


	    TextView textViewFadeOut = (TextView)getView().findViewById(R.id.textViewFadeOut);
	    boolean fadeOut = FragmentSettings.getFadeOut(mainActivity);
	    if(fadeOut) textViewFadeOut.setText(getString(R.string.yes));
	    else textViewFadeOut.setText(getString(R.string.no));

	    TextView textViewLoop = (TextView)getView().findViewById(R.id.textViewLoop);
	    boolean loop = FragmentSettings.getLoop(mainActivity);
	    if(loop) textViewLoop.setText(getString(R.string.yes));
	    else textViewLoop.setText(getString(R.string.no));
	}


	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
			case R.id.buttonEncode:
				String[] photos = FragmentSelectPhotos.getPhotoPath(mainActivity);
				// Same three-photo minimum as the preview; the break leaves the switch without
				// starting the save.
				if(photos == null || (photos != null && photos.length < 3))
				{
					String message = getString(R.string.need_three_photos);
					Toast toast = Toast.makeText(mainActivity, message,
							   Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					break;
				}

				// Settings are read at click time and passed as extras under SaveActivity's own
				// keys.
				final Intent intent = new Intent(getActivity(), SaveActivity.class);
				intent.putExtra(SaveActivity.PHOTOS_KEY, FragmentSelectPhotos.getPhotoPath(mainActivity));
				intent.putExtra(SaveActivity.SAMPLE_RATE_KEY, FragmentSettings.getMp3SampleRate(mainActivity));
				intent.putExtra(SaveActivity.NUM_CHANNEL_COUNT_KEY, FragmentSettings.getMp3NumChannels(mainActivity));
				intent.putExtra(SaveActivity.MP3_PATH_KEY, FragmentSettings.getMp3FilePath(mainActivity));
				intent.putExtra(SaveActivity.LOOP_KEY, FragmentSettings.getLoop(mainActivity));
				intent.putExtra(SaveActivity.FADE_OUT_KEY, FragmentSettings.getFadeOut(mainActivity));
				intent.putExtra(SaveActivity.TOTAL_TIME_KEY, FragmentPreview.getTotalTime(mainActivity));
				intent.putExtra(SaveActivity.VIDEO_WIDTH_KEY, FragmentSettings.getVideoWidth(mainActivity));
				intent.putExtra(SaveActivity.VIDEO_HEIGHT_KEY, FragmentSettings.getVideoHeight(mainActivity));
				intent.putExtra(SaveActivity.DURATION_BY_FRAME_KEY, FragmentSettings.getDurationByFrame(mainActivity));
				intent.putExtra(SaveActivity.DURATION_FADE_KEY, FragmentSettings.getDurationFade(mainActivity));
				intent.putExtra(SaveActivity.SWAP_COLORS_KEY, FragmentSettings.getSwapColors(mainActivity));

				// The intent is final so the callback can use it, and SaveActivity starts only
				// from onAdClosed, after the ad is dismissed.
				mainActivity.showInterstitial(0, new AdActivity.OnAdClosedListener() {
					@Override
					public void onAdClosed() {
						startActivity(intent);
					}
				}, AdActivity.TypeInterstitial.NON_SKIPPABLE_VIDEO);

				break;
		}

	}



}
