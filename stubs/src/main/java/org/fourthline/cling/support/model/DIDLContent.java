// Stand-in for Cling (org.fourthline.cling, not served by Maven Central): same name, only the members
// this app uses, handing the work to jUPnP 3.0.4.
package org.fourthline.cling.support.model;

public class DIDLContent extends org.jupnp.support.model.DIDLContent {
}
