/*
 * Billing stand-in (stubs/): a purchase as the store reports it; the stand-in store makes none.
 */
package com.inapp.billing.util;

public class Purchase {
	private final String sku;
	private final String developerPayload;

	public Purchase(String sku, String developerPayload) {
		this.sku = sku;
		this.developerPayload = developerPayload;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}
}
