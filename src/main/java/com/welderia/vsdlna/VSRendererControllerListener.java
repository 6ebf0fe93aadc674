/*
 * Callbacks to the controller's user: a failed action with its invocation, response and default
 * message, a volume read, renderers found or lost, and argument-free notices for play, pause,
 * stop, seek, mute, volume, position info, transport setup and transitioning.
 */
package com.welderia.vsdlna;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;

/** Results of VSRendererController's requests and the renderers its registry listener finds. */
public interface VSRendererControllerListener {

	void actionFailed(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);

	void currentVolumeReceived(int volume);

	void deviceAdded(VSDevice device);

	void deviceRemoved(VSDevice device);

	void getPositionInfoActionPerformed();

	void muteActionPerformed();

	void pauseActionPerformed();

	void playActionPerformed();

	void seekActionPerformed();

	void setAVTransportActionPerformed();

	void stopActionPerformed();

	void transitioningState();

	void volumeChanged();
}
