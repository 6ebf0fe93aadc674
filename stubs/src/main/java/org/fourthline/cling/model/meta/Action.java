// Stand-in for Cling (org.fourthline.cling, not served by Maven Central): same name, only the members
// this app uses, handing the work to jUPnP 3.0.4.
package org.fourthline.cling.model.meta;

/** Wraps a jUPnP action. */
public class Action {

    public final org.jupnp.model.meta.Action<?> delegate;

    public Action(org.jupnp.model.meta.Action<?> delegate) {
        this.delegate = delegate;
    }

    public String getName() {
        return delegate.getName();
    }
}
