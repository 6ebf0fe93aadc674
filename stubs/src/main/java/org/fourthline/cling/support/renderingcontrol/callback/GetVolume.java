// Stand-in for Cling (org.fourthline.cling, not served by Maven Central): same name, only the members
// this app uses, handing the work to jUPnP 3.0.4.
package org.fourthline.cling.support.renderingcontrol.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;

public abstract class GetVolume extends ActionCallback {

    private final Service service;

    public GetVolume(Service service) {
        this.service = service;
    }

    @Override
    protected org.jupnp.controlpoint.ActionCallback delegate() {
        return new org.jupnp.support.renderingcontrol.callback.GetVolume(service.delegate) {
            @Override
            public void failure(org.jupnp.model.action.ActionInvocation invocation, org.jupnp.model.message.UpnpResponse operation, String defaultMsg) {
                failed(invocation, operation, defaultMsg);
            }

            @Override
            public void received(org.jupnp.model.action.ActionInvocation<?> invocation, int currentVolume) {
                GetVolume.this.received(new ActionInvocation(invocation), currentVolume);
            }
        };
    }

    public abstract void received(ActionInvocation actionInvocation, int currentVolume);
}
