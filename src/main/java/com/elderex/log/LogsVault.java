/*
 * Stores log items as JSON files in a private app directory and runs add, delete and list actions
 * one at a time on AsyncTask's serial executor. Callers pass an action name plus a Bundle whose
 * key depends on the action. A list action reads every .json file, deletes any non-json or
 * unparsable file, and delivers the resulting items on the main thread to a Parcelable listener
 * taken from the Bundle. The name of each file doubles as the item's id.
 */
package com.elderex.log;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Log;

import com.elderex.log.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class responsible for handling read, write and delete actions of app logs.
 */
class LogsVault {

    public static final String TAG = LogsVault.class.getCanonicalName();
    private static final String LOG_DIRECTORY_NAME = "elderex_logs";
    /**
     * Matched only in doInBackground; any other string does nothing.
     */
    static final String ACTION_ADD_LOG = "action_add_log";
    static final String ACTION_DELETE_LOG = "action_delete_log";
    static final String ACTION_GET_LOGS = "action_get_logs";

    /**
     * ADD uses ARGUMENT_NEW_LOG_ITEM, DELETE uses ARGUMENT_LOG_ITEM_OBJECT, and GET_LOGS uses
     * ARGUMENT_LOGS_DELIVERER.
     */
    static final String ARGUMENT_NEW_LOG_ITEM = "argument_new_log_item";
    static final String ARGUMENT_LOG_ITEM_OBJECT = "argument_log_item_object";
    static final String ARGUMENT_LOGS_DELIVERER = "argument_logs_deliverer";

    /**
     * Handle given action in a background thread.
     * @param context the application context.
     * @param action action to handle. See: ACTION_ADD_LOG, ACTION_GET_LOGS, ACTION_DELETE_LOG.
     * @param actionParams action parameters specific to particular action.
     */
    static synchronized void performAction(Context context, String action, Bundle actionParams) {
        // SERIAL_EXECUTOR is shared by the whole process and runs one task at a time, so a delete
        // queued after a list runs only once the list has finished.
        new HandleLogsVaultActionAsyncTask(context, action).executeOnExecutor(
                AsyncTask.SERIAL_EXECUTOR, actionParams);
    }

    private static class HandleLogsVaultActionAsyncTask extends AsyncTask<Bundle, Void, Void> {

        private Context context;
        private String action;

        HandleLogsVaultActionAsyncTask(Context context, String action) {
            this.context = context;
            this.action = action;
        }

        @Override
        protected Void doInBackground(final Bundle... params) {
            Bundle actionParams = params[0];

            switch (action) {
                case ACTION_ADD_LOG:
                    final LogItem logItemToAdd = actionParams.getParcelable(ARGUMENT_NEW_LOG_ITEM);
                    // Replaces any id the caller set with the elapsed-realtime milliseconds plus
                    // ".json", e.g. 123456789 becomes "123456789.json", which is also the file
                    // name.
                    logItemToAdd.setId(String.valueOf(SystemClock.elapsedRealtime()) + ".json");
                    // The stored text is LogItem.toString(); getLogs can read it back only if that
                    // text is a JSON object with content, url, id and tags.
                    FileUtil.writeDataStringStreamToFile(context, logItemToAdd.toString(), logItemToAdd.getId(), LogsVault.LOG_DIRECTORY_NAME);
                    break;
                case ACTION_DELETE_LOG:
                    final LogItem logItemToDelete = actionParams.getParcelable(ARGUMENT_LOG_ITEM_OBJECT);
                    // Deletes by id, which works because the id equals the file name given at add
                    // time.
                    FileUtil.deleteFile(context, logItemToDelete.getId(), LogsVault.LOG_DIRECTORY_NAME);
                    break;
                case ACTION_GET_LOGS:
                    final LogItemsListener logsDeliverer = actionParams.getParcelable(ARGUMENT_LOGS_DELIVERER);
                    // Without a listener nothing is read, since there would be nobody to give the
                    // list to.
                    if(logsDeliverer != null) {
                        final List<LogItem> logs = getLogs(context);
                        // Files are read on the background thread, and only the callback moves to
                        // the main looper.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                logsDeliverer.logItemsReceived(logs);
                            }
                        });
                    }
                    break;
            }

            return null;
        }
    }

    /**
     * Builds an item from each readable .json file in the vault directory and cleans out anything
     * else it finds there.
     */
    private static List<LogItem> getLogs(Context context) {
        List<LogItem> itemList = new ArrayList<>();

        // Here we read all files from the directory
        File files[] = context.getDir(LOG_DIRECTORY_NAME, Context.MODE_PRIVATE).getAbsoluteFile().listFiles();
        for(File file : files){
            if(!file.isDirectory()) {
                if(file.getName().endsWith(".json")) {
                    try {
                        InputStream is = FileUtil.getInputStreamFromFile(context, file.getName(), LOG_DIRECTORY_NAME);
                        String jsonString = FileUtil.inputStreamToString(is);
                        JSONObject jsonObject = new JSONObject(jsonString);
                        // For each read file we create proper log item
                        List<String> tags = new ArrayList<>();
                        // A missing "tags", "content", "url" or "id" key throws JSONException, so
                        // the file goes down the corrupt-file path.
                        for(int i = 0; i < jsonObject.getJSONArray("tags").length(); i++){
                            tags.add(jsonObject.getJSONArray("tags").getString(i));
                        }
                        LogItem logItem = new LogItem(jsonObject.getString("content"), jsonObject.getString("url"));
                        logItem.setId(jsonObject.getString("id"));
                        logItem.setTags(tags);
                        itemList.add(logItem);
                    } catch (IOException | JSONException e) {
                        Log.e(TAG, "Log file "+file.getName()+" corrupted. Deleting file.");
                        e.printStackTrace();
                        FileUtil.deleteFile(context, file.getName(), LOG_DIRECTORY_NAME);
                    }
                } else {
                    // Deleting all not json files from the vault
                    FileUtil.deleteFile(context, file.getName(), LOG_DIRECTORY_NAME);
                }
            }
        }

        return itemList;
    }

    /**
     * Extends Parcelable only so the listener can be put into a Bundle.
     */
    interface LogItemsListener extends Parcelable {
        void logItemsReceived(List<LogItem> logItemList);
    }
}
