// Stand-in for Cling (org.fourthline.cling, not served by Maven Central): same name, only the members
// this app uses, handing the work to jUPnP 3.0.4.
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.RemoteDevice;

/**
 * Only two of the callbacks of Cling's RegistryListener.
 */
public interface RegistryListener {

    void remoteDeviceAdded(Registry registry, RemoteDevice device);

    void remoteDeviceRemoved(Registry registry, RemoteDevice device);
}
