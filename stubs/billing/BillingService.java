// Stand-in for the billing service (no store can be had here): it is available, nothing is
// bought, and its purchase flow ends unpaid.
package billing;

import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

public class BillingService {
	public static final String ACTION_PURCHASE = "billing.action.PURCHASE";
	public static final String EXTRA_PRODUCT = "product";

	private final Set<String> iPurchasedProducts = new HashSet<String>();

	public boolean isAvailable() {
		return true;
	}

	public boolean isPurchased(String product) {
		return iPurchasedProducts.contains(product);
	}

	/**
	 * The purchase screen, started for result; whatever it returns, nothing is bought.
	 */
	public Intent getPurchaseIntent(String product) {
		return new Intent(ACTION_PURCHASE).putExtra(EXTRA_PRODUCT, product);
	}
}
