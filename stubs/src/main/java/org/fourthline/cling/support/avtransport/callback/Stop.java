// Stand-in for Cling (org.fourthline.cling, not served by Maven Central): same name, only the members
// this app uses, handing the work to jUPnP 3.0.4.
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;

import org.fourthline.cling.model.meta.Service;

public abstract class Stop extends ActionCallback {

    private final Service service;

    public Stop(Service service) {
        this.service = service;
    }

    @Override
    protected org.jupnp.controlpoint.ActionCallback delegate() {
        return new org.jupnp.support.avtransport.callback.Stop(service.delegate) {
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
