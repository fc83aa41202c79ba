/*
 * Checks that an unpaid charge shows the chosen amount, names the good for billing, shows the
 * failure toast and finishes, and that a later buyGood call returns false.
 */
package cn.tellevex.game.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import cn.yrgs.game.main.R;

import com.pay.mm.mmbilling.IAPListener;
import com.pay.mm.mmbilling.MMBilling;

import mm.purchasesdk.Purchase;

@RunWith(RobolectricTestRunner.class)
public class ChargeActivityTest
{
	private ChargeActivity charge()
	{
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// The billing objects are set up on a plain host activity before ChargeActivity is built.
		new MMBilling(host, Purchase.getInstance(), new IAPListener(host, Purchase.getInstance())).MMBillingInit();
		return Robolectric.buildActivity(ChargeActivity.class).setup().get();
	}

	@Test
	public void chargeIsRefusedUnpaid()
	{
		ChargeActivity activity = charge();
		activity.findViewById(R.id.imgbt_50).performClick();
		assertEquals("您选的金币是：50金币(人民币10元)", ((TextView) activity.findViewById(R.id.charge_text_select)).getText().toString());
		activity.findViewById(R.id.charge_bt_charge).performClick();
		// Runs the queued main-looper work so the purchase result and its toast are delivered.
		ShadowLooper.idleMainLooper();
		assertEquals("50金币", MMBilling.toolName);
		assertEquals("购买未成功，未扣费", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertFalse(MMBilling.mmbilling.buyGood("YOUR_MM_PAYCODE_50"));
	}
}
