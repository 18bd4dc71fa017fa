/*
 * Stand-in for the in-app billing inventory: the products the account owns.
 */
package ca.evvavia.android.cilibs.billing;

import java.util.Set;

public class Inventory {
	private final Set<String> purchasedSkus;

	Inventory(Set<String> purchasedSkus) {
		this.purchasedSkus = purchasedSkus;
	}

	public boolean hasPurchase(String sku) {
		return purchasedSkus.contains(sku);
	}
}
