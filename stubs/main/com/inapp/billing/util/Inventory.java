/*
 * Billing stand-in (stubs/): the user's purchases, of which there are none; see IabHelper.
 */
package com.inapp.billing.util;

public class Inventory {
	public Purchase getPurchase(String sku) {
		return null;
	}
}
