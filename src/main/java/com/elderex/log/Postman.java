/*
 * Uploads log items as JSON POST requests through a single shared Volley queue. postLog sends one
 * item on its own; postLogs gets every vault item, builds one UploadLogTask per item in a static
 * list, and runs them one at a time, with each result removing the head of the list and its file
 * before the next starts. When the list empties, the pass reports success. The static
 * postingInProgress flag blocks a second pass and is cleared when the pass ends, finds no logs, or
 * stops for lack of network. A network-unreachable error stops the pass and keeps the remaining
 * files; any other error deletes that log and reports it as problematic.
 */
package com.elderex.log;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class responsible for posting log items to specific remote URLs and dispatching
 * results to callbacks.
 */
class Postman {

    public static final String TAG = Postman.class.getCanonicalName();
    /**
     * Callers compare these texts with equals, so the message text itself tells one error from
     * another.
     */
    static final String ERROR_NO_NETEWORK_CONNECTION = "No network connection. Task cancelled and to be rescheduled.";
    static final String ERROR_BAD_RESPONSE = "Bad request";
    static final String ERROR_ALREADY_RUNNING = "Logs posting task is already running";
    static final String ERROR_NO_LOGS = "No logs to post";
    static final String ERROR_NO_RESPONSE = "Invalid URL or host does not respond at this moment";

    /**
     * Created on first use and shared by every upload, including single posts.
     */
    private static RequestQueue postQueue;
    private static boolean postingInProgress = false;
    /**
     * Tasks of the current pass; the head is the one in flight or the next to run.
     */
    private static ArrayList<UploadLogTask> uploadLogTaskList = new ArrayList<>();

    /**
     * Independent of the pass state, so it can run while a pass is in progress.
     */
    static synchronized void postLog(final Context context, LogItem log, final PostLogResultListener resultListener) {
        UploadLogTask uploadLogTask = new UploadLogTask(context, log, resultListener);
        uploadLogTask.execute();
    }

    /**
     * Start a processing of stored app logs. Pick up the log items one by one in a FIFO mode
     * and post it to the provided URL.
     *
     * @param context application context
     * @param postAllLogsEventListener listener for the processing events
     */
    static synchronized void postLogs(final Context context, final PostAllLogsEventListener postAllLogsEventListener) {
        // Set before the vault is queried, so a second call made in the meantime gets
        // ERROR_ALREADY_RUNNING.
        if(!postingInProgress) {
            postingInProgress = true;
            LogsVault.LogItemsListener logItemsListener = new LogsVault.LogItemsListener() {

                @Override
                public int describeContents() {
                    return 0;
                }

                @Override
                public void writeToParcel(Parcel parcel, int i) {

                }

                @Override
                public void logItemsReceived(List<LogItem> logItemList) {
                    if (logItemList == null || logItemList.size() == 0) {
                        // LogsService treats this message as the signal to stop itself.
                        postAllLogsEventListener.error(new Error(ERROR_NO_LOGS));
                        postingInProgress = false;
                    } else {
                        Log.i(TAG, "Starting processing "+logItemList.size()+ " logs ...");
                        // Tasks follow the order in which the vault returned the items.
                        for(LogItem log : logItemList) {
                            uploadLogTaskList.add(new UploadLogTask(context, log, new PostLogResultListener() {

                                @Override
                                public void success(LogItem log) {
                                    // On success remove processed data from the vault
                                    removeLog(log);
                                    // .. and continue processing the rest
                                    processLogs();
                                }

                                private void processLogs() {
                                    if(uploadLogTaskList.size() > 0){
                                        // Continue processing remaining logs in a FIFO mode
                                        postNextLog();
                                    } else if(uploadLogTaskList.size() == 0){
                                        // Finish
                                        postAllLogsEventListener.success();
                                        postingInProgress = false;
                                    }
                                }

                                // Queues the file deletion on the vault's executor and then drops
                                // the head task, which is this log's task because only the head is
                                // ever executed.
                                private void removeLog(final LogItem log) {
                                    // Delete processed log from the vault.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Bundle actionParams = new Bundle();
                                            actionParams.putParcelable(LogsVault.ARGUMENT_LOG_ITEM_OBJECT, log);
                                            LogsVault.performAction(context, LogsVault.ACTION_DELETE_LOG, actionParams);
                                        }
                                    }).start();
                                    uploadLogTaskList.remove(0);
                                }

                                @Override
                                public void error(LogItem log, Error error) {
                                    // Clears the list so no further task runs; the unsent files
                                    // stay in the vault for the next pass.
                                    if(error.getMessage().equals(ERROR_NO_NETEWORK_CONNECTION)) {
                                        // Stop processing
                                        uploadLogTaskList.clear();
                                        postAllLogsEventListener.error(new Error(ERROR_NO_NETEWORK_CONNECTION));
                                        postingInProgress = false;
                                    } else {
                                        // Drop this log from the vault and report it as problematic
                                        removeLog(log);
                                        postAllLogsEventListener.onProblematicLog(log, error);
                                        processLogs();
                                    }
                                }
                            }));
                        }
                        // Starts only the first task; each later task is started from the result
                        // callback of the one before it.
                        postNextLog();
                    }
                }

                private void postNextLog() {
                    if (uploadLogTaskList.size() > 0) {
                        // Each AsyncTask instance runs at most once; a new pass builds new task
                        // objects.
                        uploadLogTaskList.get(0).execute();
                    }
                }
            };

            Bundle actionParams = new Bundle();
            actionParams.putParcelable(LogsVault.ARGUMENT_LOGS_DELIVERER, logItemsListener);
            // The listener's logItemsReceived then runs on the main thread, so the list and flag
            // are updated from there.
            LogsVault.performAction(context, LogsVault.ACTION_GET_LOGS, actionParams);
        } else {
            postAllLogsEventListener.error(new Error(Postman.ERROR_ALREADY_RUNNING));
        }
    }

    /**
     * Builds and queues a single POST; the result comes back through the listener on the main
     * thread.
     */
    private static class UploadLogTask extends AsyncTask<LogItem, Void, Void> {

        private Context context;
        private LogItem log;
        private PostLogResultListener postLogResultListener;
        private Response.Listener<JSONObject> listener;
        private Response.ErrorListener errorListener;
        public UploadLogTask(Context context, LogItem log, PostLogResultListener postLogResultListener) {
            this.context = context;
            this.log = log;
            this.postLogResultListener = postLogResultListener;
        }

        @Override
        protected Void doInBackground(LogItem... logs) {

            listener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(final JSONObject response) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            postLogResultListener.success(log);
                        }
                    });
                }
            };

            // Sorts failures into three cases, e.g. an HTTP 500 reply has a networkResponse and
            // becomes ERROR_BAD_RESPONSE with the cause "Error code: 500. " followed by Volley's
            // message.
            errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(final VolleyError error) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            error.printStackTrace();

                            // This check relies on the exact cause message; a null message does not match.
                            if(error.getCause() != null && "Network is unreachable".equals(error.getCause().getMessage())){
                                postLogResultListener.error(log, new Error(ERROR_NO_NETEWORK_CONNECTION));
                            } else if(error.networkResponse == null){
                                String message = "Network response is null";
                                if(error.getCause() != null){
                                    message = error.getCause().getMessage();
                                }
                                postLogResultListener.error(log, new Error(ERROR_NO_RESPONSE, new Throwable(message)));
                            } else {
                                postLogResultListener.error(log, new Error(ERROR_BAD_RESPONSE, new Throwable("Error code: "+error.networkResponse.statusCode +". "+error.getMessage())));
                            }
                        }
                    });
                }
            };

            // If the content is not valid JSON, the task reports an error to the result listener,
            // so a postLogs pass moves on past that log.
            JSONObject jsonBody = null;
            try {
                // The content must be a JSON object string, because it is sent as the request
                // body.
                jsonBody = new JSONObject(log.getContent());
            } catch (final JSONException e) {
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        postLogResultListener.error(log, new Error(ERROR_BAD_RESPONSE, e));
                    }
                });
                // Returns before queuing, so no request is made for this log.
                return null;
            }

            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.POST, log.getUrl(), jsonBody, listener, errorListener
                    ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    return headers;
                }
            };

            // Marks the response as cacheable in Volley's cache.
            jsObjRequest.setShouldCache(true);
            getPostQueue(context).add(jsObjRequest);
            return null;
        }

        /**
         * The queue uses the context from the first task that needs it; callers pass the
         * application context.
         */
        private RequestQueue getPostQueue(Context context) {
            if (postQueue == null) {
                postQueue = Volley.newRequestQueue(context);
            }
            return postQueue;
        }


    }

    /**
     * Each task reports through one of these two methods, on the main thread.
     */
    interface PostLogResultListener {
        void success(LogItem log);
        void error(LogItem log, Error error);
    }

    /**
     * Events of a whole postLogs pass: success when every item was handled, error for empty vault,
     * already running or no network, and onProblematicLog once for each dropped log.
     */
    interface PostAllLogsEventListener {
        void success();
        void error(Error error);
        void onProblematicLog(LogItem log, Error error);
    }
}
