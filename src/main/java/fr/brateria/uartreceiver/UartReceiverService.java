package fr.brateria.uartreceiver;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * Keeps a single UartConnection thread to the USB device, retrying every RETRY_DELAY ms after a
 * bus replug whenever the device is absent or reports an error, and asking for the USB permission
 * when it lacks it.
 */
public class UartReceiverService extends Service {
    private static final String LOG_TAG = UartReceiverService.class.getSimpleName();

    private static final int VENDOR_ID = 0x0424;
    private static final int PRODUCT_ID = 0x2530;
    private static final long RETRY_DELAY = 7000;

    private UartConnection connection;
    private Handler handler = new Handler();
    private UsbManager usbManager;
    private Thread replug;

    private Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(LOG_TAG, "retryRunnable.run()");
            UartReceiverService.this.tryStartConnection();
        }
    };

    /**
     * An "fr.brateria.uartreceiver.Error" broadcast sent from within the app restarts the recovery
     * cycle.
     */
    private final BroadcastReceiver errorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "errorReceiver.onReceive()");
            UartReceiverService.this.replugWaitAndRetry();
        }
    };

    public class Binder extends android.os.Binder {
        public boolean isConnected() {
            return connection != null && connection.isConnected();
        }
    }

    @Override
    public void onCreate() {
        Log.d(LOG_TAG, "onCreate()");
        super.onCreate();

        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        IntentFilter errorFilter = new IntentFilter("fr.brateria.uartreceiver.Error");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 the export flag is given explicitly, so other apps cannot send this
            // broadcast; before, the app's signature permission keeps them out.
            registerReceiver(errorReceiver, errorFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(errorReceiver, errorFilter, UartConnection.permission(this), null);
        }

        tryStartConnection();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LOG_TAG, "onStartCommand() => DEVICE ATTACHED");
        int result = super.onStartCommand(intent, flags, startId);

        tryStartConnection();

        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(LOG_TAG, "onBind()");
        return new Binder();
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy()");
        unregisterReceiver(errorReceiver);
        handler.removeCallbacks(retryRunnable);

        if (connection != null) {
            // The connection is interrupted but not joined here, so its thread may still be
            // running after the service is gone.
            connection.interrupt();
        }
    }

    private void tryStartConnection() {
        Log.d(LOG_TAG, "tryStartConnection()");
        // Cancels any pending retry so an explicit start and a delayed one never run back to back.
        handler.removeCallbacks(retryRunnable);

        // close existing connection
        if (connection != null && connection.isRunning()) {
            Log.w(LOG_TAG, "tryStartConnection: close existing connection");
            connection.interrupt();
            try {
                Log.d(LOG_TAG, "tryStartConnection: waiting connection termination");
                // Waits for the old thread to end before a new connection opens the same device;
                // if the join is interrupted, the new connection is started anyway.
                connection.join();
            } catch (InterruptedException e) {
                Log.e(LOG_TAG, "tryStartConnection: failed to join thread");
            }
        }

        UsbDevice device = getUsbDevice(VENDOR_ID, PRODUCT_ID);
        if (device == null) {
            Log.d(LOG_TAG, "tryStartConnection: device not found");
            // A missing device leads to a bus replug and a retry in 7 seconds, so this loops
            // until the device shows up.
            replugWaitAndRetry();
        } else if (!usbManager.hasPermission(device)) {
            Log.d(LOG_TAG, "tryStartConnection: permission missing");
            // The user's answer starts this service again
            usbManager.requestPermission(device, PendingIntent.getService(this, 0, new Intent(this, UartReceiverService.class), PendingIntent.FLAG_IMMUTABLE));
        } else {
            Log.d(LOG_TAG, "tryStartConnection: start connection");
            connection = new UartConnection(this, device);
            connection.start();
        }
    }

    private void replugWaitAndRetry() {
        Log.d(LOG_TAG, "replugWaitAndRetry()");
        // The root shell may wait on its prompt or hang, so the replug runs off the main thread,
        // one at a time. A failed replug is only logged; the retry is still scheduled.
        if (replug == null || !replug.isAlive()) {
            replug = new Thread(() -> {
                try {
                    UsbUtils.replugUsb();
                } catch (IOException | InterruptedException e) {
                    Log.w(LOG_TAG, "Replug command failed: " + e.getMessage());
                }
            });
            replug.start();
        }

        // Drops any queued retry so at most one is pending and repeated errors do not stack
        // restarts.
        handler.removeCallbacks(retryRunnable);
        handler.postDelayed(retryRunnable, RETRY_DELAY);
    }

    /*
     * Returns the UsbDevice for a given vendor and product id
     */
    private UsbDevice getUsbDevice(int vendorId, int productId) {
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            Log.v(LOG_TAG, "getUsbDevice: found " + device.getVendorId() + "-" + device.getProductId());
            // Returns the first device matching both ids; returns null when none match.
            if (device.getVendorId() == vendorId && device.getProductId() == productId) {
                return device;
            }
        }
        return null;
    }
}
