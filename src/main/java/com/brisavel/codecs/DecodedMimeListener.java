/*
 * Callback through which each decoded audio chunk reaches its consumer.
 */
package com.brisavel.codecs;

public interface DecodedMimeListener {

	public void dataReceived(byte[] data, int size, int AACheaderLength);
}
