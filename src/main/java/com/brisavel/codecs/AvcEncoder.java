/*
 * Wraps an H.264 encoder that writes into a caller's MediaMuxer, plus static helpers that list the
 * video sizes camera 0 can record. The constructor picks and configures the codec and records
 * which raw frame layout callers must supply, reported by getColorFormat. Each encode call queues
 * one frame, then drains whatever output is ready right away. When the codec first reports its
 * output format, encode adds the video track and starts the muxer, or hands it to PCMtoACC, which
 * adds an audio track and starts it. The static frame counter is shared by all instances and is
 * reset by each constructor.
 */
package com.brisavel.codecs;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Pair;
import android.util.SparseArray;

import com.brisavel.fragments.FragmentPreview;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

@SuppressWarnings("deprecation")
public class AvcEncoder
{
    private EncodedFrameListener frameListener;

    private MediaCodec mediaCodec;
    private MediaFormat mediaFormat;
    MediaCodec.BufferInfo mBufferInfo;
    /**
     * -1 means neither configure attempt succeeded. Otherwise this is the frame layout callers
     * must use, which can differ from the KEY_COLOR_FORMAT given to the codec, because swapColors
     * chooses between the plain and the QCOM semi-planar constants.
     */
    private int colorFormat = -1;
    /**
     * Muxer track that encode writes video samples to. It is assigned when the codec reports
     * INFO_OUTPUT_FORMAT_CHANGED.
     */
    private int videoTrackIdx = 0;
    /**
     * Static, so every AvcEncoder shares one counter. The constructor zeroes it, and encode
     * increments it once per queued frame to derive timestamps.
     */
    private static int frameIndex = 0;

    /**
     * Filled by initialiseVideoSizes and sorted largest area first. The boolean array in
     * initialiseVideoQualityFromProfiles is indexed by the positions in this list.
     */
    private static List<Camera.Size> video_sizes = null;
    /**
     * "W x H" strings rebuilt by initialiseVideoQualityFromProfiles and returned as-is by
     * getSupportedVideoSizes.
     */
    private static Vector<String> video_quality = null;

    public AvcEncoder(int width, int height, boolean swapColors, boolean bStart)
    {
        // Prefers the first AVC encoder whose lowercased name starts with "omx.qcom.". If there is
        // none, the platform's default AVC encoder is used.
        MediaCodecInfo mediaCodecInfo = selectCodec(MediaFormat.MIMETYPE_VIDEO_AVC, "omx.qcom.");
        if (mediaCodecInfo!=null) {
            try {
                mediaCodec = MediaCodec.createByCodecName(mediaCodecInfo.getName());
            } catch (Exception e) {}
        }else{
            try {
                mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            } catch (Exception e) {}
        }

        mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        // Five bits per pixel per second, so 1280 x 720 gives 4608000 bps.
        int bit_rate = width * height*5;
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bit_rate);
        // The same FRAME_RATE divides frameIndex in encode, so timestamps and the declared rate
        // agree.
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FragmentPreview.FRAME_RATE);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, FragmentPreview.KEY_FRAME_INTERVAL);

        mediaFormat.setInteger(MediaFormat.KEY_WIDTH, width);
        mediaFormat.setInteger(MediaFormat.KEY_HEIGHT, height);

        // On the QCOM path, configure is not wrapped in a try, so a failure propagates out of the
        // constructor. Without swapColors, callers are told to supply the QCOM layout; with
        // swapColors, the plain semi-planar one.
        if (mediaCodecInfo!=null && mediaCodecInfo.getName().toLowerCase().startsWith("omx.qcom.")) {
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            if (!swapColors) {
                colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar;
            } else {
                colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
            }
        }else {
            // On other codecs, semi-planar is tried first, and swapColors chooses the reported
            // layout in the opposite way from the QCOM branch. If configure throws, planar is
            // tried and swapColors is ignored. If that also fails, colorFormat is -1.
            try {
                mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                if (!swapColors) {
                    colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
                } else {
                    colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar;
                }
            } catch (Exception e) {
                try {
                    mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
                    mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
                } catch (Exception e2) {
                    colorFormat = -1;
                }
            }
        }
        mBufferInfo = new MediaCodec.BufferInfo();
        // Restarts the timestamps of the new stream at 0 us.
        frameIndex = 0;
        // With bStart false, the codec is configured but not started. encode dequeues buffers,
        // which MediaCodec allows only on a started codec.
        if (bStart){
            mediaCodec.start();
        }
    }

    /**
     * Opens camera 0 and collects its sizes, then builds "W x H" strings filtered against its
     * camcorder profiles. The static vector is rebuilt on every call.
     */
    public static Vector<String> getSupportedVideoSizes()
    {
        initialiseVideoSizes(0);
        initialiseVideoQuality(0);

        return video_quality;
    }

    /**
     * Walks MediaCodecList in order and returns the first encoder that supports mimeType. With a
     * non-null name, the codec name, lowercased, must also start with that prefix, so the prefix
     * must itself be lowercase to ever match. Returns null when nothing qualifies.
     */
    private static MediaCodecInfo selectCodec(String mimeType, String name) {

        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            // We want an encoder
            if (!codecInfo.isEncoder()) {
                continue;
            }

            // Check supported types
            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    if (name!=null){
                        if (codecInfo.getName().toLowerCase().startsWith(name)){
                            return codecInfo;
                        }
                    }else
                        return codecInfo;
                }
            }
        }
        return null;
    }

    public int getColorFormat() {
        return colorFormat;
    }

    public MediaFormat getMediaFormat() {
        return mediaFormat;
    }


    public void setEncodeFrameListener(EncodedFrameListener listener)
    {
        frameListener = listener;
    }

    /**
     * Stops and releases only the codec. The muxer passed to encode is neither stopped nor
     * released here.
     */
    public void close() throws IOException
    {
        mediaCodec.stop();
        mediaCodec.release();
    }

    /**
     * Queues one raw frame and writes whatever encoded output is ready now. input must already use
     * the getColorFormat layout and fit in one input buffer. Throws the IOException of PCMtoACC
     * when the audio track cannot be encoded.
     */
    @SuppressWarnings({ "deprecation"})
    public synchronized void encode(MediaMuxer mux, String PCM_FILE, int sampleRate, int channelCount, int audioBitRate, byte[] input) throws IOException
    {
        // The output array is refetched inside the loop when the codec reports
        // INFO_OUTPUT_BUFFERS_CHANGED.
        ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
        ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();

        // A timeout of -1 blocks until an input buffer is free. If a negative index still comes
        // back, the frame is dropped and frameIndex does not advance.
        int inputBufferIndex = mediaCodec.dequeueInputBuffer(-1);
        if (inputBufferIndex >= 0) {
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            // Throws BufferOverflowException when input is larger than the buffer's capacity.
            inputBuffer.put(input);
            inputBuffer.rewind();
            // One frame interval per frame. At 30 fps, frame 3 gets 3 * 1000000 / 30 = 100000 us.
            long presentationTimeUs = frameIndex*1000000l / FragmentPreview.FRAME_RATE;
            // Flags are always 0, so this method never signals end of stream to the codec.
            mediaCodec.queueInputBuffer(inputBufferIndex, 0, input.length, presentationTimeUs, 0);

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // A zero timeout only polls. Output not ready yet is picked up by a later encode call.
            int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
            // Only a non-negative index keeps the loop going. After INFO_OUTPUT_BUFFERS_CHANGED or
            // INFO_OUTPUT_FORMAT_CHANGED the index stays negative, so the loop ends and pending
            // output waits for the next call.
            do {
                if (outputBufferIndex >= 0) {
                    ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                    // Codec-specific data reached the muxer with the format given to addTrack.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0)
                        mux.writeSampleData(videoTrackIdx, outputBuffer, bufferInfo);
                    if (frameListener!=null){
                    }
                    // Returns the buffer to the codec for reuse. false means it is not rendered,
                    // since no surface was configured.
                    mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                    outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputBuffers = mediaCodec.getOutputBuffers();
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

                    mediaFormat = mediaCodec.getOutputFormat();
                    // The video track is added before the muxer starts, because MediaMuxer rejects
                    // addTrack after start.
                    videoTrackIdx  = mux.addTrack(mediaFormat);

                    // PCMtoACC encodes the entire audio file synchronously in its constructor,
                    // adding its own track and starting the muxer. This call therefore blocks for
                    // the whole audio, and it runs before any video sample is written.
                    if (PCM_FILE!=null){
                        // encodes the audio track into the muxer and starts it
                        new PCMtoACC(mux, PCM_FILE, sampleRate, channelCount, audioBitRate);
                    }else{
                        // Without a PCM file, the muxer starts with the video track alone.
                        mux.start();
                    }
                }
            } while (outputBufferIndex >= 0);
            // Advances only after a frame was actually queued.
            frameIndex++;
        }
    }

    /**
     * Orders sizes by area, largest first: compare returns area(b) - area(a), so for a = 1920x1080
     * and b = 1280x720 it gives 921600 - 2073600 < 0 and a goes first.
     */
    private static void sortVideoSizes()
    {
        Collections.sort(video_sizes, new Comparator<Camera.Size>() {
            public int compare(final Camera.Size a, final Camera.Size b) {
                return b.width*b.height - a.width*a.height;
            }
        } );
    }

    /**
     * Falls back to preview sizes when the camera reports no separate video sizes, i.e. returns
     * null. The camera is released before returning.
     */
    private static void initialiseVideoSizes(int cameraId)
    {
        Camera camera = Camera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();
        video_sizes = parameters.getSupportedVideoSizes();
        if( video_sizes == null ) {
            video_sizes = parameters.getSupportedPreviewSizes();
        }
        sortVideoSizes();
        camera.release();
    }

    /**
     * Records the frame width and height of each quality profile camera cameraId has, keyed by the
     * quality constant, then builds the string list from them.
     */
    private static void initialiseVideoQuality(int cameraId)
    {
        SparseArray< Pair<Integer, Integer> > camcorder_profile_sizes = new SparseArray<>();
        if( CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_HIGH) ) {
            CamcorderProfile camcorder_profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH);
            camcorder_profile_sizes.put(CamcorderProfile.QUALITY_HIGH, new Pair<>(camcorder_profile.videoFrameWidth, camcorder_profile.videoFrameHeight));
        }
        if( CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_1080P) ) {
            CamcorderProfile camcorder_profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_1080P);
            camcorder_profile_sizes.put(CamcorderProfile.QUALITY_1080P, new Pair<>(camcorder_profile.videoFrameWidth, camcorder_profile.videoFrameHeight));
        }
        if( CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_720P) ) {
            CamcorderProfile camcorder_profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_720P);
            camcorder_profile_sizes.put(CamcorderProfile.QUALITY_720P, new Pair<>(camcorder_profile.videoFrameWidth, camcorder_profile.videoFrameHeight));
        }
        if( CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P) ) {
            CamcorderProfile camcorder_profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_480P);
            camcorder_profile_sizes.put(CamcorderProfile.QUALITY_480P, new Pair<>(camcorder_profile.videoFrameWidth, camcorder_profile.videoFrameHeight));
        }
        if( CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_CIF) ) {
            CamcorderProfile camcorder_profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_CIF);
            camcorder_profile_sizes.put(CamcorderProfile.QUALITY_CIF, new Pair<>(camcorder_profile.videoFrameWidth, camcorder_profile.videoFrameHeight));
        }
        if( CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_QVGA) ) {
            CamcorderProfile camcorder_profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_QVGA);
            camcorder_profile_sizes.put(CamcorderProfile.QUALITY_QVGA, new Pair<>(camcorder_profile.videoFrameWidth, camcorder_profile.videoFrameHeight));
        }
        if( CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_QCIF) ) {
            CamcorderProfile camcorder_profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_QCIF);
            camcorder_profile_sizes.put(CamcorderProfile.QUALITY_QCIF, new Pair<>(camcorder_profile.videoFrameWidth, camcorder_profile.videoFrameHeight));
        }
        if( CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_LOW) ) {
            CamcorderProfile camcorder_profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_LOW);
            camcorder_profile_sizes.put(CamcorderProfile.QUALITY_LOW, new Pair<>(camcorder_profile.videoFrameWidth, camcorder_profile.videoFrameHeight));
        }
        initialiseVideoQualityFromProfiles(camcorder_profile_sizes);
    }

    /**
     * Adds every not-yet-listed size with a height from 480 to 1080 that either equals the profile
     * size or has at least its area; for QUALITY_LOW, any such size qualifies. Example: a 1280x720
     * profile admits 1920x1080 and 1280x720, while 640x480 waits for a smaller profile. The done
     * flags keep a size from being listed twice across passes.
     */
    private static void addVideoResolutions(boolean[] done_video_size, int base_profile, int min_resolution_w, int min_resolution_h)
    {
        if( video_sizes != null ) {
            for(int i=0;i<video_sizes.size();i++) {
                Camera.Size size = video_sizes.get(i);
                if( done_video_size[i] )
                    continue;
                // Heights outside 480 to 1080 are never listed, whichever profile is being
                // processed.
                if( size.height < 480 || size.height > 1080 ){
                    continue;
                }
                if( size.width == min_resolution_w && size.height == min_resolution_h ) {
                    String str = size.width + " x " + size.height;
                    video_quality.add( str );
                    done_video_size[i] = true;
                }
                else if( base_profile == CamcorderProfile.QUALITY_LOW || ( size.width*size.height >= min_resolution_w*min_resolution_h ) ) {
                    String str = size.width + " x " + size.height;
                    video_quality.add( str );
                    done_video_size[i] = true;
                }
            }
        }
    }

    /**
     * Rebuilds video_quality from the profiles, going from QUALITY_HIGH down to QUALITY_LOW, so
     * each size is listed under the first profile it qualifies for. It reads the static
     * video_sizes, so initialiseVideoSizes must run first; if video_sizes is null, the list stays
     * empty.
     */
    public static void initialiseVideoQualityFromProfiles(SparseArray< Pair<Integer, Integer> > camcorder_profile_sizes)
    {
        video_quality = new Vector<>();
        boolean[] done_video_size = null;
        if( video_sizes != null ) {
            // One flag per entry of video_sizes, matching its sorted order.
            done_video_size = new boolean[video_sizes.size()];
            for(int i=0;i<video_sizes.size();i++) {
                done_video_size[i] = false;
            }
        }
        if( camcorder_profile_sizes.get(CamcorderProfile.QUALITY_HIGH) != null ) {
            Pair<Integer, Integer> pair = camcorder_profile_sizes.get(CamcorderProfile.QUALITY_HIGH);
            addVideoResolutions(done_video_size, CamcorderProfile.QUALITY_HIGH, pair.first, pair.second);
        }
        if( camcorder_profile_sizes.get(CamcorderProfile.QUALITY_1080P) != null ) {
            Pair<Integer, Integer> pair = camcorder_profile_sizes.get(CamcorderProfile.QUALITY_1080P);
            addVideoResolutions(done_video_size, CamcorderProfile.QUALITY_1080P, pair.first, pair.second);
        }
        if( camcorder_profile_sizes.get(CamcorderProfile.QUALITY_720P) != null ) {
            Pair<Integer, Integer> pair = camcorder_profile_sizes.get(CamcorderProfile.QUALITY_720P);
            addVideoResolutions(done_video_size, CamcorderProfile.QUALITY_720P, pair.first, pair.second);
        }
        if( camcorder_profile_sizes.get(CamcorderProfile.QUALITY_480P) != null ) {
            Pair<Integer, Integer> pair = camcorder_profile_sizes.get(CamcorderProfile.QUALITY_480P);
            addVideoResolutions(done_video_size, CamcorderProfile.QUALITY_480P, pair.first, pair.second);
        }
        if( camcorder_profile_sizes.get(CamcorderProfile.QUALITY_CIF) != null ) {
            Pair<Integer, Integer> pair = camcorder_profile_sizes.get(CamcorderProfile.QUALITY_CIF);
            addVideoResolutions(done_video_size, CamcorderProfile.QUALITY_CIF, pair.first, pair.second);
        }
        if( camcorder_profile_sizes.get(CamcorderProfile.QUALITY_QVGA) != null ) {
            Pair<Integer, Integer> pair = camcorder_profile_sizes.get(CamcorderProfile.QUALITY_QVGA);
            addVideoResolutions(done_video_size, CamcorderProfile.QUALITY_QVGA, pair.first, pair.second);
        }
        if( camcorder_profile_sizes.get(CamcorderProfile.QUALITY_QCIF) != null ) {
            Pair<Integer, Integer> pair = camcorder_profile_sizes.get(CamcorderProfile.QUALITY_QCIF);
            addVideoResolutions(done_video_size, CamcorderProfile.QUALITY_QCIF, pair.first, pair.second);
        }
        if( camcorder_profile_sizes.get(CamcorderProfile.QUALITY_LOW) != null ) {
            Pair<Integer, Integer> pair = camcorder_profile_sizes.get(CamcorderProfile.QUALITY_LOW);
            addVideoResolutions(done_video_size, CamcorderProfile.QUALITY_LOW, pair.first, pair.second);
        }
    }
}
