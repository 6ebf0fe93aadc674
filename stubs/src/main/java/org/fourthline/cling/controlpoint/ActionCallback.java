// Stand-in for Cling (org.fourthline.cling, not served by Maven Central): same name, only the members
// this app uses, handing the work to jUPnP 3.0.4.
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;

/** Cling's action callback; each execute runs a fresh jUPnP callback that reports back here. */
public abstract class ActionCallback {

    /** The jUPnP callback for one execution. */
    protected abstract org.jupnp.controlpoint.ActionCallback delegate();

    /**
     * Empty here, so overriding is optional; Cling declares success abstract.
     */
    public void success(ActionInvocation invocation) {
    }

    public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);

    protected void succeeded(org.jupnp.model.action.ActionInvocation<?> invocation) {
        success(new ActionInvocation(invocation));
    }

    protected void failed(org.jupnp.model.action.ActionInvocation<?> invocation,
            org.jupnp.model.message.UpnpResponse operation, String defaultMsg) {
        failure(new ActionInvocation(invocation), UpnpResponse.of(operation), defaultMsg);
    }
}
