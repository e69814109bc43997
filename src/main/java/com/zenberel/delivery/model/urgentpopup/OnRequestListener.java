/*
 * Callbacks through which a request reports its outcome by request id.
 */
package com.zenberel.delivery.model.urgentpopup;

public interface OnRequestListener {

	public void onRequestSuccess(int requestId);

	public void onRequestError(int requestId);

	public void onRequestCriticalError(int requestId);
}
