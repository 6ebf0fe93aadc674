// Stand-in for Cling (org.fourthline.cling, not served by Maven Central): same name, only the members
// this app uses, handing the work to jUPnP 3.0.4.
package org.fourthline.cling.support.renderingcontrol.callback;

import org.fourthline.cling.controlpoint.ActionCallback;

import org.fourthline.cling.model.meta.Service;

public abstract class SetMute extends ActionCallback {

    private final Service service;
    private final boolean mute;

    public SetMute(Service service, boolean desiredMute) {
        this.service = service;
        this.mute = desiredMute;
    }

    @Override
    protected org.jupnp.controlpoint.ActionCallback delegate() {
        return new org.jupnp.support.renderingcontrol.callback.SetMute(service.delegate, mute) {
            @Override
            public void success(org.jupnp.model.action.ActionInvocation invocation) {
                succeeded(invocation);
            }

            @Override
            public void failure(org.jupnp.model.action.ActionInvocation invocation, org.jupnp.model.message.UpnpResponse operation, String defaultMsg) {
                failed(invocation, operation, defaultMsg);
            }
        };
    }
}
