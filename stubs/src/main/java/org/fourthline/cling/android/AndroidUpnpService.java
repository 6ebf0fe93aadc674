// Stand-in for Cling (org.fourthline.cling, not served by Maven Central): same name, only the members
// this app uses, handing the work to jUPnP 3.0.4.
package org.fourthline.cling.android;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

/** What AndroidUpnpServiceImpl's binder offers. */
public interface AndroidUpnpService {

    Registry getRegistry();

    ControlPoint getControlPoint();
}
