/*
 * Stand-in for an in-app billing purchase: its product, the payload it was launched with and its order.
 */
package ca.evvavia.android.cilibs.billing;

public class Purchase {
	private final String sku;
	private final String developerPayload;
	private final String orderId;

	Purchase(String sku, String developerPayload, String orderId) {
		this.sku = sku;
		this.developerPayload = developerPayload;
		this.orderId = orderId;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getOrderId() {
		return orderId;
	}
}
