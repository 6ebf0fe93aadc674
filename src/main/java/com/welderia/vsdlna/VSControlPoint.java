package com.welderia.vsdlna;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;

/**
 * Binds the UPnP service for one activity. Subclasses set serviceConnection before start() and
 * take upnpService from it once connected.
 */
public class VSControlPoint {

	protected Activity currentActivity;

	protected ServiceConnection serviceConnection;

	protected AndroidUpnpService upnpService;

	public VSControlPoint(Activity currentActivity) {
		this.currentActivity = currentActivity;
	}

	/**
	 * serviceConnection must be set before this; the binding uses the application context, which
	 * destroy must also use to unbind.
	 */
	public boolean start() {
		Context context = currentActivity.getApplicationContext();
		return context.bindService(new Intent(context, AndroidUpnpServiceImpl.class), serviceConnection,
				Context.BIND_AUTO_CREATE);
	}

	public void destroy() {
		// No unbind until upnpService is set, which subclasses do once connected.
		if (upnpService != null)
			currentActivity.getApplicationContext().unbindService(serviceConnection);
	}
}
