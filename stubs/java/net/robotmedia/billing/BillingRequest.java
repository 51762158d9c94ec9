/* Stand-in for the robotmedia billing library's request type (billing is not available here). */
package net.robotmedia.billing;

public class BillingRequest {
	public static enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE, RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR
	}
}
