/*
 * Device stand-in (stubs/, tests and the start runner only): the media extractor of the
 * Robolectric device. An MP3 file has one audio/mpeg track whose sample rate, channel count and
 * bit rate come from the file's own frame headers and whose samples are the file's bytes; any
 * other file has no track.
 */
package com.brisavel.device;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.MpegFrame;

import java.io.File;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaExtractor.class)
public class DeviceMediaExtractor extends ShadowMediaExtractor {

    @Implementation
    @Override
    protected void setDataSource(String path) {
        // The file may have changed since it was last opened, so its track is read anew.
        reset();
        try {
            Mp3File mp3File = new Mp3File(path);
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, mp3File.getSampleRate(),
                    MpegFrame.CHANNEL_MODE_MONO.equals(mp3File.getChannelMode()) ? 1 : 2);
            format.setInteger(MediaFormat.KEY_BIT_RATE, mp3File.getBitrate() * 1000);
            addTrack(DataSource.toDataSource(path), format, Files.readAllBytes(new File(path).toPath()));
        } catch (Exception e) {
            // Not an MP3 file: no track.
        }
        super.setDataSource(path);
    }
}
