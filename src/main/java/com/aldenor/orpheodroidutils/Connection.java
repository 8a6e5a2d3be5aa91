package com.aldenor.orpheodroidutils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

/**
 * Queries on the device's connections: network, airplane mode, power and Bluetooth audio.
 */
public class Connection {

	@SuppressWarnings("deprecation")
	public static boolean isAirplaneModeOn(Context context) {
		// From API 17 the airplane flag lives in the Global settings. The System key is read only
		// on older devices.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
		return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	}

	/**
	 * True when a network is connected (needs ACCESS_NETWORK_STATE).
	 */
	@SuppressWarnings("deprecation")
	public static boolean isInternetConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service counts as no connection.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * True when the device is charging from AC, USB or wireless power (sticky battery broadcast).
	 */
	public static boolean isPluggedPower(Context context) {
		// A null receiver returns the last sticky battery broadcast without registering anything.
		Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		// EXTRA_PLUGGED is 0 on battery and a nonzero plug type otherwise.
		return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
	}

	/**
	 * True when a Bluetooth headset or headphones (A2DP) are connected. Without the Bluetooth
	 * permission the answer is false.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isBluetoothHeadsetConnected() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		try {
			// A missing or disabled adapter answers false before any profile is queried.
			return adapter != null && adapter.isEnabled()
					&& (adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
					|| adapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED);
		} catch (SecurityException e) {
			Log.w(Connection.class.getSimpleName(), "No Bluetooth permission", e);
			return false;
		}
	}
}
