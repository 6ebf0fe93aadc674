/*
 * Turns registry discovery into renderer events: a remote device of type MediaRenderer is wrapped
 * in a VSDevice, kept under its RemoteDevice and reported as added. On removal the kept wrapper is
 * taken out and reported, so both events carry the same VSDevice.
 */
package com.welderia.vsdlna;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.registry.RegistryListener;

/** Reports the media renderers the registry finds or loses to the controller's listener. */
public class VSRegistryListener implements RegistryListener {

	private final VSRendererControllerListener listener;

	private final Map<RemoteDevice, VSDevice> renderers = new ConcurrentHashMap<RemoteDevice, VSDevice>();

	public VSRegistryListener(VSRendererControllerListener listener) {
		this.listener = listener;
	}

	@Override
	public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
		if (!"MediaRenderer".equals(device.getType().getType()))
			return;
		VSDevice renderer = new VSDevice(device);
		renderers.put(device, renderer);
		if (listener != null)
			listener.deviceAdded(renderer);
	}

	@Override
	public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
		// Non-renderers were never kept, so their removal finds nothing and reports nothing.
		VSDevice renderer = renderers.remove(device);
		if (renderer != null && listener != null)
			listener.deviceRemoved(renderer);
	}
}
