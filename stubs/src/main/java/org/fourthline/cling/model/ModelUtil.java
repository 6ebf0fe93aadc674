// Stand-in for Cling (org.fourthline.cling, not served by Maven Central): same name, only the members
// this app uses, handing the work to jUPnP 3.0.4.
package org.fourthline.cling.model;

/** Cling's ModelUtil: toTimeString(long) and the other helpers come from jUPnP's. */
public class ModelUtil extends org.jupnp.model.ModelUtil {
}
