package com.welderia.supertvcommunicator;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

/**
 * This object is the TV data abstraction layer, extended by the concrete
 * TV models.
 */
public abstract class TV {
	/*
	 * PRIVATE VARIABLES
	 */
    private String rawStringResponse = null;
	private int softwareVersionCode = 0;
	private String name = null;
	private String macAddress = null;
	private String verificationKey = null;
	private String quiUI = null;
	private String ipAddress = null;
	private int tvId = -1;
	private boolean is3DActive = false;
	private boolean isNewUIEnabled = false;
	private String dialVersion = null;
	private boolean alexa_enabled = false;
	private String modelName = null;

	private String portalUrl = null;

	private boolean selected = false;
	private boolean online = false;
    private boolean autoConnect = false;
	private KeyboardState keyboardStatus = KeyboardState.CLOSED;
	private OpenBrowserState openBrowserState = OpenBrowserState.CLOSED;
	private TVState tvState = TVState.DEFAULT;
    // Define the default browser type as BrowserType.ACCESS
	private BrowserType browserType = BrowserType.ACCESS;
	private HashMap<String, Boolean> portalAppMap;

	
	/*
	 * PROTECTED VARIABLES
	 */
	protected String version;
	protected GenericConnectionHandler connectionHandler;
	protected GenericCommandBuilder commandBuilder;
	protected GenericCommandSender commandSender;
	protected GenericTVResponseParser tvResponseParser;
	protected KeyboardSupport keyboardSupport;
    protected MouseSupport mouseSupport;
	
	
	/*
	 * CONSTRUCTORS
	 */
	public TV() {
		setPortalAppMapDefault();
	}
	
	
	/*
	 * SETTERS
	 */
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public void setTvId(int tvId) {
		this.tvId = tvId;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public void setVerificationKey(String verificationKey) {
		this.verificationKey = verificationKey;
	}

	public void setQuiUI(String quiUI) {
		this.quiUI = quiUI;
	}

	public HashMap<String, Boolean> getPortalAppMap() {
		return portalAppMap;
	}

	public void setName(String name) {
		this.name = name;
	}

	public KeyboardState getKeyboardStatus() {
		return keyboardStatus;
	}

	public void setKeyboardStatus(KeyboardState keyboardStatus) {
		this.keyboardStatus = keyboardStatus;
	}

	public OpenBrowserState getOpenBrowserState() {
		return openBrowserState;
	}

	public void setOpenBrowserState(OpenBrowserState openBrowserState) {
		this.openBrowserState = openBrowserState;
	}

	public TVState getTvState() {
		return tvState;
	}

	public void setTvState(TVState tvState) {
		this.tvState = tvState;
	}

	public BrowserType getBrowserType() {
		return browserType;
	}

	public void setBrowserType(BrowserType browserType) {
		this.browserType = browserType;
	}

	public void setPortalAppMap(HashMap<String, Boolean> portalAppMap) {
		this.portalAppMap = portalAppMap;
	}
	/*
	 * GETTERS
	 */
	public int getTvId() {
		return tvId;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public String getVerificationKey() {
		return verificationKey;
	}

	public String getQuiUI() {
		return quiUI;
	}

	public boolean isQui() {
		return (quiUI != null) && quiUI.equals("1");
	}
	
	public GenericConnectionHandler getConnectionHandler() {
		return connectionHandler;
	}
	
	public GenericCommandSender getCommandSender() {
		return commandSender;
	}
	
	public GenericTVResponseParser getTvResponseParser() {
		return tvResponseParser;
	}
	
	public GenericCommandBuilder getCommandBuilder() {
		return commandBuilder;
	}
	
	public abstract String getVersion();
	
	public String getDialVersion() {
		return dialVersion;
	}
	
	public boolean isDial2Compatible(){
		// Only the first character is read. "2.0" counts as DIAL 2 and "1.9" does not. A non-digit
		// first character makes parseInt throw NumberFormatException.
		if(dialVersion != null && dialVersion.length() >= 1){
			if(Integer.parseInt(dialVersion.substring(0, 1)) > 1)
				return true;
		}
		return false;
	}
	
	public String getName() {
		return name;
	}

	/**
	 * Base default; subclasses may override it with a real port.
	 */
	public String getRtspPort() {
		return "0";
	}

	public boolean isRtspOverHttp() {
		return false;
	}

	public void setDialVersion(String dialVersion) {
		this.dialVersion = dialVersion;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public boolean is3DActive() {
		return is3DActive;
	}

	public void setIs3DActive(boolean is3DActive) {
		this.is3DActive = is3DActive;
	}
	
	public String getPortalUrl() {
		return portalUrl;
	}

	public void setPortalUrl(String portalUrl) {
		this.portalUrl = portalUrl;
	}
	
	public String getMacAddressDLNAFormat(){
		// Strips the colons, so "aa:bb:cc" becomes "aabbcc". A null MAC gives null, and an empty
		// MAC gives "".
		String macDlna = "";
		if(macAddress == null)
			return null;
		for (String octet : macAddress.split(":")) {
			macDlna += octet;
		}
		return macDlna;
	}
	
	public void setAppValue(String appName, boolean enabled){
		// Adds the name if it is not yet in the map, so later calls to isAppEnabledGeneric treat
		// it as known.
		portalAppMap.put(appName, enabled);
	}
	
	/**
	 * Every listed app starts disabled. isAppEnabled is false for these and for unknown names
	 * until setAppValue is called.
	 */
	private void setPortalAppMapDefault(){
		portalAppMap = new HashMap<String, Boolean>();
		portalAppMap.put("Skype", false);
		portalAppMap.put("OpenBrowser", false);
		portalAppMap.put("Maxdome", false);
		portalAppMap.put("Netflix", false);
		portalAppMap.put("Nowtilus", false);
		portalAppMap.put("Topfun", false);
        portalAppMap.put("Turkcell", false);
		portalAppMap.put("Antix", false);
		portalAppMap.put("PVR", false);
        portalAppMap.put("AlexaRegistered", false);
	}

	public boolean isAppEnabled(String appName){
		// Unknown names are false, which avoids unboxing a null Boolean.
		return portalAppMap.containsKey(appName) && portalAppMap.get(appName);
	}

	public boolean isAppEnabledGeneric(String appName){
		// Unlike isAppEnabled, a name not in the map counts as enabled. Only known names that are
		// set to false return false.
		return !portalAppMap.containsKey(appName)
				|| isAppEnabled(appName);
	}

	/**
	 * Needs at least three leading digits, or substring/parseInt throws. The fourth character adds
	 * its char code, not its digit value. For example, "347a" gives 1000000 + 347*1000 + 97 =
	 * 1347097, and null gives 1000000.
	 */
	static int calculateSoftwareVersionCode(String pSoftwareVersion){
		int majorVersion = 0;
		int minorVersion = 0;

		if(pSoftwareVersion != null) {
			majorVersion = Integer.parseInt(pSoftwareVersion.substring(0, 3));
			if (pSoftwareVersion.length() > 3) {
				minorVersion = pSoftwareVersion.subSequence(3, 4).toString().charAt(0);
			}
		}

		// The leading 1000000 keeps these codes below the 2000000-based MB100 codes.
		return 1000000 + majorVersion * 1000 + minorVersion;
	}

	/**
	 * Keeps only the digits, left-pads them to six and prefixes "2". For example, "V1.2.3" gives
	 * "123", then "000123", then 2000123. A null input throws.
	 */
	static int calculateSoftwareVersionCodeMB100(String pSoftwareVersion){
		String code = pSoftwareVersion.replaceAll("[^\\d.]", "");
		code = code.replace(".","");
		int lenCode = code.length();

		// More than six digits are kept unpadded. Past nine digits parseInt overflows, and the
		// catch below returns 2000000.
		if(lenCode < 6){
			for(int i = 0; i < 6-lenCode; i++){
				code = "0" + code;
			}
		}
		code= "2" + code;

		int result;

		try {
			result = Integer.parseInt(code);
		}catch (Exception e) {
			Log.e("ParseException", "Software version cannot be parsed");
			// Fallback for an unparseable code, the lowest value in the MB100 range.
			result = 2000000;
		}

		return result;
	}
	
	/*
	 * ABSTRACT METHODS
	 */
	public abstract void saveTV(Context context);
	
	/*
	 * PUBLIC METHODS
	 */
	
	public int getSoftwareVersionCode(){
		return softwareVersionCode;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

	public boolean isNewUIEnabled() {
		return isNewUIEnabled;
	}

	public void setNewUIEnabled(boolean isNewUIEnabled) {
		this.isNewUIEnabled = isNewUIEnabled;
	}

	/**
	 * Checks if the current TV is simulating.
	 * @return true if current instance simulates, false otherwise.
	 */
	public boolean isInDemoMode() {
		// Demo mode is defined purely by the runtime class, not by any flag.
		return this instanceof DemoTV;
	}
	
	/**
	 * Checks if the given type of keyboard supports given character
	 * @param pChar character to look for in the given type of keyboard
	 * @param type keyboard type to check
	 * @return true if the keyboard supports the character, false otherwise or if there is no keyboard support.
	 */
	public boolean supportsUnicode(int pChar, KeyboardType type) {
		// Returns false for every character when a model has no keyboard support.
		return keyboardSupport != null && keyboardSupport.supportsUnicode(pChar, type);
	}
	
	/**
	 * Checks if the TV is in portal mode.
	 * @return true if the TV is in portal mode, false otherwise.
	 */
	public boolean isInPortalMode() {
		return tvState == TVState.PORTAL;
	}

    /**
     * This method returns the touch button code for TV
     * @return touch button code for the specific TV, 0 if there is no mouse support
     */
    public int getTouchOKButtonCode() {
        return  mouseSupport == null ? 0 : mouseSupport.getTouchOKButtonCode();
    }
	
	/**
	 * Checks if channel editing feature is enabled or not.
	 * @return true if channel editing is enabled for TV, false otherwise.
	 */
	public boolean isChannelEditingEnabled() {
		// The 1347000 threshold is major 347, minor 0 under calculateSoftwareVersionCode. MB100
		// codes are at least 2000000, so they always pass.
		return softwareVersionCode >= 1347000;
	}
	
	/**
	 * Checks if eco mode feature is enabled or not.
	 * @return true if eco mode is enabled for TV, false otherwise.
	 */
	public boolean isEcoModeEnabled() {
		// The 1367000 threshold is major 367 with no minor suffix.
		return softwareVersionCode >= 1367000;
	}
	
	/**
	 * Checks if get volume feature is enabled or not.
	 * @return true if get volume feature is enabled for TV, false otherwise.
	 */
	public boolean isGetVolumeEnabled() {
		return softwareVersionCode >= 1347000;
	}

	/**
	 * Checks if time zone feature is enabled or not.
	 * @return true if time zone feature is enabled for TV, false otherwise.
	 */
	public boolean isUTCTimeZoneEnabled() {
		// Here the threshold includes a minor part: 1224102 is major 224 plus 102.
		return softwareVersionCode >= 1224102;
	}

	/**
	 * Checks if set channel feature is enabled or not.
	 * @return true if set channel feature is enabled for TV, false otherwise.
	 */
	public boolean isSetChannelEnabled() {
		// 1336103 is major 336 with minor char code 103.
		return softwareVersionCode >= 1336103;
	}
	
	/**
	 * Checks if TV is smart center compatible.
	 * @return true if TV is smart center compatible, otherwise false
	 */
	public abstract boolean isMilaTiaCompatible();
	
	/**
	 * Checks if TV supports multiple connections.
	 * @return true if TV supports multiple connections, otherwise false
	 */
	public abstract boolean supportsMultipleConnections();

	public String getRawStringResponse() {
		return rawStringResponse;
	}

	public void setRawStringResponse(String rawStringResponse) {
		this.rawStringResponse = rawStringResponse;
	}
	
	public void setSoftwareVersionCode(int softwareVersionCode) {
		this.softwareVersionCode = softwareVersionCode;
	}
	
	/**
	 * Overrides Object's toString method
	 * @return string representation of TV object 
	 */
	public String toString() {
		// Null fields print as "null".
		return name + " " + ipAddress;
	}


	/**
	 * The field is a primitive, so the result is never null.
	 */
	public Boolean getAlexaEnabled() {
		return alexa_enabled;
	}

	/**
	 * Passing null throws NullPointerException when it is unboxed into the primitive field.
	 */
	public void setAlexaEnabled(Boolean enabled) {
		this.alexa_enabled = enabled;
	}

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}
	
	
	/*
	 * PRIVATE AND PROTECTED STATIC FIELDS
	 */
	protected static final String KEY_MAC_ADDRESS = "tvAddress";
	protected static final String KEY_IP_ADDRESS = "SAVED_TV_IP_ADDRESS";
	protected static final String KEY_VER_PIN = "verificationPIN";
	protected static final String KEY_NAME = "SAVED_TV_NAME";
	protected static final String KEY_VERSION = "SAVED_TV_VERSION";
	protected static final String KEY_QUI_UI = "SAVED_QUI_UI";
	protected static final String KEY_DIAL_VERSION = "SAVED_DIAL_VERSION";
	protected static final String KEY_SOFTWARE_VERSION_CODE = "SAVED_TV_SOFTWARE_VERSION_CODE";
	protected static final String KEY_3D_ACTIVE = "SAVED_TV_IS_3D_ACTIVE";
	protected static final String KEY_BROWSER_TYPE = "SAVED_TV_BROWSER_TYPE";
	protected static final String KEY_ALEXA_ENABLED = "SAVED_ALEXA_ENABLED";
	protected static final String KEY_MODEL_NAME = "SAVED_MODEL_NAME";
	
	
	/*
	 * INNER CLASSES
	 */
	
	/**
	 * This enum holds constants for current states of the TV:
	 * DEFAULT
	 * PORTAL
	 * TELETEXT
	 * MEDIA_BROWSER
	 * EPG
	 * BACKLIGHT_OFF
	 * ACTIVESTNDBY
	 *
	 */
	public static enum TVState {
		DEFAULT, PORTAL, TELETEXT, MEDIA_BROWSER, EPG, BACKLIGHT_OFF, ACTIVESTNDBY;
	}

	public static enum KeyboardState {
		OPEN_WIDGET, OPEN_HTML, CLOSED;
	}

	public static enum OpenBrowserState {
		OPEN, CLOSED;
	}

    public static enum BrowserType {
        ACCESS, OPERA;
    }
	
	public static enum KeyboardType {
		WIDGET, HTML;
	}
}
