// Stand-in for Cling (org.fourthline.cling, not served by Maven Central): same name, only the members
// this app uses, handing the work to jUPnP 3.0.4.
package org.fourthline.cling.model.action;

/** Wraps a jUPnP invocation; its toString names the action (e.g. "Seek"). */
public class ActionInvocation {

    public final org.jupnp.model.action.ActionInvocation<?> delegate;

    public ActionInvocation(org.jupnp.model.action.ActionInvocation<?> delegate) {
        this.delegate = delegate;
    }

    @Override
    public String toString() {
        return String.valueOf(delegate);
    }
}
