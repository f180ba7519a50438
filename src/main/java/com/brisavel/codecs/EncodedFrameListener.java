/*
 * Callback that receives one encoded frame with its codec BufferInfo.
 */
package com.brisavel.codecs;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public interface EncodedFrameListener
{
    public void frameReceived(ByteBuffer encodedFrame, MediaCodec.BufferInfo bufferInfo);
}
