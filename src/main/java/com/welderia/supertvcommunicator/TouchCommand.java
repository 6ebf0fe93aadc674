package com.welderia.supertvcommunicator;

/**
 * Moves the TV's pointer by (x, y) with state 0, or releases it with state 1.
 */
public abstract class TouchCommand extends UnresponsiveCommand {
	private final int x;
	private final int y;
	private final int state;

	public TouchCommand(int x, int y, int state) {
		this.x = x;
		this.y = y;
		this.state = state;
	}

	@Override
	void buildCommandBody() {
		// Sent as x, y and state, in that order, as decimal text.
		command = VSSuperTVCommunicator.commandBuilder.build(GenericCommandBuilder.TOUCH, x, y, state);
	}
}
