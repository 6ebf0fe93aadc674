/*
 * A network TV wired to its own command link and status parser and to the shared command builder
 * and sender. It is built either from a detection answer or from the preferences. saveTV writes
 * its fields, including the link's TCP port, under fixed preference keys, and load reads the same
 * keys back, so the two must change together. Compatibility is judged from the numeric software
 * version code, and support for multiple connections follows DIAL compatibility.
 */
package com.welderia.supertvcommunicator;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * A TV found on the network, reached over its command link (stubs/PROTOCOL.md).
 */
public class SmartTV extends TV {
	/** TVs older than software version 224 cannot take the app's commands. */
	private static final int MIN_COMPATIBLE_VERSION_CODE = 1224000;
	/**
	 * Preference key of the link's TCP port, stored as an int next to the TV's other saved fields.
	 */
	private static final String KEY_COMMAND_PORT = "SAVED_TV_COMMAND_PORT";

	public SmartTV() {
		// The link and the parser each hold this TV. The builder and the sender are the static
		// instances every command uses.
		connectionHandler = new GenericConnectionHandler(this);
		tvResponseParser = new GenericTVResponseParser(this);
		commandBuilder = VSSuperTVCommunicator.commandBuilder;
		commandSender = VSSuperTVCommunicator.commandSender;
		keyboardSupport = new KeyboardSupport();
		mouseSupport = new MouseSupport();
	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public boolean isMilaTiaCompatible() {
		return getSoftwareVersionCode() >= MIN_COMPATIBLE_VERSION_CODE;
	}

	@Override
	public boolean supportsMultipleConnections() {
		return isDial2Compatible();
	}

	/**
	 * Keeps this TV in the default preferences for the auto connection.
	 */
	@Override
	public void saveTV(Context context) {
		// commit writes synchronously, and each key here is read back by load. getBrowserType()
		// must not be null, since name() is called on it.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(KEY_MAC_ADDRESS, getMacAddress())
				.putString(KEY_IP_ADDRESS, getIpAddress())
				.putString(KEY_VER_PIN, getVerificationKey())
				.putString(KEY_NAME, getName())
				.putString(KEY_VERSION, getVersion())
				.putString(KEY_QUI_UI, getQuiUI())
				.putString(KEY_DIAL_VERSION, getDialVersion())
				.putInt(KEY_SOFTWARE_VERSION_CODE, getSoftwareVersionCode())
				.putBoolean(KEY_3D_ACTIVE, is3DActive())
				.putString(KEY_BROWSER_TYPE, getBrowserType().name())
				.putBoolean(KEY_ALEXA_ENABLED, getAlexaEnabled())
				.putString(KEY_MODEL_NAME, getModelName())
				.putInt(KEY_COMMAND_PORT, connectionHandler.port)
				.commit();
	}

	/**
	 * @return the TV saveTV kept, or null when none was saved
	 */
	static SmartTV load(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing MAC address means no TV was saved, so none of the other keys are read.
		if (pref.getString(KEY_MAC_ADDRESS, null) == null) {
			return null;
		}
		SmartTV tv = new SmartTV();
		tv.setMacAddress(pref.getString(KEY_MAC_ADDRESS, null));
		tv.setIpAddress(pref.getString(KEY_IP_ADDRESS, null));
		tv.setVerificationKey(pref.getString(KEY_VER_PIN, null));
		tv.setName(pref.getString(KEY_NAME, null));
		tv.version = pref.getString(KEY_VERSION, null);
		tv.setQuiUI(pref.getString(KEY_QUI_UI, null));
		tv.setDialVersion(pref.getString(KEY_DIAL_VERSION, null));
		tv.setSoftwareVersionCode(pref.getInt(KEY_SOFTWARE_VERSION_CODE, 0));
		tv.setIs3DActive(pref.getBoolean(KEY_3D_ACTIVE, false));
		// Falls back to ACCESS when no browser type was saved. A stored name that is not a
		// BrowserType constant makes valueOf throw IllegalArgumentException.
		tv.setBrowserType(BrowserType.valueOf(pref.getString(KEY_BROWSER_TYPE, BrowserType.ACCESS.name())));
		tv.setAlexaEnabled(pref.getBoolean(KEY_ALEXA_ENABLED, false));
		tv.setModelName(pref.getString(KEY_MODEL_NAME, null));
		// Defaults to 0 when the key is missing.
		tv.connectionHandler.port = pref.getInt(KEY_COMMAND_PORT, 0);
		return tv;
	}
}
