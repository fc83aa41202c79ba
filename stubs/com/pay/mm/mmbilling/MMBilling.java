/*
 * Stand-in for the MM billing service. The real service is not rebuilt here: orders go to the
 * stand-in SDK (mm.purchasesdk.Purchase), which answers unpaid, so nothing is granted.
 */
package com.pay.mm.mmbilling;

import android.app.Activity;

import mm.purchasesdk.Purchase;

public class MMBilling {
	public static MMBilling mmbilling;
	public static String toolName;
	public static String currentBuyID;

	private final Purchase purchase;
	private final IAPListener listener;

	public MMBilling(Activity activity, Purchase purchase, IAPListener listener) {
		this.purchase = purchase;
		this.listener = listener;
	}

	public void MMBillingInit() {
		mmbilling = this;
	}

	/** Orders the good; returns true only when the order was paid. */
	public boolean buyGood(String payCode) {
		boolean paid = purchase.order(payCode);
		listener.onBillingFinish(paid, payCode);
		return paid;
	}
}
