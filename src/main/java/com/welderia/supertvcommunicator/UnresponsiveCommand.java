package com.welderia.supertvcommunicator;

/**
 * Parent of the commands the TV does not answer.
 */
public abstract class UnresponsiveCommand extends BaseCommand {

	@Override
	void sendCommand() {
		// No answer is read, so reportResponse is never called for these commands.
		VSSuperTVCommunicator.commandSender.sendRemoteCommand(this, getCommand());
	}
}
