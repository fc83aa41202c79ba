/*
 * Stand-in for the MM billing SDK (mm.purchasesdk). The real service is not rebuilt here:
 * every order is answered unpaid. Only a test's own call to setPaidForTest may change that.
 */
package mm.purchasesdk;

public class Purchase {
	private static final Purchase instance = new Purchase();
	private static boolean paid;

	public static Purchase getInstance() {
		return instance;
	}

	/** For tests only: make the following orders answer paid (true) or unpaid (false). */
	public static void setPaidForTest(boolean answerPaid) {
		paid = answerPaid;
	}

	/** Places an order; the answer comes at once: true when it was paid. */
	public boolean order(String payCode) {
		return paid;
	}
}
