/*
 * Stand-in for the MM billing service's listener: it tells the player how an order ended.
 * The billing stand-in (mm.purchasesdk.Purchase) answers every order unpaid.
 */
package com.pay.mm.mmbilling;

import android.app.Activity;
import android.widget.Toast;

import mm.purchasesdk.Purchase;

public class IAPListener {
	private final Activity activity;

	public IAPListener(Activity activity, Purchase purchase) {
		this.activity = activity;
	}

	public void onBillingFinish(final boolean paid, final String payCode) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(activity, paid ? "购买成功" : "购买未成功，未扣费", Toast.LENGTH_LONG).show();
			}
		});
	}
}
