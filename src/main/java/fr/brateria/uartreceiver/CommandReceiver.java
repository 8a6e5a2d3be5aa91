/*
 * Turns the broadcasts sent by the UART connection thread into calls on a CommandCallback. start
 * registers this one receiver for five actions and, when asked, binds the receiver service; stop
 * unregisters it and unbinds, so stop must follow a start on the same context. Remote-command
 * broadcasts carry a RemoteCommand and its arguments as extras, which onCommand unpacks per
 * command. The bound service's binder, when present, answers isConnected and lets a client that
 * registers after the link came up still get onConnected.
 */
package fr.brateria.uartreceiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class CommandReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = CommandReceiver.class.getSimpleName();
    private final CommandCallback callback;
    /**
     * Set by serviceConnection when the bind completes and cleared on service loss; it stays null
     * when bindService is false, so isConnected then always returns false.
     */
    private UartReceiverService.Binder binder;
    private final boolean bindService;

    public CommandReceiver(CommandCallback callback, boolean bindService) {
        this.callback = callback;
        this.bindService = bindService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each branch below compares the same action string, so at most one block runs per
        // broadcast; a null or unknown action is ignored.
        String action = intent.getAction();
        if(action != null) {
            // A command broadcast without extras, or without the command extra, produces no
            // callback.
            if (action.equals(UartConnection.ACTION_REMOTE_COMMAND_RECEIVED)
                    && intent.getExtras() != null) {
                Object commandObject = intent.getExtras().get(UartConnection.REMOTE_COMMAND_EXTRA_COMMAND);
                if(commandObject != null) {
                    RemoteCommand command = (RemoteCommand)commandObject;
                    Log.d(LOG_TAG, "onReceive(COMMAND:" + command + ")");
                    onCommand(command, intent.getExtras());
                }
            }
            if (action.equals(UartConnection.ACTION_CONNECTED)) {
                Log.d(LOG_TAG, "onReceive(CONNECTED)");
                callback.onConnected();
            }
            if (action.equals(UartConnection.ACTION_DISCONNECTED)) {
                Log.d(LOG_TAG, "onReceive(DISCONNECTED)");
                callback.onDisconnected();
            }
            if (action.equals(UartConnection.ACTION_JACK_CONNECTED)) {
                Log.d(LOG_TAG, "onReceive(JACK_CONNECTED)");
                callback.onJackConnected();
            }
            if (action.equals(UartConnection.ACTION_JACK_DISCONNECTED)) {
                Log.d(LOG_TAG, "onReceive(JACK_DISCONNECTED)");
                callback.onJackDisconnected();
            }
        }
    }

    /**
     * The same receiver instance is registered once per action, each with its own filter; the
     * single unregisterReceiver in stop removes all five registrations.
     */
    public void start(Context context) {
        Log.d(LOG_TAG, "start()");
        if(bindService)
            context.bindService(new Intent(context, UartReceiverService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        register(context, new IntentFilter(UartConnection.ACTION_CONNECTED));
        register(context, new IntentFilter(UartConnection.ACTION_DISCONNECTED));
        register(context, new IntentFilter(UartConnection.ACTION_REMOTE_COMMAND_RECEIVED));
        register(context, new IntentFilter(UartConnection.ACTION_JACK_CONNECTED));
        register(context, new IntentFilter(UartConnection.ACTION_JACK_DISCONNECTED));
    }

    private void register(Context context, IntentFilter filter) {
        // From Android 13, a dynamic receiver must declare whether it is exported. It is kept
        // unexported because the sender limits its broadcasts to this package; before, the app's
        // signature permission keeps other senders out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(this, filter, UartConnection.permission(context), null);
    }

    public void stop(Context context) {
        Log.d(LOG_TAG, "stop()");
        // Throws if this receiver has no registration on the context, so stop must not run without
        // a prior start.
        context.unregisterReceiver(this);
        if(bindService)
            context.unbindService(serviceConnection);
    }


    public boolean isConnected() {
        return binder != null && binder.isConnected();
    }

    /**
     * Reads the group as a byte and widens it to int for the callback, so a group byte of 0xFF
     * arrives as -1. Missing int or long extras read as 0. Commands without a case here reach no
     * callback.
     */
    private void onCommand(RemoteCommand command, Bundle bundle) {
        Log.d(LOG_TAG, "onCommand()");
        byte group = bundle.getByte(UartConnection.REMOTE_COMMAND_EXTRA_GROUP);
        switch (command) {
            case PLAY:
                callback.onPlay(group, bundle.getInt(UartConnection.REMOTE_COMMAND_EXTRA_TRACK_NUMBER));
                break;
            case STOP:
                callback.onStop(group, bundle.getInt(UartConnection.REMOTE_COMMAND_EXTRA_TRACK_NUMBER));
                break;
            case FORCE_ROUTE:
                callback.onForceRoute(group, bundle.getInt(UartConnection.REMOTE_COMMAND_EXTRA_ROUTE_ID));
                break;
            case ALARM_START:
                callback.onAlarmStart(group);
                break;
            case ALARM_STOP:
                callback.onAlarmStop(group);
                break;
            case BEEP:
                callback.onBeep(group);
                break;
            case TURN_OFF:
                callback.onTurnOff(group);
                break;
            case SMPTE_PAL_SECAM:
                // The time code is the millisecond value computed by the sender from the frame
                // count. The timestamp is the sender's wall-clock time when it decoded the frame.
                callback.onSync(
                        group,
                        bundle.getInt(UartConnection.REMOTE_COMMAND_EXTRA_TRACK_NUMBER),
                        bundle.getLong(UartConnection.REMOTE_COMMAND_EXTRA_TIME_CODE),
                        bundle.getLong(UartConnection.REMOTE_COMMAND_EXTRA_TIMESTAMP));
                break;
        }
    }

    /**
     * Calls arrive on the main thread of the registering context, because registerReceiver is
     * given no handler; onConnected can also come from serviceConnection.
     */
    public interface CommandCallback {
                void onConnected();
                void onDisconnected();
                void onPlay(int group, int trackNumber);
                void onStop(int group, int trackNumber);
                void onForceRoute(int group, int routeId);
                void onAlarmStart(int group);
                void onAlarmStop(int group);
                void onBeep(int group);
                void onTurnOff(int group);
                void onSync(int group, int trackNumber, long timeCode, long timestamp);
                void onJackConnected();
                void onJackDisconnected();
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        // If the link is already up when the bind completes, this reports it at once, since the
        // CONNECTED broadcast may have gone out before this receiver was registered.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = (UartReceiverService.Binder)service;
            if(binder.isConnected())
                callback.onConnected();
        }

        // Called only when the service is lost, not after unbindService; clearing the binder makes
        // isConnected return false.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            binder = null;
        }
    };

    /**
     * Gives a no-op for every callback, so a client can subclass it and override only the events
     * it needs.
     */
    public static class DefaultCommandCallback implements CommandCallback {
        @Override
        public void onConnected() {}
        @Override
        public void onDisconnected() {}
        @Override
        public void onPlay(int group, int trackNumber) {}
        @Override
        public void onStop(int group, int trackNumber) {}
        @Override
        public void onForceRoute(int group, int routeId) {}
        @Override
        public void onAlarmStart(int group) {}
        @Override
        public void onAlarmStop(int group) {}
        @Override
        public void onBeep(int group) {}
        @Override
        public void onTurnOff(int group) {}
        @Override
        public void onSync(int group, int trackNumber, long timeCode, long timestamp) {}
        @Override
        public void onJackConnected() {}
        @Override
        public void onJackDisconnected() {}
    }
}
