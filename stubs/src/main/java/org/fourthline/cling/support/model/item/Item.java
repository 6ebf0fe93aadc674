// Stand-in for Cling (org.fourthline.cling, not served by Maven Central): same name, only the members
// this app uses, handing the work to jUPnP 3.0.4.
package org.fourthline.cling.support.model.item;

import org.fourthline.cling.support.model.DIDLObject;

public class Item extends org.jupnp.support.model.item.Item {

    public Item(String id, String parentID, String title, String creator, DIDLObject.Class clazz, String refID) {
        super(id, parentID, title, creator, clazz, refID);
    }
}
