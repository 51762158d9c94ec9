/* Stand-in for the robotmedia billing library's observer base (billing is not available here). */
package net.robotmedia.billing.helper;

import net.robotmedia.billing.IBillingObserver;
import android.app.Activity;

public abstract class AbstractBillingObserver implements IBillingObserver {
	protected final Activity activity;

	public AbstractBillingObserver(Activity activity) {
		this.activity = activity;
	}

	public boolean isTransactionsRestored() {
		return false;
	}
}
