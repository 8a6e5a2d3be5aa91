// Stand-in for the SDK's scanned BLE beacon: identifiers, signal strength and radio device of one sighting.
package com.elderex.beacon;

import android.bluetooth.BluetoothDevice;

public class UBeacon {
    private int major;
    private int minor;
    public int rssi;
    public BluetoothDevice device;

    public UBeacon(int major, int minor, int rssi, BluetoothDevice device) {
        this.major = major;
        this.minor = minor;
        this.rssi = rssi;
        this.device = device;
    }

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }
}
