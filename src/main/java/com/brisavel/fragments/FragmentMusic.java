/*
 * Lets the user choose a music track and preview it. The track is either one of the bundled tracks
 * shown as radio buttons or a file picked in MusicPicker. The choice exists only as the path
 * stored through FragmentSettings: selecting, clearing or picking writes that path, and
 * displayLoadedMusic reads it back to set the radio group, the label and the clear button. Preview
 * taps read the same path. play() resolves that path to a raw resource id or uses it as a file
 * path. One MediaPlayer is held at a time and is released before a new track loads and when the
 * view is destroyed.
 */
package com.brisavel.fragments;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.brisavel.sollara.ConfigurationManager;
import com.brisavel.picker.MusicPicker;
import com.brisavel.slideshow2.MainActivity;
import com.brisavel.slideshow2.R;

import java.io.IOException;

public class FragmentMusic extends Fragment implements View.OnClickListener {
	/**
	 * Request code for the picker activity; onActivityResult acts only on results that carry it.
	 */
	static int REQ_CODE_PICK_SOUNDFILE = 2807;
	LinearLayout buttonClearMusic = null;
	
	RadioButton textViewMp3Filename;
	
	/**
	 * Preview player. It is null when nothing is loaded, and play() and clear() release it before
	 * dropping the reference.
	 */
	MediaPlayer mediaPlayer = null;
	MainActivity mainActivity;
	
	ConfigurationManager configurationManager;
	
	/**
	 * Path the current player was loaded from. Each tap compares against it to decide between
	 * toggling that player and loading a new one.
	 */
	String lastMusic = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	return inflater.inflate(R.layout.fragment_music, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		this.mainActivity = (MainActivity)getActivity();
		
		buttonClearMusic = (LinearLayout) getView().findViewById(R.id.buttonClearMusic);
		buttonClearMusic.setOnClickListener(this);

		LinearLayout button = (LinearLayout) getView().findViewById(R.id.buttonAddMusic);
		button.setOnClickListener(this);
		
		textViewMp3Filename = (RadioButton) getView().findViewById(R.id.textViewMp3Filename);
		
		RadioGroup radioGroup = (RadioGroup)getView().findViewById(R.id.radioGroup);
		// The bundled tracks' radio buttons use their raw resource ids as view ids, so checkedId
		// is also the track's resource id.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

		        @Override
		        public void onCheckedChanged(RadioGroup group, int checkedId) {
					// The user-file button keeps the stored path unless its label reads none, in
					// which case the path is cleared. Returning early skips the resource-name
					// lookup, because this button's id is not a raw resource.
					if(checkedId == R.id.textViewMp3Filename) {
						if( textViewMp3Filename.getText().equals(getString(R.string.none))) {
							FragmentSettings.setMp3FilePath(mainActivity, null);
						}
						return;
					}
					selectMusicByResourceId(checkedId);
		        }

		    });
		
		// Play buttons.
		View.OnClickListener onClickListenerRadioButton = new View.OnClickListener() {
            // CompoundButton.performClick toggles the button, which fires the group listener and
            // stores the new path, before this click listener runs. So the path read here already
            // names the tapped track.
            public void onClick(View v) {
            	String music = FragmentSettings.getMp3FilePath(mainActivity);
            	if( mediaPlayer != null ) {
            		// Same track as last time: a tap pauses it if it is playing, otherwise
            		// restarts it from 0. For example, three taps on one track give play, pause,
            		// then play from the start.
            		if( music.equals(lastMusic) ) {
            			if( mediaPlayer.isPlaying() )
            				mediaPlayer.pause();
            			else {
            				mediaPlayer.seekTo(0);
            				mediaPlayer.start();
            			}
            		} else {
            			play(); 
            		}
            	} else {
            		play(); 
            	}
            	lastMusic = music;
            }
		};
		
		textViewMp3Filename.setOnClickListener(onClickListenerRadioButton);

		RadioButton radioButton;
		
		// Every track button gets the same listener; the stored path, not the clicked view,
		// decides what plays.
		radioButton = (RadioButton) getView().findViewById(R.raw.smartsound_american_sunrise_liberty_00_32_01);
		radioButton.setOnClickListener(onClickListenerRadioButton);

		radioButton = (RadioButton) getView().findViewById(R.raw.smartsound_blues_to_go_take_it_00_30_03);
		radioButton.setOnClickListener(onClickListenerRadioButton);

		radioButton = (RadioButton) getView().findViewById(R.raw.smartsound_cold_metal_the_bends_00_29_14);
		radioButton.setOnClickListener(onClickListenerRadioButton);

		radioButton = (RadioButton) getView().findViewById(R.raw.smartsound_island_party_limbo_00_32_12);
		radioButton.setOnClickListener(onClickListenerRadioButton);

		radioButton = (RadioButton) getView().findViewById(R.raw.smartsound_new_vistas_climb_it_00_31_10);
		radioButton.setOnClickListener(onClickListenerRadioButton);

		radioButton = (RadioButton) getView().findViewById(R.raw.smartsound_no_borders_signal_00_31_14);
		radioButton.setOnClickListener(onClickListenerRadioButton);

		radioButton = (RadioButton) getView().findViewById(R.raw.smartsound_piano_sonata_glimmer_00_31_12);
		radioButton.setOnClickListener(onClickListenerRadioButton);

		radioButton = (RadioButton) getView().findViewById(R.raw.smartsound_synergy_orbital_00_32_05);
		radioButton.setOnClickListener(onClickListenerRadioButton);

		radioButton = (RadioButton) getView().findViewById(R.raw.smartsound_the_great_escape_on_the_run_00_31_09);
		radioButton.setOnClickListener(onClickListenerRadioButton);

		configurationManager = new ConfigurationManager(mainActivity);
		
		// Runs after the group listener is attached, so checking the saved track's button here
		// goes through selectMusicByResourceId and stores the same name again.
		displayLoadedMusic();
	}
    
	/**
	 * Releases the player and nulls the field, so later calls see no player; called again with no
	 * player, it does nothing.
	 */
	public void clear() {
		if( mediaPlayer != null ) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * A preview still playing stops with the view.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		clear();
	}

	/**
	 * A name that getIdentifier resolves to a positive id, as getResourceName produces, is loaded
	 * as a raw resource. Anything else goes to setDataSource as a file path.
	 */
	void play() {
    	String url = FragmentSettings.getMp3FilePath(mainActivity);
    	int id = mainActivity.getResources().getIdentifier(url, null, null);
    	if( mediaPlayer != null ) {
    		mediaPlayer.release();
    		mediaPlayer = null;
    	}
		if( id > 0 ) {
			mediaPlayer = MediaPlayer.create(mainActivity, id);
		} else {
			mediaPlayer = new MediaPlayer();
			try {
				// A setDataSource failure is only printed. prepare() below then throws
				// IllegalStateException on the unset player, and clear() drops it.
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
		try {
			// MediaPlayer.create returns a prepared player, or null when it fails.
			if( id <= 0 )
				mediaPlayer.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			clear();
		} catch (IOException e) {
			e.printStackTrace();
			clear();
		}
		// A file that could not be opened or prepared leaves no player to start.
		if( mediaPlayer != null )
			mediaPlayer.start();	
	}
		
	/**
	 * Handles three cases. A resource name checks its track's button and hides the clear button. A
	 * non-empty file path labels the user button with its file name and shows the clear button.
	 * Null or empty sets the label to none.
	 */
	void displayLoadedMusic() {
		String mp3FilePath = FragmentSettings.getMp3FilePath(mainActivity);
		String displayString;
		int id = mainActivity.getResources().getIdentifier(mp3FilePath, null, null);
		if( id > 0 ) {
			displayString = getString(R.string.none);
			buttonClearMusic.setVisibility(View.GONE);
			((RadioButton) getView().findViewById(id)).setChecked(true);
		} else if(mp3FilePath != null && !mp3FilePath.equals("") ) {
			// Keeps the part after the last slash, e.g. /sdcard/Music/song.mp3 gives song.mp3. A
			// path with no slash stays whole, since lastIndexOf returns -1.
			displayString = mp3FilePath.substring(mp3FilePath.lastIndexOf("/")+1);
			buttonClearMusic.setVisibility(View.VISIBLE);
			// The label is set before checking, so the group listener sees a file name rather than
			// none and keeps the path.
			textViewMp3Filename.setText( displayString );
			textViewMp3Filename.setChecked(true);
		} else {
			displayString = getString(R.string.none);
			buttonClearMusic.setVisibility(View.GONE);
			textViewMp3Filename.setText( displayString );
		}
	}
	
	void clearMusic() {
		FragmentSettings.setMp3FilePath(mainActivity, null);
		displayLoadedMusic();
	}

	void selectMusicByResourceId(int resourceId) {
		// Clearing first resets the user-file label to none and hides the clear button before the
		// track's name is stored.
		clearMusic();
		// Stores the package-qualified resource name, which is the form getIdentifier(name, null,
		// null) needs to find the id again.
		String name = mainActivity.getResources().getResourceName(resourceId);
		FragmentSettings.setMp3FilePath(mainActivity, name);
	}

	public void addMusic() {
		if( mediaPlayer != null ) {
			// Pauses rather than releases, so a later tap on the same track restarts it from the
			// beginning.
			mediaPlayer.pause();
		}
		Intent newIntent = new Intent(mainActivity, MusicPicker.class);
		startActivityForResult(newIntent, REQ_CODE_PICK_SOUNDFILE);
	}
	
	@Override
	public void onClick(View v) {
		switch( v.getId() ) {
		case R.id.buttonClearMusic:
			clearMusic();
			break;

		case R.id.buttonAddMusic:
			addMusic();
			break;
			
		default:
			break;
		}		
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Ignores other request codes, cancelled picks and results without data. A missing extra
        // yields null, which displayLoadedMusic shows as none.
        if (requestCode == REQ_CODE_PICK_SOUNDFILE
                && resultCode == Activity.RESULT_OK
                && data != null) {
            String musicFilePath = data.getStringExtra(MusicPicker.SELECTED_MUSIC);
			FragmentSettings.setMp3FilePath(mainActivity, musicFilePath);
			displayLoadedMusic();
        }
    }	
}
