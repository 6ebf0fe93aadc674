// Stand-in for Cling (org.fourthline.cling, not served by Maven Central): same name, only the members
// this app uses, handing the work to jUPnP 3.0.4.
package org.fourthline.cling.model.gena;

public enum CancelReason {
    RENEWAL_FAILED, DEVICE_WAS_REMOVED, UNSUBSCRIBE_FAILED;

    public static CancelReason of(org.jupnp.model.gena.CancelReason reason) {
        return reason == null ? null : valueOf(reason.name());
    }
}
