/*
 * Base for the transport selection fragments, giving typed access to the hosting
 * SelectTransportActivity.
 */
package com.zenberel.delivery.ui.profile.transport;

import android.support.v4.app.Fragment;

import com.zenberel.delivery.Analytics;

public abstract class BaseTransportFragment extends Fragment {

    protected SelectTransportActivity getParentActivity() {
        return (getActivity() instanceof SelectTransportActivity) ? (SelectTransportActivity) getActivity() : null;
    }

    /**
     * Requires a SelectTransportActivity host, since getParentActivity returns null for any other
     * host.
     */
    protected void trackEvent(Analytics.TransportEvent event) {
        getParentActivity().trackEvent(event);
    }
}
