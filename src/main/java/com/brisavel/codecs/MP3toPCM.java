package com.brisavel.codecs;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MP3toPCM implements DecodedMimeListener{
	OutputStream outputStreamPCM;
	OutputStream outputStreamAAC;
	String PCM_FILE;
	MimeDecoder mimeDecoder;
	boolean bCancel = false;
	Exception error;
	long duration;
	long actualDuration;
	long actualSize;

	/**
	 * Decodes synchronously in the constructor. With makeLoop, the file is decoded again until the
	 * written PCM reaches duration ms. actualDuration starts at -1, so at least one pass runs. A
	 * decoder error, or a PCM file that cannot be created, ends the constructor with getError set.
	 */
	public MP3toPCM(String MP3_FILE, String PCM_FILE, long duration, int sampleRate, int channelCount, boolean makeLoop){
		this.PCM_FILE = PCM_FILE;
		this.duration = duration;
		actualDuration = -1;
		actualSize = 0l;

		if (makeLoop){
			while (actualDuration<duration && !bCancel){
				mimeDecoder = new MimeDecoder(MP3_FILE, sampleRate, channelCount);
				error = mimeDecoder.getError();
				if (error!=null){
					return;
				}
				mimeDecoder.setDecodeDataListener(this);
				mimeDecoder.decode();
			}
		}else{
			if (!bCancel){
				mimeDecoder = new MimeDecoder(MP3_FILE, sampleRate, channelCount);
				error = mimeDecoder.getError();
				if (error!=null){
					return;
				}
				mimeDecoder.setDecodeDataListener(this);
				mimeDecoder.decode();
			}
		}
		// Also closes a file that decoding did not cut short.
		try{
			if (outputStreamPCM!=null) outputStreamPCM.close();
		}catch (IOException e){
			e.printStackTrace();
		}
	}
	public Exception getError(){
		return error;
	}
	public int getSampleRate(){
		return mimeDecoder.getSampleRate();
	}
	public int getChannelCount(){
		return mimeDecoder.getChannelCount();
	}
	public int getBitRate(){
		return mimeDecoder.getBitRate();
	}
	@Override
	public synchronized void dataReceived(byte[] data, int size, int AACheaderLength){

		if (!bCancel){
			if (PCM_FILE!=null){
            	if (outputStreamPCM==null){
					try{
						outputStreamPCM = new FileOutputStream(PCM_FILE);
					}catch (FileNotFoundException e){
						e.printStackTrace();
						// Nothing can be written: the decoding stops and getError reports why.
						error = e;
						bCancel = true;
						mimeDecoder.doStop = true;
						return;
					}
				}
				try{

					if (duration>0){
						actualSize += size;
						// Assumes 16-bit samples, e.g. 176400 bytes at 44100 Hz stereo is 1000 ms.
						actualDuration = (long)((((float)actualSize) / mimeDecoder.getSampleRate() / mimeDecoder.getChannelCount() / 2f)*1000);
						if (actualDuration>duration){
							long restDuration = actualDuration-duration;
							// Bytes past the requested duration are cut from this chunk. Once
							// nothing remains, the decoder is told to stop and the file is closed.
							long restLenght = (long)(restDuration/1000f*mimeDecoder.getSampleRate()*mimeDecoder.getChannelCount()*2f);
							size -= restLenght;
						}
					}

					if (size>0){
			        	outputStreamPCM.write(data, 0, size);
					}else{
			        	mimeDecoder.doStop = true;
						outputStreamPCM.close();
					}
				}catch (IOException e){
					e.printStackTrace();
				}
			}
		}
    }	
	
	public void cancel(){
		bCancel = true;
	}
}
