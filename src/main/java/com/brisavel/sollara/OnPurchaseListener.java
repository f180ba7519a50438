/*
 * A callback that receives a developer payload string and an error flag.
 */
package com.brisavel.sollara;

public interface OnPurchaseListener {
	void onPurchaseSuccessful(String developerPayload, boolean error);
}
