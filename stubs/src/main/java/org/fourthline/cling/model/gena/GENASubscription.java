// Stand-in for Cling (org.fourthline.cling, not served by Maven Central): same name, only the members
// this app uses, handing the work to jUPnP 3.0.4.
package org.fourthline.cling.model.gena;

import java.util.Map;

/** Wraps a jUPnP subscription. */
public class GENASubscription {

    public final org.jupnp.model.gena.GENASubscription<?> delegate;

    public GENASubscription(org.jupnp.model.gena.GENASubscription<?> delegate) {
        this.delegate = delegate;
    }

    public String getSubscriptionId() {
        return delegate.getSubscriptionId();
    }

    public int getActualDurationSeconds() {
        return delegate.getActualDurationSeconds();
    }

    public int getRequestedDurationSeconds() {
        return delegate.getRequestedDurationSeconds();
    }

    public Map<String, ?> getCurrentValues() {
        return delegate.getCurrentValues();
    }

    @Override
    public String toString() {
        return delegate.toString();
    }
}
