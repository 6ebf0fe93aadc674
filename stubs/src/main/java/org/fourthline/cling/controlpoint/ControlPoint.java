// Stand-in for Cling (org.fourthline.cling, not served by Maven Central): same name, only the members
// this app uses, handing the work to jUPnP 3.0.4.
package org.fourthline.cling.controlpoint;

import java.net.InetAddress;
import java.net.URL;
import java.util.UUID;

import org.jupnp.UpnpService;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.jupnp.model.types.UDN;
import org.jupnp.protocol.RetrieveRemoteDescriptors;

/** Adapter over jUPnP's control point. */
public class ControlPoint {

    private final UpnpService upnpService;
    private final boolean loopback;

    public ControlPoint(UpnpService upnpService, boolean loopback) {
        this.upnpService = upnpService;
        this.loopback = loopback;
    }

    /**
     * Multicast search; on loopback no multicast is sent and the renderer whose description URL
     * milatia.upnp.renderer names is retrieved instead.
     */
    public void search() {
        if (!loopback) {
            upnpService.getControlPoint().search();
            return;
        }
        String descriptionUrl = System.getProperty("milatia.upnp.renderer");
        if (descriptionUrl == null)
            return;
        try {
            RemoteDevice device = new RemoteDevice(new RemoteDeviceIdentity(new UDN(UUID.randomUUID()), 86400,
                    new URL(descriptionUrl), null, InetAddress.getByName("127.0.0.1")));
            upnpService.getConfiguration().getAsyncProtocolExecutor()
                    .execute(new RetrieveRemoteDescriptors(upnpService, device));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void execute(SubscriptionCallback callback) {
        upnpService.getControlPoint().execute(callback.delegate());
    }

    /**
     * Returns nothing here; Cling's action execute returns a Future.
     */
    public void execute(ActionCallback callback) {
        upnpService.getControlPoint().execute(callback.delegate());
    }
}
