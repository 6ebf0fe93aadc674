// Stand-in for Cling (org.fourthline.cling, not served by Maven Central): same name, only the members
// this app uses, handing the work to jUPnP 3.0.4.
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.model.gena.CancelReason;
import org.fourthline.cling.model.gena.GENASubscription;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;

/** Cling's subscription callback; execute runs a jUPnP subscription that reports back here. */
public abstract class SubscriptionCallback {

    private final Service subscribedService;

    protected SubscriptionCallback(Service service) {
        this.subscribedService = service;
    }

    protected abstract void failed(GENASubscription subscription, UpnpResponse responseStatus, Exception exception,
            String defaultMsg);

    protected abstract void established(GENASubscription subscription);

    protected abstract void ended(GENASubscription subscription, CancelReason reason, UpnpResponse responseStatus);

    protected abstract void eventReceived(GENASubscription subscription);

    protected abstract void eventsMissed(GENASubscription subscription, int numberOfMissedEvents);

    private static GENASubscription wrap(org.jupnp.model.gena.GENASubscription<?> subscription) {
        return subscription == null ? null : new GENASubscription(subscription);
    }

    /**
     * A new jUPnP callback is built on each call. Unlike Cling's SubscriptionCallback, this class
     * keeps no subscription of its own and has no end() to cancel it.
     */
    org.jupnp.controlpoint.SubscriptionCallback delegate() {
        return new org.jupnp.controlpoint.SubscriptionCallback(subscribedService.delegate) {
            @Override
            protected void failed(org.jupnp.model.gena.GENASubscription s, org.jupnp.model.message.UpnpResponse r,
                    Exception e, String msg) {
                SubscriptionCallback.this.failed(wrap(s), UpnpResponse.of(r), e, msg);
            }

            @Override
            protected void established(org.jupnp.model.gena.GENASubscription s) {
                SubscriptionCallback.this.established(wrap(s));
            }

            @Override
            protected void ended(org.jupnp.model.gena.GENASubscription s, org.jupnp.model.gena.CancelReason reason,
                    org.jupnp.model.message.UpnpResponse r) {
                SubscriptionCallback.this.ended(wrap(s), CancelReason.of(reason), UpnpResponse.of(r));
            }

            @Override
            protected void eventReceived(org.jupnp.model.gena.GENASubscription s) {
                SubscriptionCallback.this.eventReceived(wrap(s));
            }

            @Override
            protected void eventsMissed(org.jupnp.model.gena.GENASubscription s, int n) {
                SubscriptionCallback.this.eventsMissed(wrap(s), n);
            }
        };
    }
}
