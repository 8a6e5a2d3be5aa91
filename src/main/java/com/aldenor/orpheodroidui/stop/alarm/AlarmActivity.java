/*
 * Shows a full-screen alarm that loops a beep until it is stopped by a keypad code or, when UART
 * is enabled, by an alarm-stop command. On create it forces speaker output, dismisses the
 * keyguard, sets fixed stream volumes and starts the looping player. Back, volume and power keys
 * are swallowed, so the screen cannot simply be left. Both stop paths go through
 * onPasswordSuccess, which finishes the activity and schedules the BLE trigger reset, and
 * onDestroy then releases the receiver and the player.
 */
package com.aldenor.orpheodroidui.stop.alarm;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.alarm.AlarmBleReceiver;
import com.aldenor.orpheodroidui.managers.VisioguideManager;
import com.aldenor.orpheodroidutils.AudioOutputUtils;

import fr.brateria.uartreceiver.CommandReceiver;

import java.io.IOException;

public class AlarmActivity extends AppCompatActivity {

    /**
     * Holds the digits typed on the keypad; processPassword keeps it at 7 characters at most.
     */
    private String password = "";
    private MediaPlayer mediaPlayer;

    /**
     * Re-forces the speaker whenever a headset is plugged in (state 1), so the alarm still sounds
     * from the device. Unplug (0) and a missing state (-1) are ignored.
     */
    private BroadcastReceiver receiverHeadphone = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);
                if (state == 1) {
                    // Use speaker
                    AudioOutputUtils.forceUseSpeaker(context);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // View
        setContentView(R.layout.stop_alarm);
        setTitle(R.string.stop_alarm_title);

        // Headset detection
        registerReceiver(receiverHeadphone, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        // Speaker routing is applied at once here, and the receiver re-applies it on later plug
        // events.
        AudioOutputUtils.forceUseSpeaker(this);

        // Keyguard
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock keyguardLock = keyguardManager.newKeyguardLock("MyApp");
        keyguardLock.disableKeyguard();

        // Manage volume
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // These are absolute stream index values, and flags 0 means no volume panel is shown
            // while they are set.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
            audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 1, 0);
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        }

        // Lance a sound
        mediaPlayer = new MediaPlayer();
        // The beep plays on the system stream, so its loudness follows the STREAM_SYSTEM index set
        // above rather than the music one.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
        mediaPlayer.setLooping(true);
        try {
            AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.beep_alarm);
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // prepare() is synchronous, so start() below can be called straight after it.
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mediaPlayer.start();

        // Description
        TextView stopAlarmTxtDescription = findViewById(R.id.stop_alarm_txt_description);
        stopAlarmTxtDescription.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(this, "stop_alarm_description"));

        // Init uart
        if (getResources().getBoolean(R.bool.uart) || getResources().getBoolean(R.bool.uart_jack_detect)) {
            // The delay argument of the UART callback is ignored; any alarm-stop command ends the
            // alarm just like a correct code.
            new CommandReceiver(new CommandReceiver.DefaultCommandCallback() {
                @Override
                public void onAlarmStop(int delayInSeconds) {
                    onPasswordSuccess();
                }
            }, getResources().getBoolean(R.bool.uart_bind_service)).start(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Disable receiver / audio output / release sound resource
        unregisterReceiver(receiverHeadphone);
        // On close, output goes back to the headset only when visio_force_use_headset is set;
        // otherwise the speaker routing forced in onCreate stays.
        if (getResources().getBoolean(R.bool.visio_force_use_headset)) {
            AudioOutputUtils.forceUseHeadset(this);
        }
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                mediaPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_POWER:
                // A power key press is consumed and system dialogs are closed instead. Volume keys
                // are consumed so the levels set in onCreate hold, and all other keys get default
                // handling.
                sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // This acts only on a visioguide device with visio_disable_power_button set, and only when
        // the window loses focus, for example to the power menu or the notification shade.
        if (VisioguideManager.isVisioguide(this) && getResources().getBoolean(R.bool.visio_disable_power_button) && !hasFocus) {
            // Close all dialog (notification / power menu / ...)
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
    }

    /**
     * Out
     */

    @Override
    public void onBackPressed() {
        // Disable
    }

    /**
     * User interface
     */

    public void processPassword(View view) {
        Button button = (Button) view;
        // Keeps a sliding window of the last 7 presses. For example, with "1234567" stored,
        // pressing 8 drops the first character and gives "2345678".
        if (password.length() >= 7) {
            password = password.substring(1);
        }
        password = password + button.getText().toString();

        TextView passwordDisplay = findViewById(R.id.passwordDisplay);
        passwordDisplay.setText(password);
    }

    public void validatePassword(View view) {
        // A wrong code clears the entry, so the next attempt starts from empty.
        if (password.equals(getString(R.string.alarm_password))) {
            onPasswordSuccess();
        } else {
            TextView passwordDisplay = findViewById(R.id.passwordDisplay);
            passwordDisplay.setText("BAD PASSWORD");
            password = "";
        }
    }

    /**
     * Private
     */

    private void onPasswordSuccess() {
        // Reset the BLE alarm trigger one second after closing
        final Handler handler = new Handler();
        // The reset runs one second later through a Handler on the current thread's looper, while
        // finish() closes the alarm screen at once.
        handler.postDelayed(() -> AlarmBleReceiver.getInstance().resetTrigger(), 1000);
        finish();
    }
}
