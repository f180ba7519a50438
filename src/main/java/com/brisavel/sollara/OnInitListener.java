/*
 * A callback interface with a single method that takes no arguments.
 */
package com.brisavel.sollara;

public interface OnInitListener {
	void onInitSuccessful();
}
