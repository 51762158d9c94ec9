/* Stand-in for the robotmedia billing library's transaction model (billing is not available here). */
package net.robotmedia.billing.model;

public class Transaction {
	public static enum PurchaseState {
		PURCHASED, CANCELLED, REFUNDED, EXPIRED
	}
}
