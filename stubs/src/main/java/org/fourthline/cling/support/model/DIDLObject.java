// Stand-in for Cling (org.fourthline.cling, not served by Maven Central): same name, only the members
// this app uses, handing the work to jUPnP 3.0.4.
package org.fourthline.cling.support.model;

/** Holds Cling's DIDLObject.Class; the DIDL objects themselves are jUPnP's. */
public final class DIDLObject {

    /**
     * Not a base class as in Cling; Item extends jUPnP's DIDLObject.
     */
    private DIDLObject() {
    }

    public static class Class extends org.jupnp.support.model.DIDLObject.Class {

        public Class(String value) {
            super(value);
        }
    }
}
