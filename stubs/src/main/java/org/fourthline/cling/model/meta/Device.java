// Stand-in for Cling (org.fourthline.cling, not served by Maven Central): same name, only the members
// this app uses, handing the work to jUPnP 3.0.4.
package org.fourthline.cling.model.meta;

import org.jupnp.model.types.ServiceType;

/** Wraps a jUPnP device; the delegate is replaced when a fuller description of the same UDN arrives. */
public class Device {

    protected volatile org.jupnp.model.meta.Device<?, ?, ?> delegate;

    protected Device(org.jupnp.model.meta.Device<?, ?, ?> delegate) {
        this.delegate = delegate;
    }

    public org.jupnp.model.meta.DeviceIdentity getIdentity() {
        return delegate.getIdentity();
    }

    public org.jupnp.model.types.DeviceType getType() {
        return delegate.getType();
    }

    public Service findService(ServiceType serviceType) {
        org.jupnp.model.meta.Service<?, ?> service = delegate.findService(serviceType);
        // A new wrapper each call, unlike Cling, which returns the device's own Service object.
        return service == null ? null : new Service(service);
    }
}
