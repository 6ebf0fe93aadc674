// Stand-in for Cling (org.fourthline.cling, not served by Maven Central): same name, only the members
// this app uses, handing the work to jUPnP 3.0.4.
package org.fourthline.cling.model.meta;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jupnp.model.types.UDN;

/** One wrapper per UDN for the remote devices the registry reports. */
public class RemoteDevice extends Device {

    private static final Map<UDN, RemoteDevice> WRAPPERS = new ConcurrentHashMap<>();

    private RemoteDevice(org.jupnp.model.meta.RemoteDevice delegate) {
        super(delegate);
    }

    /** The wrapper of this UDN, now delegating to the given (latest) description. */
    public static RemoteDevice of(org.jupnp.model.meta.RemoteDevice device) {
        RemoteDevice wrapper = WRAPPERS.computeIfAbsent(device.getIdentity().getUdn(), udn -> new RemoteDevice(device));
        wrapper.delegate = device;
        return wrapper;
    }
}
