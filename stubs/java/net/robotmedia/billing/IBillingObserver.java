/* Stand-in for the robotmedia billing library's observer interface (billing is not available here). */
package net.robotmedia.billing;

import net.robotmedia.billing.model.Transaction;

public interface IBillingObserver {
	public void onBillingChecked(boolean supported);

	public void onSubscriptionChecked(boolean supported);

	public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state);

	public void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response);
}
