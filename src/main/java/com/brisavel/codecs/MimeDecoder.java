/*
 * The constructor opens the file, selects the first track whose MIME type starts with "audio/" and
 * configures a decoder for it. Any failure there is stored for getError() and leaves no decoder,
 * so decode() then returns at once. decode() feeds compressed samples in and passes decoded
 * buffers out until end of stream, then releases the codec and extractor, so each instance decodes
 * only once. The format getters are worth reading after decode(), because an output-format change
 * overwrites them.
 */
package com.brisavel.codecs;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes the first audio track of a file with MediaExtractor and a MediaCodec decoder. decode()
 * is synchronous and hands every decoded buffer to the DecodedMimeListener. The sample rate and
 * channel count given to the constructor hold until the track's or the decoder's format says
 * otherwise.
 */
@SuppressWarnings("deprecation")
public class MimeDecoder
{
    /**
     * Each dequeue waits at most 10,000 µs (10 ms) for a buffer. With one input wait and one
     * output wait per pass, a stalled codec still lets the loop recheck doStop about every 20 ms.
     */
    private static final long TIMEOUT_US = 10000;

    private MediaExtractor extractor;
    private MediaCodec decoder;
    private DecodedMimeListener listener;
    private Exception error;
    private int sampleRate;
    private int channelCount;
    /**
     * Stays 0 unless a format read by readFormat carries a bit rate.
     */
    private int bitRate;

    /**
     * Set to stop decode() after the buffer being handed on.
     */
    public boolean doStop = false;

    public MimeDecoder(String path, int sampleRate, int channelCount)
    {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(path);
            MediaFormat format = null;
            // The format == null test ends the scan at the first audio track. With tracks video,
            // audio, audio, only index 1 is selected.
            for (int i = 0; i < extractor.getTrackCount() && format == null; i++) {
                MediaFormat trackFormat = extractor.getTrackFormat(i);
                if (trackFormat.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                    extractor.selectTrack(i);
                    format = trackFormat;
                }
            }
            // A file with no audio track goes down the same path as any other failure: the
            // exception is caught below and stored.
            if (format == null) {
                throw new IOException("No audio track in " + path);
            }
            readFormat(format);
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, null, null, 0);
        } catch (Exception e) {
            error = e;
            release();
        }
    }

    /**
     * Overwrites only the keys the format contains, so a decoder output format that lacks a bit
     * rate keeps the track's value.
     */
    private void readFormat(MediaFormat format)
    {
        if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        if (format.containsKey(MediaFormat.KEY_BIT_RATE)) bitRate = format.getInteger(MediaFormat.KEY_BIT_RATE);
    }

    public Exception getError()
    {
        return error;
    }

    public void setDecodeDataListener(DecodedMimeListener listener)
    {
        this.listener = listener;
    }

    public int getSampleRate()
    {
        return sampleRate;
    }

    public int getChannelCount()
    {
        return channelCount;
    }

    public int getBitRate()
    {
        return bitRate;
    }

    /**
     * Runs until the end of the stream, doStop or an error, which getError() then holds.
     */
    public void decode()
    {
        if (decoder == null) return;
        try {
            decoder.start();
            ByteBuffer[] inputBuffers = decoder.getInputBuffers();
            ByteBuffer[] outputBuffers = decoder.getOutputBuffers();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Grown to the largest buffer seen and then reused, so the listener gets the same
            // array on every call. Only its first size bytes are valid, and they must be consumed
            // or copied before dataReceived returns.
            byte[] data = new byte[0];
            boolean inputDone = false;
            boolean outputDone = false;
            while (!outputDone && !doStop) {
                if (!inputDone) {
                    int inputIndex = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (inputIndex >= 0) {
                        ByteBuffer inputBuffer = inputBuffers[inputIndex];
                        inputBuffer.clear();
                        int size = extractor.readSampleData(inputBuffer, 0);
                        // A negative size means the extractor has no samples left. An empty buffer
                        // flagged end-of-stream tells the decoder to drain, and no more input is
                        // fed after it.
                        if (size < 0) {
                            decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(inputIndex, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                // Output is polled on every pass, even while input is still being fed, so decoded
                // buffers don't pile up inside the codec.
                int outputIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outputIndex >= 0) {
                    if (info.size > 0 && listener != null) {
                        ByteBuffer outputBuffer = outputBuffers[outputIndex];
                        // Position and limit confine the copy to the region the decoder reported
                        // as valid.
                        outputBuffer.position(info.offset);
                        outputBuffer.limit(info.offset + info.size);
                        if (data.length < info.size) data = new byte[info.size];
                        outputBuffer.get(data, 0, info.size);
                        listener.dataReceived(data, info.size, 0);
                    }
                    // The buffer is handed back whether or not data was passed on; false means
                    // nothing is rendered to a surface.
                    decoder.releaseOutputBuffer(outputIndex, false);
                    // The end-of-stream flag comes back on an output buffer after the input flag
                    // was queued, and only then does the loop end normally.
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                } else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // The codec can replace its output buffer array; later indices refer to the
                    // new array.
                    outputBuffers = decoder.getOutputBuffers();
                } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Updates sampleRate and channelCount to what the decoder actually emits.
                    readFormat(decoder.getOutputFormat());
                }
            }
            // Skipped when an exception jumps to the catch; the release() below runs in both
            // cases.
            decoder.stop();
        } catch (Exception e) {
            error = e;
        }
        // Afterwards decoder is null, so a second decode() returns at once.
        release();
    }

    /**
     * Nulling each field makes a second call harmless, since both the constructor's failure path
     * and decode() call this.
     */
    private void release()
    {
        if (decoder != null) {
            decoder.release();
            decoder = null;
        }
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
    }
}
