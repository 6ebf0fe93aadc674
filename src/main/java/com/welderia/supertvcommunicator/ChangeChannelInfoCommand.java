package com.welderia.supertvcommunicator;

/**
 * Moves a channel of the TV's list to a new number and name; the answer is
 * "<channel_information_is_changed='2'/>" on success.
 */
public abstract class ChangeChannelInfoCommand extends BaseCommand {
	private final int oldRsn;
	private final String oldName;
	private final int newRsn;
	private final String newName;

	public ChangeChannelInfoCommand(int oldRsn, String oldName, int newRsn, String newName) {
		this.oldRsn = oldRsn;
		this.oldName = oldName;
		this.newRsn = newRsn;
		this.newName = newName;
	}

	@Override
	void buildCommandBody() {
		// Fields go out as old number, old name, new number, new name; tabs or line breaks inside
		// a name become spaces.
		command = VSSuperTVCommunicator.commandBuilder.build(GenericCommandBuilder.CHANGE_CHANNEL_INFO,
				oldRsn, oldName, newRsn, newName);
	}
}
