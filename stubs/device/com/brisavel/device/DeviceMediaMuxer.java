/*
 * Device stand-in (stubs/, tests and the start runner only): the media muxer of the Robolectric
 * device writes the samples it gets, as Robolectric's does, and keeps the track and presentation
 * time of each, which a device's MP4 file would hold.
 */
package com.brisavel.device;

import android.media.MediaMuxer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMuxer;

@Implements(MediaMuxer.class)
public class DeviceMediaMuxer extends ShadowMediaMuxer {
    /** The track and the presentation time, in microseconds, of each sample written, in order. */
    public static final List<long[]> SAMPLES = Collections.synchronizedList(new ArrayList<long[]>());

    @Implementation
    protected static void nativeWriteSampleData(long muxer, int track, ByteBuffer buffer, int offset, int size,
            long presentationTimeUs, int flags) {
        SAMPLES.add(new long[] { track, presentationTimeUs });
        ShadowMediaMuxer.nativeWriteSampleData(muxer, track, buffer, offset, size, presentationTimeUs, flags);
    }
}
