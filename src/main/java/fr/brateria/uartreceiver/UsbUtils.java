package fr.brateria.uartreceiver;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;

class UsbUtils {
    private static final String LOG_TAG = UsbUtils.class.getSimpleName();

    /*
     * Replugs the USB devices through a root shell by writing 0 then 1
     * into the "authorized" file of every USB bus device.
     */
    static void replugUsb() throws IOException, InterruptedException {
        Log.d(LOG_TAG, "replugUsb()");

        Process process = Runtime.getRuntime().exec("su");
        DataOutputStream os = new DataOutputStream(process.getOutputStream());
        // Every entry whose name contains "usb" is deauthorized first, then all are authorized
        // again, forcing their devices to re-enumerate.
        os.writeBytes("for f in `ls /sys/bus/usb/devices | grep usb`; do echo 0 > /sys/bus/usb/devices/$f/authorized; done\n");
        os.flush();
        os.writeBytes("for f in `ls /sys/bus/usb/devices | grep usb`; do echo 1 > /sys/bus/usb/devices/$f/authorized; done\n");
        os.flush();
        os.writeBytes("exit\n");
        os.flush();

        process.waitFor();
    }
}
