package com.welderia.vsdlna;

import org.fourthline.cling.model.meta.Device;

/** A media renderer found on the network. */
public class VSDevice {

	private final Device device;

	/**
	 * Wraps a Cling device; the device is kept as given.
	 */
	public VSDevice(Device device) {
		this.device = device;
	}

	public Device getDevice() {
		return device;
	}
}
