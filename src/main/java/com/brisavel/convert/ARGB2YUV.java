/*
 * Declares three native methods from the hello-jni library, which the static block loads once when
 * the class is initialized.
 */
package com.brisavel.convert;

public class ARGB2YUV {
	static {
        System.loadLibrary("hello-jni");
    }

	public static native void convertI420(int w, int h, byte[] yuv, int[] ARGB);
    public static native void convertI420SP(int w, int h, byte[] yuv, int[] ARGB);
    public static native void convertI420SPQCOM(int w, int h, byte[] yuv, int[] ARGB);
}
