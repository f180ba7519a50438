/*
 * Billing stand-in (stubs/): the store key's decoder. It decodes nothing: the stand-in store
 * checks no signature.
 */
package com.inapp.billing.util;

public class KeyDecoder {
	public static String decode(byte[] data) {
		return "";
	}
}
