/*
 * Debug screen that prints every CommandReceiver callback as a timestamped line, with the newest
 * line on top. The receiver is created in initActivity, started in onStart and stopped in onStop,
 * so callbacks arrive only while the activity is started. The background turns green on connect
 * and red on disconnect. When the uart_bind_service resource flag is set, onStart also paints the
 * current connection state right away.
 */
package com.aldenor.orpheodroidui.debug;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.navigation.NavigationViewActivity;

import fr.brateria.uartreceiver.CommandReceiver;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UartDebugActivity extends NavigationViewActivity implements CommandReceiver.CommandCallback {

    private static final String LOG_TAG = UartDebugActivity.class.getSimpleName();
    /**
     * Time of day with milliseconds, for example "14:03:07.250", placed in front of each printed
     * line.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS");


    private TextView outputView;

    private CommandReceiver commandReceiver;


    @Override
    protected void initActivity(Application application, Bundle bundle) {
        Log.d(LOG_TAG, "initActivity()");

        
        // The bind flag comes from the same boolean resource that onStart checks before painting
        // the connection state.
        commandReceiver = new CommandReceiver(this, getResources().getBoolean(R.bool.uart_bind_service));

        actionBar.setTitle(getString(R.string.title_uart_debug));

        outputView = new TextView(this);
        setContentView(outputView);
    }


    @Override
    protected void onStart() {
        Log.d(LOG_TAG, "onStart()");

        super.onStart();

        commandReceiver.start(this);

        if (getResources().getBoolean(R.bool.uart_bind_service)) {

            // if bind is used, show the current connection state
            outputView.setBackgroundColor(commandReceiver.isConnected() ? Color.GREEN : Color.RED);
        }
    }

    @Override
    protected void onStop() {
        Log.d(LOG_TAG, "onStop()");

        // The receiver is stopped before super.onStop, mirroring onStart, where it starts after
        // super.onStart.
        commandReceiver.stop(this);

        super.onStop();
    }


    @Override
    protected void onDestroy() {
        Log.d(LOG_TAG, "onDestroy()");

        super.onDestroy();
    }

    @Override
    public void onConnected() {
        print("onConnected()");

        outputView.setBackgroundColor(Color.GREEN);
    }

    @Override
    public void onDisconnected() {
        print("onDisconnected()");

        outputView.setBackgroundColor(Color.RED);
    }

    @Override
    public void onJackConnected() {
        print("onJackConnected()");
    }

    @Override
    public void onJackDisconnected() {
        print("onJackDisconnected()");
    }

    @Override
    public void onPlay(int id, int trackNumber) {
        print("Play trackNumber=" + trackNumber);
    }

    /**
     * A CommandCallback overload with two int parameters; it is separate from the activity's
     * lifecycle onStop.
     */
    @Override
    public void onStop(int id, int trackNumber) {
        print("Stop trackNumber=" + trackNumber);
    }

    @Override
    public void onSync(int id, int trackNumber, long timeMs, long timeStamp) {
        // Prints both time values exactly as received, without formatting them.
        print("Synchro: trackNumber=" + trackNumber + " timeMs=" + timeMs + " timeStamp=" + timeStamp);
    }

    @Override
    public void onForceRoute(int id, int trackNumber) {
        print("onForceRoute(" + trackNumber + ")");
    }

    @Override
    public void onAlarmStart(int id) {
        print("onAlarmStart()");
    }

    @Override
    public void onAlarmStop(int id) {
        print("onAlarmStop()");
    }

    @Override
    public void onBeep(int id) {
        print("onBeep()");
    }

    @Override
    public void onTurnOff(int id) {
        print("onTurnOff()");
    }

    private void print(String str) {
        // Puts the new line before the existing text, so the newest entry stays at the top. Each
        // call rebuilds the whole text, which grows with every callback.
        outputView.setText("[" + DATE_FORMAT.format(new Date()) + "] " + str + "\n" + outputView.getText());
    }
}
