// Stand-in for Cling (org.fourthline.cling, not served by Maven Central): same name, only the members
// this app uses, handing the work to jUPnP 3.0.4.
package org.fourthline.cling.android;

import java.net.InetAddress;
import java.net.NetworkInterface;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;
import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.spi.DatagramIO;
import org.jupnp.transport.spi.MulticastReceiver;
import org.jupnp.transport.spi.NetworkAddressFactory;

/**
 * The Android service running a jUPnP UPnP stack; its binder is the AndroidUpnpService. With the
 * system property milatia.upnp.loopback set it uses 127.0.0.1 only and sends no multicast.
 */
public class AndroidUpnpServiceImpl extends Service {

    protected UpnpService upnpService;
    protected IBinder binder;

    @Override
    public void onCreate() {
        super.onCreate();
        final boolean loopback = System.getProperty("milatia.upnp.loopback") != null;
        upnpService = new UpnpServiceImpl(new DefaultUpnpServiceConfiguration(0, 0, false) {
            @Override
            protected NetworkAddressFactory createNetworkAddressFactory(int streamPort, int multicastPort) {
                if (!loopback)
                    return super.createNetworkAddressFactory(streamPort, multicastPort);
                return new NetworkAddressFactoryImpl(streamPort, multicastPort) {
                    @Override
                    protected boolean isUsableNetworkInterface(NetworkInterface iface) throws Exception {
                        return iface.isLoopback();
                    }

                    @Override
                    protected boolean isUsableAddress(NetworkInterface iface, InetAddress address) {
                        return "127.0.0.1".equals(address.getHostAddress());
                    }
                };
            }

            @Override
            public DatagramIO createDatagramIO(NetworkAddressFactory factory) {
                return loopback ? null : super.createDatagramIO(factory);
            }

            @Override
            public MulticastReceiver createMulticastReceiver(NetworkAddressFactory factory) {
                return loopback ? null : super.createMulticastReceiver(factory);
            }
        });
        upnpService.startup();
        final Registry registry = new Registry(upnpService.getRegistry());
        final ControlPoint controlPoint = new ControlPoint(upnpService, loopback);
        // The binder offers only the registry and control point wrappers, while Cling's
        // AndroidUpnpService also exposes the UpnpService itself and its configuration.
        binder = new LocalBinder(registry, controlPoint);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        upnpService.shutdown();
        super.onDestroy();
    }

    static class LocalBinder extends Binder implements AndroidUpnpService {
        private final Registry registry;
        private final ControlPoint controlPoint;

        LocalBinder(Registry registry, ControlPoint controlPoint) {
            this.registry = registry;
            this.controlPoint = controlPoint;
        }

        @Override
        public Registry getRegistry() {
            return registry;
        }

        @Override
        public ControlPoint getControlPoint() {
            return controlPoint;
        }
    }
}
