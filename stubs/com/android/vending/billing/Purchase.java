/* Stand-in for an in-app billing purchase (com.android.vending.billing.Purchase); see IabHelper. */
package com.android.vending.billing;

public class Purchase {
	private final String mSku;

	Purchase(String sku) {
		mSku = sku;
	}

	public String getSku() {
		return mSku;
	}
}
