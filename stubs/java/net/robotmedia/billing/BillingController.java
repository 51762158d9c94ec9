/*
 * Stand-in for the robotmedia in-app billing library (net.robotmedia.billing), which no registry
 * serves: market billing is not available here, so billing answers UNSUPPORTED and nothing is bought.
 */
package net.robotmedia.billing;

import java.util.HashSet;
import java.util.Set;

import android.content.Context;

public class BillingController {

	public static enum BillingStatus {
		UNKNOWN, SUPPORTED, UNSUPPORTED
	}

	private static final Set<IBillingObserver> observers = new HashSet<IBillingObserver>();

	public static boolean registerObserver(IBillingObserver observer) {
		return observers.add(observer);
	}

	public static boolean unregisterObserver(IBillingObserver observer) {
		return observers.remove(observer);
	}

	public static BillingStatus checkBillingSupported(Context context) {
		for (IBillingObserver observer : observers) {
			observer.onBillingChecked(false);
		}
		return BillingStatus.UNSUPPORTED;
	}

	public static boolean isPurchased(Context context, String itemId) {
		return false;
	}

	public static void restoreTransactions(Context context) {
	}

	public static void requestPurchase(Context context, String itemId, boolean confirm, String developerPayload) {
	}
}
