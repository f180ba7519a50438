/*
 * Copies a 16-bit PCM file and fades its last two seconds linearly down to silence. The
 * constructor does all the work: it copies in chunks up to the fade window, then reads the window,
 * scales it in place and appends it. I/O errors are printed rather than thrown.
 */
package com.brisavel.codecs;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class PCM_FadeInOut {
	int numChanelCount;
	public PCM_FadeInOut(String fileInputPath, String fileOutputPath, int sampleRate, int numChanelCount ){
		this.numChanelCount = numChanelCount;

		int timeFadeOut = 2000;
		
		try (FileInputStream finputstream = new FileInputStream(fileInputPath);
				FileOutputStream foutputstream = new FileOutputStream(fileOutputPath)) {
			
			// The AudioRecord minimum buffer size is used only as the copy chunk size. A negative
			// result is an error code, so the query is retried at double the sample rate.
			int m_BufferSize = AudioRecord.getMinBufferSize(sampleRate, (numChanelCount==1?AudioFormat.CHANNEL_IN_MONO:AudioFormat.CHANNEL_IN_STEREO), AudioFormat.ENCODING_PCM_16BIT);
			if ( m_BufferSize < 0 ) {
				m_BufferSize = AudioRecord.getMinBufferSize((sampleRate * 2), (numChanelCount==1?AudioFormat.CHANNEL_IN_MONO:AudioFormat.CHANNEL_IN_STEREO), AudioFormat.ENCODING_PCM_16BIT);
			}
			
			// Bytes in the fade window: 44100 Hz stereo gives 44100 * 2 * 2 * 2000 / 1000 =
			// 352800.
			int dataLenght = (sampleRate * numChanelCount *2*timeFadeOut) / 1000;
			byte[] intermidiary = new byte[m_BufferSize];		
			
			// Copies whole samples up to the fade window, which loses at most the odd byte of an odd
			// length.
			while(finputstream.available()>dataLenght){
				int read = finputstream.read(intermidiary, 0, Math.min(intermidiary.length, (finputstream.available() - dataLenght + 1) & ~1));
				foutputstream.write(intermidiary, 0, read);
   		  	}
			
			byte[] intermidiary2 = new byte[dataLenght];	
			// If the file is shorter than the window, count is smaller and the whole file is
			// faded.
			int count = finputstream.read(intermidiary2);
			if (count > 0) {
				fadeOut(intermidiary2, count);
				foutputstream.write(intermidiary2,0, count);
			}
		} catch (FileNotFoundException e1)
		{
			e1.printStackTrace();
		} catch (IOException e1)
		{
			e1.printStackTrace();
		}
	}
	/**
	 * Works in place on native-order 16-bit samples. Frame i of samplesL is scaled by 1 -
	 * i/samplesL, from full level down to 1/samplesL. Trailing bytes short of a whole frame are
	 * left unchanged.
	 */
	private void fadeOut(byte[] data, int len) {
		ByteBuffer wrap = ByteBuffer.wrap(data);
		wrap.order(ByteOrder.nativeOrder());
		ShortBuffer asShortBuffer = wrap.asShortBuffer();		
		int numBytesPerSample = numChanelCount*2;//two bytes per channel per sample
		int samplesL = len / numBytesPerSample ;

		for (int i=0; i < samplesL; i++){
			for (int c=0; c < numChanelCount; c++){
				asShortBuffer.mark();
				short sample = asShortBuffer.get();
				float remain = (float)i/(float)samplesL;
				sample = (short)(sample * (1.f-remain));
				asShortBuffer.reset();				
				asShortBuffer.put(sample);
			}
		}
	}
}
