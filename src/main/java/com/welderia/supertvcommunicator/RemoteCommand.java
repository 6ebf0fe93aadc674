/*
 * Turns a remote-control button name into a command string and sends it without waiting for a
 * reply. The constructor stores the button name. buildCommandBody asks the shared command builder
 * for the command text, which getCommand then returns. disposeMessage decides from the selected
 * TV's state whether sending is allowed, and sendCommand passes the text to the shared sender only
 * if that check passed. disposeMessage therefore has to run before sendCommand, because
 * sendAllowed starts out false.
 */
package com.welderia.supertvcommunicator;

/**
 * Parent class for remote commands yielding responseless sockets
 */
public abstract class RemoteCommand extends UnresponsiveCommand{

	 /*
     * PUBLIC STATIC FIELDS IMPLEMENTED FOR REMOTE BUTTON COMMANDS
     */
    public static final String BUTTON_0 = "BUTTON_0";
    /**
     * Each button constant's value equals its own name, and that string is what the constructor
     * takes and passes on to buildRemoteCommandBody.
     */
    public static final String BUTTON_1 = "BUTTON_1";
    public static final String BUTTON_2 = "BUTTON_2";
    public static final String BUTTON_3 = "BUTTON_3";
    public static final String BUTTON_3D = "BUTTON_3D";
    public static final String BUTTON_4 = "BUTTON_4";
    public static final String BUTTON_5 = "BUTTON_5";
    public static final String BUTTON_6 = "BUTTON_6";
    public static final String BUTTON_7 = "BUTTON_7";
    public static final String BUTTON_8 = "BUTTON_8";
    public static final String BUTTON_9 = "BUTTON_9";
    public static final String BUTTON_BACK = "BUTTON_BACK";
    public static final String BUTTON_BLUE = "BUTTON_BLUE";
    public static final String BUTTON_CHAN = "BUTTON_CHAN";
    public static final String BUTTON_DOWN = "BUTTON_DOWN";
    public static final String BUTTON_EPG = "BUTTON_EPG";
    public static final String BUTTON_EXIT = "BUTTON_EXIT";
    public static final String BUTTON_FAV = "BUTTON_FAV";
    public static final String BUTTON_FORWARD = "BUTTON_FORWARD";
    public static final String BUTTON_GREEN = "BUTTON_GREEN";
    public static final String BUTTON_HOME = "BUTTON_HOME";
    public static final String BUTTON_INFO = "BUTTON_INFO";
    public static final String BUTTON_LANG = "BUTTON_LANG";
    public static final String BUTTON_LEFT = "BUTTON_LEFT";
    public static final String BUTTON_MENU = "BUTTON_MENU";
    public static final String BUTTON_MMEDIA = "BUTTON_MMEDIA";
    public static final String BUTTON_MUTE = "BUTTON_MUTE";
    public static final String BUTTON_NEXT = "BUTTON_NEXT";
    public static final String BUTTON_OK = "BUTTON_OK";
    public static final String BUTTON_PAUSE = "BUTTON_PAUSE";
    public static final String BUTTON_PLAY = "BUTTON_PLAY";
    public static final String BUTTON_POWER = "BUTTON_POWER";
    public static final String BUTTON_POWER_GES_NAV = "BUTTON_POWER_GES_NAV";
    public static final String BUTTON_POWER_GES_PLAYER = "BUTTON_POWER_GES_PLAYER";
    public static final String BUTTON_POWER_GES_PVM = "BUTTON_POWER_GES_PVM";
    public static final String BUTTON_POWER_NAV = "BUTTON_POWER_NAV";
    public static final String BUTTON_POWER_PLAYER = "BUTTON_POWER_PLAYER";
    public static final String BUTTON_POWER_PVM = "BUTTON_POWER_PVM";
    public static final String BUTTON_PRESETS = "BUTTON_PRESETS";
    public static final String BUTTON_PREVIOUS = "BUTTON_PREVIOUS";
    public static final String BUTTON_PROG_DOWN = "BUTTON_PROG_DOWN";
    public static final String BUTTON_PROG_UP = "BUTTON_PROG_UP";
    public static final String BUTTON_QMENU = "BUTTON_QMENU";
    public static final String BUTTON_RECORD = "BUTTON_RECORD";
    public static final String BUTTON_RED = "BUTTON_RED";
    public static final String BUTTON_REWIND = "BUTTON_REWIND";
    public static final String BUTTON_RIGHT = "BUTTON_RIGHT";
    public static final String BUTTON_SCREEN = "BUTTON_SCREEN";
    public static final String BUTTON_SLEEP = "BUTTON_SLEEP";
    public static final String BUTTON_SOURCE = "BUTTON_SOURCE";
    public static final String BUTTON_STOP = "BUTTON_STOP";
    public static final String BUTTON_SUBTITLE = "BUTTON_SUBTITLE";
    public static final String BUTTON_SWAP = "BUTTON_SWAP";
    public static final String BUTTON_TEXT = "BUTTON_TEXT";
    public static final String BUTTON_UP = "BUTTON_UP";
    public static final String BUTTON_VOL_DOWN = "BUTTON_VOL_DOWN";
    public static final String BUTTON_VOL_DOWN_2 = "BUTTON_VOL_DOWN_2";
    public static final String BUTTON_VOL_UP = "BUTTON_VOL_UP";
    public static final String BUTTON_VOL_UP_2 = "BUTTON_VOL_UP_2";
    public static final String BUTTON_YELLOW = "BUTTON_YELLOW";
	
	/**
	 * The button name given at construction; it is the only input to buildCommandBody.
	 */
	private String buttonName;
	/**
	 * Null until buildCommandBody runs, so getCommand returns null before then.
	 */
	private String remoteCommand;
	/**
	 * Only disposeMessage writes this flag; as a field default it is false, so sendCommand sends
	 * nothing until disposeMessage has run.
	 */
	private boolean sendAllowed;
	
	public RemoteCommand(String pButtonName) {
		buttonName = pButtonName;
	}
	@Override
	String getCommand() {
		return remoteCommand;
	}

	@Override
	void buildCommandBody() {
		// Each call replaces any earlier command text.
		remoteCommand = VSSuperTVCommunicator.commandBuilder.buildRemoteCommandBody(buttonName);
	}

	@Override
	void sendCommand() {
		// When disposeMessage blocked sending, the command is dropped with no else branch and
		// nothing reported.
		if(sendAllowed){
			VSSuperTVCommunicator.commandSender.sendRemoteCommand(this, getCommand());
		}

	}

	@Override
	boolean disposeMessage() {
		// The online state is read once, before the flag is reset below.
		boolean isConnected = VSSuperTVCommunicator.getInstance().getTV().isOnline();
		// The flag is reset on every call, so a command blocked earlier is sent once a later call
		// finds the TV online or not DIAL2 capable.
		sendAllowed = true;
		
		/*
		 * Clear the flag so the Remote Button Code is not sent
		 * Condition:
		 * TV Supports DIAL2 or higher and TV is not online
		 */
		if(VSSuperTVCommunicator.getInstance().getTV().isDial2Compatible()){
			// Example: a dialVersion of "2.1" makes isDial2Compatible true because its first digit
			// 2 is greater than 1, so an offline TV blocks the send; with "1.0" the button is sent
			// even while the TV is offline.
			if(!isConnected){
				sendAllowed = false;
			}
		}
		
		// Always returns false whatever the check found; the outcome is carried only by
		// sendAllowed.
		return false;
	}

}
