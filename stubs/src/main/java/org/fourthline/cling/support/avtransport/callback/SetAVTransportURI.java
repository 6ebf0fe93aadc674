// Stand-in for Cling (org.fourthline.cling, not served by Maven Central): same name, only the members
// this app uses, handing the work to jUPnP 3.0.4.
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.model.meta.Service;

public abstract class SetAVTransportURI extends ActionCallback {

    private final org.jupnp.model.types.UnsignedIntegerFourBytes instanceId;
    private final Service service;
    private final String uri;
    private final String metadata;

    public SetAVTransportURI(UnsignedIntegerFourBytes instanceId, Service service, String uri, String metadata) {
        this.instanceId = instanceId.delegate;
        this.service = service;
        this.uri = uri;
        this.metadata = metadata;
    }

    @Override
    protected org.jupnp.controlpoint.ActionCallback delegate() {
        return new org.jupnp.support.avtransport.callback.SetAVTransportURI(instanceId, service.delegate, uri, metadata) {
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

    public SetAVTransportURI(Service service, String uri, String metadata) {
        this(new UnsignedIntegerFourBytes(0), service, uri, metadata);
    }
}
