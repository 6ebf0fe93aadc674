/*
 * Builds the SET_CHANNEL line from the channel number exactly as given. After the parent's checks,
 * it refuses to send when the TV in use has channel setting disabled.
 */
package com.welderia.supertvcommunicator;

/**
 * Switches the TV to the channel with the given number (decimal text).
 */
public abstract class SetChannelCommand extends UnresponsiveCommand {
	private final String channelNo;

	public SetChannelCommand(String channelNo) {
		this.channelNo = channelNo;
	}

	@Override
	void buildCommandBody() {
		command = VSSuperTVCommunicator.commandBuilder.build(GenericCommandBuilder.SET_CHANNEL, channelNo);
	}

	@Override
	boolean disposeMessage() {
		if (super.disposeMessage()) {
			return true;
		}
		// A TV with channel setting disabled gets NOT_SUPPORTED instead of the line being sent.
		if (!VSSuperTVCommunicator.getInstance().getTV().isSetChannelEnabled()) {
			reportFailure(StatusCode.NOT_SUPPORTED);
			return true;
		}
		return false;
	}
}
