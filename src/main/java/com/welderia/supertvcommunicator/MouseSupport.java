package com.welderia.supertvcommunicator;

/**
 * The TV's pointer support: the button code a touch OK clicks with.
 */
class MouseSupport {
	/**
	 * Must stay nonzero: TouchOKCommand refuses a code of 0 with NOT_SUPPORTED.
	 */
	private static final int TOUCH_OK_BUTTON_CODE = 1;

	int getTouchOKButtonCode() {
		return TOUCH_OK_BUTTON_CODE;
	}
}
