/*
 * Shows a live, filtered view of the device log. A background thread runs "logcat -v time" and
 * keeps each line that contains the lower-cased filter, optionally with its tag part removed, by
 * appending it to the shared pendingLogs string. On the main thread, a Handler runnable drains
 * that string into the TextView once per second and scrolls to the bottom while auto-scroll is on.
 * Applying a filter restarts both the reader and the refresh loop, and onPause stops them. The
 * screen starts with the filter "trigger" already applied.
 */
package com.aldenor.orpheodroidui.debug;

import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.navigation.NavigationViewActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogcatActivity extends NavigationViewActivity {

    private TextView textView;
    private boolean autoScroll = true;
    /**
     * Buffer filled by the reader thread and emptied by updateView on the main thread; stopProcess
     * and the reader also reset it to empty.
     */
    private String pendingLogs = "";
    private Thread readThread;
    private String filter;
    private final Handler handler = new Handler();
    /**
     * Refreshes the view, then posts itself again one second later. The loop continues until
     * stopProcess removes it from the handler.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            updateView();

            handler.postDelayed(this, 1000);
        }
    };
    /**
     * Read by the reader thread for each matched line, so toggling it only changes lines that
     * arrive afterwards.
     */
    private boolean hideTags = true;

    @Override
    protected void initActivity(Application application, Bundle bundle) {
        setContentView(R.layout.logcat);

        // Init Text View
        textView = (TextView) findViewById(R.id.logcat_textview);
        textView.setMovementMethod(new ScrollingMovementMethod());

        final TextView filterText = (TextView) findViewById(R.id.logcat_filter);

        final View apply = findViewById(R.id.logcat_apply);
        apply.setOnClickListener(v -> {
            // Lines are compared in lower case
            filter = filterText.getText().toString().toLowerCase();
            // Clears the view and restarts reading with the new filter. An empty filter matches
            // every line, because any string contains the empty string.
            startProcess();
        });

        filterText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // The Done key takes the same path as the Apply button. Returning false lets the
                // default editor handling run as well.
                apply.performClick();
            }
            return false;
        });

        CheckBox hideTagCheckBox = (CheckBox) findViewById(R.id.logcat_hide_tags);
        hideTags = hideTagCheckBox.isChecked();
        hideTagCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> hideTags = isChecked);

        // Init Check Box
        final CheckBox scrollCheckBox = (CheckBox) findViewById(R.id.logcat_auto_scroll);
        // Starts from the checkbox state and then follows it. The touch listener below can also
        // turn it off.
        autoScroll = scrollCheckBox.isChecked();
        scrollCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> autoScroll = isChecked);

        textView.setOnTouchListener((v, event) -> {
            // Touching the log turns auto-scroll off, so a manual scroll is not undone at the next
            // refresh. Returning false lets the touch still scroll the view.
            scrollCheckBox.setChecked(false);

            return false;
        });

        filterText.setText("trigger");
        apply.performClick();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        stopProcess();

        super.onPause();
    }

    private synchronized void startProcess() {
        // Stops any previous reader first, so only one reader thread and one refresh loop run at a
        // time.
        stopProcess();

        textView.setText("");

        readThread = new Thread() {
            // Cleared by interrupt. The loop checks it only before each readLine, so a blocked
            // read still has to return a line or end of stream before the thread exits.
            private boolean running = true;

            @Override
            public void interrupt() {
                super.interrupt();

                running = false;
            }

            public void run() {
                Process process = null;

                try {

                    pendingLogs = "";

                    // Exec logcat
                    process = Runtime.getRuntime().exec("logcat -v time");

                    // Init buffered reader
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                    // Reading
                    String line = "";

                    while (running && (line = bufferedReader.readLine()) != null) {

                        // The line is lower-cased before the check, which makes matching
                        // case-insensitive.
                        if(line.toLowerCase().contains(filter)) {
                            if(hideTags) {
                                // Removes every span from a '/' up to the next ':'. For example,
                                // "D/Player( 42): trigger on" becomes "D trigger on".
                                line = line.replaceAll("/[^:]*:", "");
                            }

                            pendingLogs += "\n" + line;
                        }
                    }
                }
                catch (IOException e) {
                    runOnUiThread(() -> Toast.makeText(LogcatActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show());
                }

                if(process != null) {
                    // Ends the logcat child process once reading stops, whether it stopped
                    // normally or through an IOException.
                    process.destroy();
                }
            }
        };

        // Starts Thread
        readThread.start();

        // Starts Thread to refresh View
        updateRunnable.run();

    }

    /**
     * Does nothing when no reader is running. Otherwise it drops lines that were read but not yet
     * shown, and it cancels the pending refresh.
     */
    private synchronized void stopProcess() {
        // Stops reading Thread and View refresh
        if(readThread != null) {

            pendingLogs = "";

            readThread.interrupt();

            handler.removeCallbacks(updateRunnable);

            readThread = null;
        }
    }

    /**
     * Set text in View
     */
    private void updateView() {
        textView.append(pendingLogs);
        pendingLogs = "";

        // Scrolls down
        if(autoScroll && textView.getLayout() != null) {
            // Distance from the bottom of the last line to the bottom of the view. For example,
            // with text 2000 px tall in an 800 px view, the view scrolls to 1200; text shorter
            // than the view gives a value of zero or less, and the view scrolls to the top.
            int scrollAmount = textView.getLayout().getLineTop(textView.getLineCount()) - textView.getHeight();

            if (scrollAmount > 0) {
                textView.scrollTo(0, scrollAmount);
            } else {
                textView.scrollTo(0, 0);
            }
        }
    }
}
