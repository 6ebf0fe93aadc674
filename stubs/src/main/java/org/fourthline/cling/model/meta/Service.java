// Stand-in for Cling (org.fourthline.cling, not served by Maven Central): same name, only the members
// this app uses, handing the work to jUPnP 3.0.4.
package org.fourthline.cling.model.meta;

/** Wraps a jUPnP service. */
public class Service {

    public final org.jupnp.model.meta.Service<?, ?> delegate;

    public Service(org.jupnp.model.meta.Service<?, ?> delegate) {
        this.delegate = delegate;
    }

    public Action[] getActions() {
        org.jupnp.model.meta.Action<?>[] actions = delegate.getActions();
        Action[] result = new Action[actions.length];
        for (int i = 0; i < actions.length; i++)
            result[i] = new Action(actions[i]);
        return result;
    }
}
