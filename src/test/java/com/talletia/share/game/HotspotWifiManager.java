package com.talletia.share.game;

import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * The phone's Wi-Fi hotspot state, which Robolectric leaves unshadowed: the games read it (by
 * reflection on WifiManager.getWifiApState) to tell the hotspot owner from the guest.
 */
@Implements(WifiManager.class)
public class HotspotWifiManager extends ShadowWifiManager {

	/** WIFI_AP_STATE_ENABLED / WIFI_AP_STATE_DISABLED. */
	public static final int ON = 13;
	public static final int OFF = 11;

	public static int state = OFF;

	@Implementation
	protected int getWifiApState() {
		return state;
	}
}
