// Stand-in for Cling (org.fourthline.cling, not served by Maven Central): same name, only the members
// this app uses, handing the work to jUPnP 3.0.4.
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.RemoteDevice;
import org.jupnp.registry.DefaultRegistryListener;

/** Adapter over jUPnP's registry. */
public class Registry {

    private final org.jupnp.registry.Registry delegate;

    public Registry(org.jupnp.registry.Registry delegate) {
        this.delegate = delegate;
    }

    public void addListener(final RegistryListener listener) {
        delegate.addListener(new DefaultRegistryListener() {
            @Override
            public void remoteDeviceAdded(org.jupnp.registry.Registry registry, org.jupnp.model.meta.RemoteDevice device) {
                listener.remoteDeviceAdded(Registry.this, RemoteDevice.of(device));
            }

            // Updates are not forwarded to the listener, unlike Cling, whose RegistryListener gets
            // remoteDeviceUpdated; this only points the UDN's wrapper at the newer description.
            @Override
            public void remoteDeviceUpdated(org.jupnp.registry.Registry registry, org.jupnp.model.meta.RemoteDevice device) {
                RemoteDevice.of(device);
            }

            @Override
            public void remoteDeviceRemoved(org.jupnp.registry.Registry registry, org.jupnp.model.meta.RemoteDevice device) {
                listener.remoteDeviceRemoved(Registry.this, RemoteDevice.of(device));
            }
        });
    }

    public void removeAllRemoteDevices() {
        delegate.removeAllRemoteDevices();
    }
}
