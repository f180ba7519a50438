/*
 * Replacement of outside code (stubs/): the sound file reader that the Settings store asks for an
 * MP3's channel count and sample rate, written from its callers. The MP3 header parsing is handed
 * to mp3agic; a file it cannot read throws.
 */
package com.ringdroid.soundfile;

import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.MpegFrame;

public class CheapSoundFile {
	public interface ProgressListener {
		boolean reportProgress(double fractionComplete);
	}

	private final Mp3File mp3File;

	private CheapSoundFile(Mp3File mp3File) {
		this.mp3File = mp3File;
	}

	public static CheapSoundFile create(String fileName, ProgressListener progressListener) throws Exception {
		return new CheapSoundFile(new Mp3File(fileName));
	}

	public int getChannels() {
		return MpegFrame.CHANNEL_MODE_MONO.equals(mp3File.getChannelMode()) ? 1 : 2;
	}

	public int getSampleRate() {
		return mp3File.getSampleRate();
	}
}
