package com.welderia.parser;

/**
 * The portal settings of one TV, read from the "search" attribute of the portal service's
 * application list (see VSPortalParser.getPortalConfig).
 */
public class VSPortalConfig {
	/**
	 * Also false when the portal answer could not be read.
	 */
	private final boolean portalSearchEnable;

	public VSPortalConfig(boolean portalSearchEnable) {
		this.portalSearchEnable = portalSearchEnable;
	}

	public boolean isPortalSearchEnable() {
		return portalSearchEnable;
	}
}
