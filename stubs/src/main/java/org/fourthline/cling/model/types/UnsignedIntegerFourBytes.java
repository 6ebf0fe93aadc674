// Stand-in for Cling (org.fourthline.cling, not served by Maven Central): same name, only the members
// this app uses, handing the work to jUPnP 3.0.4.
package org.fourthline.cling.model.types;

/** jUPnP's UnsignedIntegerFourBytes is final, so this holds one. */
public class UnsignedIntegerFourBytes {

    public final org.jupnp.model.types.UnsignedIntegerFourBytes delegate;

    /**
     * Holds the value only; Cling's type also offers getValue.
     */
    public UnsignedIntegerFourBytes(long value) {
        delegate = new org.jupnp.model.types.UnsignedIntegerFourBytes(value);
    }
}
