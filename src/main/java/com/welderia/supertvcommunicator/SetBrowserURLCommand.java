package com.welderia.supertvcommunicator;

/**
 * Opens a URL in the TV's browser; the answer is the TV's result code (see stubs/PROTOCOL.md).
 */
public abstract class SetBrowserURLCommand extends BaseCommand {
	private final String url;

	public SetBrowserURLCommand(String url) {
		this.url = url;
	}

	@Override
	void buildCommandBody() {
		// The URL goes out as one field; tabs and line breaks in it become spaces.
		command = VSSuperTVCommunicator.commandBuilder.build(GenericCommandBuilder.SET_BROWSER_URL, url);
	}
}
