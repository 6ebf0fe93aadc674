/*
 * Sends TOUCH_OK with the button code of the TV in use. The command is refused with NOT_SUPPORTED
 * when that code is 0.
 */
package com.welderia.supertvcommunicator;

/**
 * Clicks at the TV's pointer with the TV's touch OK button code.
 */
public abstract class TouchOKCommand extends UnresponsiveCommand {

	@Override
	void buildCommandBody() {
		TV tv = VSSuperTVCommunicator.getInstance().getTV();
		// Uses 0 when no TV is set, so building the line never dereferences null.
		command = VSSuperTVCommunicator.commandBuilder.build(GenericCommandBuilder.TOUCH_OK,
				tv == null ? 0 : tv.getTouchOKButtonCode());
	}

	@Override
	boolean disposeMessage() {
		if (super.disposeMessage()) {
			return true;
		}
		if (VSSuperTVCommunicator.getInstance().getTV().getTouchOKButtonCode() == 0) {
			reportFailure(StatusCode.NOT_SUPPORTED);
			return true;
		}
		return false;
	}
}
