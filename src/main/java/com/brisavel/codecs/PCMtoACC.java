package com.brisavel.codecs;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes a 16-bit PCM file to AAC-LC as a track of the given muxer. It adds that track and starts
 * the muxer itself, all inside the constructor, which throws when the file cannot be read or the
 * encoder cannot be created.
 */
@SuppressWarnings("deprecation")
public class PCMtoACC {


	/**
	 * The dequeue calls read this value as microseconds, so each wait is 5 ms.
	 */
	public static final int CODEC_TIMEOUT_IN_MS = 5000;
	public static final int BUFFER_SIZE = 88200;
	public static final String COMPRESSED_AUDIO_FILE_MIME_TYPE = "audio/mp4a-latm";
	public MediaFormat outputFormat = null;

	public PCMtoACC(MediaMuxer mux, String PCM_FILE, int sampleRate, int channelCount, int bitRate) throws IOException {
		// output buffer will be loaded with data as expected by MediaMuxer.writeSampleData()
		// the data will be put following the meta data (BufferInfo)
		FileInputStream fis = null;
		MediaCodec outCodec = null;
	    try {
	        File inputFile = new File(PCM_FILE);
	        fis = new FileInputStream(inputFile);

			// Uses the software AAC encoder, selected by fixed name.
			outCodec = MediaCodec.createByCodecName("OMX.google.aac.encoder");

			MediaFormat encodeformat = new MediaFormat();
			encodeformat.setString(MediaFormat.KEY_MIME, COMPRESSED_AUDIO_FILE_MIME_TYPE);
			encodeformat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
			encodeformat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
			encodeformat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
			encodeformat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
			outCodec.configure(encodeformat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);


			outCodec.start();
			ByteBuffer[] codecInputBuffers = outCodec.getInputBuffers();
			ByteBuffer[] codecOutputBuffers = outCodec.getOutputBuffers();
			// start encoding
			MediaCodec.BufferInfo outBuffInfo = new MediaCodec.BufferInfo();

			byte[] tempBuffer = new byte[BUFFER_SIZE];
			boolean hasMoreData = true;
			double presentationTimeUs = 0;
			int audioTrackIdx = 1;
			int totalBytesRead = 0;
			int percentComplete = 0;
			// Repeats until the buffer flagged as end of stream has been handled.
			do {
			    int inputBufIndex = 0;
			    // Fills input buffers until none is free within the timeout (-1) or end of stream
			    // has been queued.
			    while (inputBufIndex != -1 && hasMoreData) {
			        inputBufIndex = outCodec.dequeueInputBuffer(CODEC_TIMEOUT_IN_MS);

			        if (inputBufIndex >= 0) {
			            ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];
			            dstBuf.clear();

			            int bytesRead = fis.read(tempBuffer, 0, dstBuf.limit());
			            if (bytesRead == -1) { // -1 implies EOS

			                hasMoreData = false;
			                outCodec.queueInputBuffer(inputBufIndex, 0, 0, (long) presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
			            } else {
			                totalBytesRead += bytesRead;
			                dstBuf.put(tempBuffer, 0, bytesRead);
			                outCodec.queueInputBuffer(inputBufIndex, 0, bytesRead, (long) presentationTimeUs, 0);

			                // Start time of the next chunk, counting two bytes per sample of each
			                // channel. 88200 bytes of mono, or 176400 of stereo, at 44100 Hz gives
			                // 1000000 us.
			                presentationTimeUs = 1000000l * (totalBytesRead / 2 / channelCount) / sampleRate;
			            }
			        }
			    }
			    // drain encoder output buffers
			    int outputBufIndex = 0;
			    // Drains until no output arrives within the timeout.
			    while (outputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
			        outputBufIndex = outCodec.dequeueOutputBuffer(outBuffInfo, CODEC_TIMEOUT_IN_MS);
			        if (outputBufIndex >= 0) {
			            ByteBuffer encodedData = codecOutputBuffers[outputBufIndex];
			            encodedData.position(outBuffInfo.offset);
			            encodedData.limit(outBuffInfo.offset + outBuffInfo.size);
			            // Codec-specific data is not written as a sample. The muxer gets it
			            // through the format passed to addTrack.
			            if ((outBuffInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 && outBuffInfo.size != 0) {
			                outCodec.releaseOutputBuffer(outputBufIndex, false);
			            } else {
			            	mux.writeSampleData(audioTrackIdx, codecOutputBuffers[outputBufIndex], outBuffInfo);
			            	outCodec.releaseOutputBuffer(outputBufIndex, false);
			            }
			        } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
			            codecOutputBuffers = outCodec.getOutputBuffers();
			        } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
			            outputFormat = outCodec.getOutputFormat();



			            // The format change precedes the first encoded buffer, so the real index
			            // replaces the initial 1 before any write. The video track must be added
			            // before this, since start closes the muxer to new tracks.
			            audioTrackIdx = mux.addTrack(outputFormat);
				        mux.start();

			        }
			    }
			    percentComplete = (int) Math.round(((float) totalBytesRead / inputFile.length()) * 100.0);
			} while (outBuffInfo.flags != MediaCodec.BUFFER_FLAG_END_OF_STREAM);

			outCodec.stop();
	    } finally {
	        if (fis != null) fis.close();
	        if (outCodec != null) outCodec.release();
	    }
	}
}
