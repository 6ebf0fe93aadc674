// Stand-in for Cling (org.fourthline.cling, not served by Maven Central): same name, only the members
// this app uses, handing the work to jUPnP 3.0.4.
package org.fourthline.cling.model.message;

public class UpnpResponse extends org.jupnp.model.message.UpnpResponse {

    public UpnpResponse(int statusCode, String statusMessage) {
        super(statusCode, statusMessage);
    }

    /** The copy of a jUPnP response, null for null. */
    public static UpnpResponse of(org.jupnp.model.message.UpnpResponse response) {
        return response == null ? null : new UpnpResponse(response.getStatusCode(), response.getStatusMessage());
    }
}
