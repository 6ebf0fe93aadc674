package com.welderia.supertvcommunicator;

/**
 * The characters the TV's on-screen keyboards can take: the widget keyboard takes Latin-1, the
 * HTML keyboard any character of the Basic Multilingual Plane.
 */
class KeyboardSupport {

	boolean supportsUnicode(int pChar, TV.KeyboardType type) {
		// Widget: 0 to 0xFF; HTML: 0 to 0xFFFF. Negative code points are always refused.
		int last = type == TV.KeyboardType.WIDGET ? 0xFF : 0xFFFF;
		return pChar >= 0 && pChar <= last;
	}
}
