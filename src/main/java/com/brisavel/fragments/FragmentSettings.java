/*
 * Holds the settings screen for a slideshow video and static accessors that other code calls with
 * the MainActivity to read or write the same stored values. The fragment inflates its layout, then
 * in onActivityCreated binds a spinner, two number pickers and three switches to values kept
 * through ConfigurationManager, writing each change back as soon as the user makes it. Several
 * getters supply a default when nothing usable is stored, and the boolean getters also persist
 * that default. Video sizes are strings whose width comes before the first space and whose height
 * follows the last space. The mp3 setter checks the chosen audio and stores its channel count and
 * sample rate alongside the path.
 */
package com.brisavel.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import com.brisavel.sollara.ConfigurationManager;
import com.brisavel.sollara.FileUtils;
import com.brisavel.slideshow2.MainActivity;
import com.brisavel.slideshow2.R;
import com.ringdroid.soundfile.CheapSoundFile;

import java.io.File;

public class FragmentSettings extends Fragment
{
	MainActivity mainActivity;
	ConfigurationManager configurationManager;

	/**
	 * Preference keys shared by the fragment and the static accessors; renaming one leaves values
	 * already saved under the old name unread.
	 */
	static final String KEY_VIDEO_SIZE = "videoSize";
	static final String KEY_PREVIEW_VIDEO_WIDTH = "previewVideoWidth";
	static final String KEY_PREVIEW_VIDEO_HEIGHT = "previewVideoHeight";
	static final String KEY_DURATION_BY_FRAME = "durationByFrame";
	static final String KEY_DURATION_FADE = "durationFade";
	static final String KEY_MP3_FILE_PATH = "mp3FilePath";
	static final String KEY_MP3_NUM_CHANNELS = "mp3NumChannels";
	static final String KEY_MP3_SAMPLE_RATE = "mp3SampleRate";
	static final String KEY_FADE_OUT = "fadeOut";
	static final String KEY_LOOP = "loop";
	static final String KEY_SWAP_COLORS = "swapColors";
	static final String KEY_DEVICE_INCOMPATIBLE = "deviceIncompatible";

	Spinner spinnerVideoSize;
	Switch switchFadeOut;
	Switch switchLoop;
	Switch switchSwapColors;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Precondition: the host activity must be MainActivity, or this cast throws
		// ClassCastException.
		mainActivity = (MainActivity) getActivity();
		configurationManager = new ConfigurationManager(mainActivity);

		String[] spinnerVideoSizeArray = mainActivity.getSupportedVideoSizes();

		spinnerVideoSize = (Spinner) getView().findViewById(R.id.spinnerVideoSize);
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(mainActivity, android.R.layout.simple_spinner_item, spinnerVideoSizeArray);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerVideoSize.setAdapter(spinnerArrayAdapter);

		// The listener saves the chosen size string as is, so the stored value always has the same
		// format as the supported-size entries that the width and height parsers below split.
		spinnerVideoSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				// Each selection opens its own ConfigurationManager instead of sharing one.
				ConfigurationManager configurationManager = new ConfigurationManager(mainActivity);
				configurationManager.putString(KEY_VIDEO_SIZE, parent.getItemAtPosition(pos).toString());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		// select the saved video size, or the last supported one if none is saved or it is no longer supported

		String savedVideoSize = new ConfigurationManager(mainActivity).getString(KEY_VIDEO_SIZE);
		String[] videoSizes = mainActivity.getSupportedVideoSizes();

		int selection = 0;
		boolean savedVideoSizeFound = false;

		// An empty stored string is treated as unset and skips the search, so the last supported
		// size is used.
		if (!savedVideoSize.equals(""))
		{
			// On a match the break leaves selection at that index; if nothing matches the loop
			// ends with selection equal to the array length, which is past the end, so the flag is
			// needed to replace it.
			for (selection = 0; selection < videoSizes.length; selection++)
			{
				if (videoSizes[selection].equals(savedVideoSize))
				{
					savedVideoSizeFound = true;
					break;
				}
			}
		}

		// Example with three sizes and a stale saved value: the loop ends at 3, the flag is still
		// false, and selection becomes index 2.
		if (!savedVideoSizeFound)
		{
			selection = videoSizes.length - 1;
		}

		spinnerVideoSize.setSelection(selection);

		spinnerArrayAdapter.notifyDataSetChanged();

		NumberPicker numberPickerFrameDuration = (NumberPicker) getView().findViewById(R.id.numberPickerFrameDuration);
		// Picker values equal whole seconds, and displayed label i belongs to value 5 + i, so
		// value 7 shows "7.0s" and is saved as 7000 ms.
		numberPickerFrameDuration.setMinValue(5);
		numberPickerFrameDuration.setMaxValue(12);
		String[] valuesFrameDuration = {"5.0s", "6.0s", "7.0s", "8.0s", "9.0s", "10.0s", "11.0s", "12.0s"};
		numberPickerFrameDuration.setDisplayedValues(valuesFrameDuration);
		// Blocking descendant focus stops the picker's text field from taking focus and opening
		// the keyboard, so values change only by scrolling.
		numberPickerFrameDuration.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		// Without this, scrolling past 12 would wrap round to 5.
		numberPickerFrameDuration.setWrapSelectorWheel(false);
		numberPickerFrameDuration.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
		{
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal)
			{
				setDurationByFrame(mainActivity, newVal * 1000);
			}
		});

		NumberPicker numberPickerFadeDuration = (NumberPicker) getView().findViewById(R.id.numberPickerFadeDuration);
		// Here the picker value is an index into the labels, not a number of seconds: 0, 1 and 2
		// are saved as 500, 1000 and 2000 ms.
		numberPickerFadeDuration.setMinValue(0);
		numberPickerFadeDuration.setMaxValue(2);
		String[] valuesFadeDuration = {"0.5s", "1.0s", "2.0s"};
		numberPickerFadeDuration.setDisplayedValues(valuesFadeDuration);
		numberPickerFadeDuration.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		numberPickerFadeDuration.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
		{
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal)
			{
				// Half a second cannot be written as newVal * 1000, so index 0 is special-cased;
				// index 2 gives 2 * 1000 = 2000.
				setDurationFade(mainActivity, (newVal == 0) ? 500 : (newVal * 1000));
			}
		});

		int tempDurationFrame = getDurationByFrame(mainActivity);
		int tempDurationFade;

		if (tempDurationFrame == 0)
		{
			// hasn't been set yet

			tempDurationFrame = 8000;
			setDurationByFrame(mainActivity, tempDurationFrame);
			// 8000 / 1000 = 8, the picker value whose label is "8.0s".
			numberPickerFrameDuration.setValue(tempDurationFrame / 1000);

			tempDurationFade = 2000;
			setDurationFade(mainActivity, tempDurationFade);
			// 2000 / 1000 = 2, the index of the "2.0s" label.
			numberPickerFadeDuration.setValue(tempDurationFade / 1000);
		}
		else
		{
			// get the already saved data

			numberPickerFrameDuration.setValue(tempDurationFrame / 1000);

			tempDurationFade = getDurationFade(mainActivity);
			// The inverse of the fade mapping: 500 gives index 0, 1000 gives 1 and 2000 gives 2.
			numberPickerFadeDuration.setValue(tempDurationFade == 500 ? 0 : (tempDurationFade / 1000));
		}

		switchFadeOut = (Switch) getView().findViewById(R.id.switchFadeOut);
		// The saved state is restored before the listener is attached, so restoring it does not
		// trigger a write back; getFadeOut also stores true if nothing was saved yet.
		switchFadeOut.setChecked(getFadeOut(mainActivity));
		switchFadeOut.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				setFadeOut(mainActivity, isChecked);
			}
		});

		switchLoop = (Switch) getView().findViewById(R.id.switchLoop);
		switchLoop.setChecked(getLoop(mainActivity));
		switchLoop.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				setLoop(mainActivity, isChecked);
			}
		});

		switchSwapColors = (Switch) getView().findViewById(R.id.switchSwapColors);
		switchSwapColors.setChecked(getSwapColors(mainActivity));
		switchSwapColors.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				setSwapColors(mainActivity, isChecked);
			}
		});
	}

	/**
	 * Returns the stored size string, or the last supported size when none is stored; unlike
	 * onActivityCreated it does not check that a stored size is still supported.
	 */
	public static String getVideoSize(MainActivity mainActivity)
	{
		String videoSize = new ConfigurationManager(mainActivity).getString(KEY_VIDEO_SIZE);

		if (videoSize.equals(""))
		{
			String[] videoSizes = mainActivity.getSupportedVideoSizes();
			videoSize = videoSizes[videoSizes.length - 1];
		}

		return videoSize;
	}

	public static int getVideoWidth(MainActivity mainActivity)
	{
		String videoSize = new ConfigurationManager(mainActivity).getString(KEY_VIDEO_SIZE);

		if (videoSize.equals(""))
		{
			String[] videoSizes = mainActivity.getSupportedVideoSizes();
			videoSize = videoSizes[videoSizes.length - 1];
		}

		// Takes everything before the first space, e.g. "1280 x 720" gives "1280"; a string with
		// no space makes indexOf return -1 and substring throw, and a non-numeric prefix throws
		// NumberFormatException.
		return Integer.parseInt(videoSize.substring(0, videoSize.indexOf(' ')));
	}

	public static int getVideoHeight(MainActivity mainActivity)
	{
		String videoSize = new ConfigurationManager(mainActivity).getString(KEY_VIDEO_SIZE);

		if (videoSize.equals(""))
		{
			String[] videoSizes = mainActivity.getSupportedVideoSizes();
			videoSize = videoSizes[videoSizes.length - 1];
		}

		// Takes everything after the last space, e.g. "1280 x 720" gives "720"; with no space
		// lastIndexOf returns -1, so the whole string is parsed.
		return Integer.parseInt(videoSize.substring(videoSize.lastIndexOf(' ') + 1));
	}

	/**
	 * Preview dimensions are stored apart from the chosen output size and are only read back
	 * through the getters below.
	 */
	public static void setPreviewVideoWidth(MainActivity mainActivity, int previewVideoWidth)
	{
		new ConfigurationManager(mainActivity).putInt(KEY_PREVIEW_VIDEO_WIDTH, previewVideoWidth);
	}

	public static void setPreviewVideoHeight(MainActivity mainActivity, int previewVideoHeight)
	{
		new ConfigurationManager(mainActivity).putInt(KEY_PREVIEW_VIDEO_HEIGHT, previewVideoHeight);
	}

	public static int getPreviewVideoWidth(MainActivity mainActivity)
	{
		int previewVideoWidth = new ConfigurationManager(mainActivity).getInt(KEY_PREVIEW_VIDEO_WIDTH);

		// A stored 0 cannot be told apart from no value, so either case falls back to the selected
		// output width.
		if (previewVideoWidth == 0)
		{
			// if this hasn't been saved yet, return the selected video dimension value instead
			return getVideoWidth(mainActivity);
		}
		else
		{
			return previewVideoWidth;
		}
	}

	public static int getPreviewVideoHeight(MainActivity mainActivity)
	{
		int previewVideoHeight = new ConfigurationManager(mainActivity).getInt(KEY_PREVIEW_VIDEO_HEIGHT);

		if (previewVideoHeight == 0)
		{
			// if this hasn't been saved yet, return the selected video dimension value instead
			return getVideoHeight(mainActivity);
		}
		else
		{
			return previewVideoHeight;
		}
	}

	/**
	 * Stores the path first, then resolves resource names to a temporary copy, checks the
	 * extension, reads channel count and sample rate with CheapSoundFile, and stores -1 for both
	 * when there is no usable audio.
	 */
	public static void setMp3FilePath(MainActivity mainActivity, String mp3FilePath)
	{
		ConfigurationManager configurationManager = new ConfigurationManager(mainActivity);
		configurationManager.putString(KEY_MP3_FILE_PATH, mp3FilePath);

		File tempFile = null;

		// if the string names a raw resource, it is not a file path; copy the resource into a temporary file
		// so it can be read from the filesystem
		if (mp3FilePath != null && mainActivity.getResources().getIdentifier(mp3FilePath, null, null) != 0)
		{
			tempFile = new File(mainActivity.getCacheDir(), "audio_res.mp3");
			// The copy has a .mp3 name, so it passes the extension check below; the stored path
			// remains the resource name written above, not this cache path.
			FileUtils.inputStreamToFile(mainActivity.getResources().openRawResource(mainActivity.getResources().getIdentifier(mp3FilePath, null, null)), tempFile);
			mp3FilePath = tempFile.getAbsolutePath();
		}

		int mp3NumChannels = -1;
		int mp3SampleRate = -1;

		if (mp3FilePath != null)
		{
			// only mp3 files will be accepted

			if (!mp3FilePath.toLowerCase().endsWith(".mp3"))
			{
				configurationManager.putString(KEY_MP3_FILE_PATH, null);

				String toastText = mainActivity.getString(R.string.file_not_supported);
				Toast toast = Toast.makeText(mainActivity, toastText, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			else
			{
				try
				{
					// Any exception while opening or parsing clears the stored path and leaves
					// both values at -1.
					CheapSoundFile cheapSoundFile = CheapSoundFile.create(mp3FilePath, null);
					mp3NumChannels = cheapSoundFile.getChannels();
					mp3SampleRate = cheapSoundFile.getSampleRate();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					configurationManager.putString(KEY_MP3_FILE_PATH, null);

					String toastText = mainActivity.getString(R.string.file_not_supported);
					Toast toast = Toast.makeText(mainActivity, toastText, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		}

		// Both values are always written, so after a null, rejected or unreadable path the stored
		// -1 values replace those of any earlier file.
		configurationManager.putInt(KEY_MP3_NUM_CHANNELS, mp3NumChannels);
		configurationManager.putInt(KEY_MP3_SAMPLE_RATE, mp3SampleRate);

		if (tempFile != null)
		{
			// The temporary copy is only needed to read the metadata, so it is removed once both
			// values are stored.
			tempFile.delete();
		}
	}

	public static String getMp3FilePath(MainActivity mainActivity)
	{
		ConfigurationManager configurationManager = new ConfigurationManager(mainActivity);
		String mp3FilePath = configurationManager.getString(KEY_MP3_FILE_PATH);

		return mp3FilePath;
	}

	/**
	 * Returns the channel count stored by setMp3FilePath, which is -1 when the last path set was
	 * null or unusable.
	 */
	public static int getMp3NumChannels(MainActivity mainActivity)
	{
		int mp3NumChannels = new ConfigurationManager(mainActivity).getInt(KEY_MP3_NUM_CHANNELS);
		return mp3NumChannels;
	}

	public static int getMp3SampleRate(MainActivity mainActivity)
	{
		int mp3SampleRate = new ConfigurationManager(mainActivity).getInt(KEY_MP3_SAMPLE_RATE);
		return mp3SampleRate;
	}

	public static void setDurationByFrame(MainActivity mainActivity, int durationByFrame)
	{
		new ConfigurationManager(mainActivity).putInt(KEY_DURATION_BY_FRAME, durationByFrame);
	}

	public static int getDurationByFrame(MainActivity mainActivity)
	{
		// default to 8 seconds if there is none set

		int durationByFrame = new ConfigurationManager(mainActivity).getInt(KEY_DURATION_BY_FRAME);

		// A stored 0 and a missing value both yield the 8000 ms default.
		if (durationByFrame == 0)
		{
			durationByFrame = 8000;
		}

		return durationByFrame;
	}

	public static void setDurationFade(MainActivity mainActivity, int durationFade)
	{
		new ConfigurationManager(mainActivity).putInt(KEY_DURATION_FADE, durationFade);
	}

	public static int getDurationFade(MainActivity mainActivity)
	{
		// default to 2 seconds if there is none set

		int durationFade = new ConfigurationManager(mainActivity).getInt(KEY_DURATION_FADE);

		// As with the frame duration, 0 means unset and becomes 2000 ms.
		if (durationFade == 0)
		{
			durationFade = 2000;
		}

		return durationFade;
	}

	public static void setFadeOut(MainActivity mainActivity, boolean fadeOut)
	{
		new ConfigurationManager(mainActivity).putBoolean(KEY_FADE_OUT, fadeOut);
	}

	public static boolean getFadeOut(MainActivity mainActivity)
	{
		boolean fadeOut;
		ConfigurationManager configurationManager = new ConfigurationManager(mainActivity);

		// contains is checked instead of reading the boolean so that an absent value can get a
		// default of true rather than false; the default is saved so later reads find it.
		if (!configurationManager.contains(KEY_FADE_OUT))
		{
			setFadeOut(mainActivity, true);
			fadeOut = true;
		}
		else
		{
			fadeOut = configurationManager.getBoolean(KEY_FADE_OUT);
		}

		return fadeOut;
	}

	public static void setLoop(MainActivity mainActivity, boolean loop)
	{
		new ConfigurationManager(mainActivity).putBoolean(KEY_LOOP, loop);
	}

	public static boolean getLoop(MainActivity mainActivity)
	{
		boolean loop;
		ConfigurationManager configurationManager = new ConfigurationManager(mainActivity);

		// Same pattern as getFadeOut: looping defaults to true and that default is stored on first
		// read.
		if (!configurationManager.contains(KEY_LOOP))
		{
			setLoop(mainActivity, true);
			loop = true;
		}
		else
		{
			loop = configurationManager.getBoolean(KEY_LOOP);
		}

		return loop;
	}

	public static void setSwapColors(MainActivity mainActivity, boolean swapColors)
	{
		new ConfigurationManager(mainActivity).putBoolean(KEY_SWAP_COLORS, swapColors);
	}

	public static boolean getSwapColors(MainActivity mainActivity)
	{
		boolean swapColors;
		ConfigurationManager configurationManager = new ConfigurationManager(mainActivity);

		// Color swapping defaults to false, and the default is written on first read like the
		// other switches.
		if (!configurationManager.contains(KEY_SWAP_COLORS))
		{
			setSwapColors(mainActivity, false);
			swapColors = false;
		}
		else
		{
			swapColors = configurationManager.getBoolean(KEY_SWAP_COLORS);
		}

		return swapColors;
	}

	public static void setDeviceIncompatible(Activity mainActivity, boolean deviceIncompatible)
	{
		// This flag uses a separate store named "compatible" and accepts any Activity, so it can
		// be read or set from activities other than MainActivity.
		new ConfigurationManager(mainActivity, "compatible").putBoolean(KEY_DEVICE_INCOMPATIBLE, deviceIncompatible);
	}

	public static boolean getDeviceIncompatible(Activity mainActivity)
	{
		boolean deviceIncompatible;
		ConfigurationManager configurationManager = new ConfigurationManager(mainActivity, "compatible");

		// When the flag is missing, the device is treated as compatible and false is stored for
		// later reads.
		if (!configurationManager.contains(KEY_DEVICE_INCOMPATIBLE))
		{
			setDeviceIncompatible(mainActivity, false);
			deviceIncompatible = false;
		}
		else
		{
			deviceIncompatible = configurationManager.getBoolean(KEY_DEVICE_INCOMPATIBLE);
		}

		return deviceIncompatible;
	}
}
