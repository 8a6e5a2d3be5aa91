package com.aldenor.orpheodroidcontroller.managers.server;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.extended.Server;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Finds a content server that answers among the saved server URIs, in their order, and keeps it
 * as the checked server that downloads are sent to.
 */
public class ServerManager {

    private static final String TAG = ServerManager.class.getSimpleName();
    private static final int TIMEOUT_MS = 5000;

    private static ServerManager instance;

    /**
     * Volatile because the probing thread writes this field while other threads read it.
     */
    private volatile Server checkedServer;

    private ServerManager() {
    }

    public static synchronized ServerManager getInstance() {
        if (instance == null) {
            instance = new ServerManager();
        }
        return instance;
    }

    /** The last server found by checkServers, null before or when none answered. */
    public Server getCheckedServer() {
        return checkedServer;
    }

    /**
     * Probes the saved server URIs off the main thread; the first that answers HTTP becomes the
     * checked server and is handed to the handler on the main thread (null if none answers).
     */
    public void checkServers(Context context, final ServerHandler handler) {
        // The URIs are read on the calling thread before the probing thread starts.
        final String[] uris = new DataFilesPersistence(context).getServerURIs();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Server found = null;
            // With no saved URIs the handler still runs, with null.
            if (uris != null) {
                for (String uri : uris) {
                    if (isReachable(uri)) {
                        found = new Server(uri);
                        break;
                    }
                }
            }
            // This is set even to null, so a failed check clears the server found before.
            checkedServer = found;
            final Server server = found;
            // Posted to the main looper so the handler may touch views.
            mainHandler.post(() -> handler.onCheckedServers(server));
        }).start();
    }

    private boolean isReachable(String uri) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            // The connect and read timeouts are 5000 ms each, so one silent URI can cost about 10
            // s before the next is tried.
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // HEAD asks for no body. Any answer counts as reachable, including error codes such as
            // 404 or 500.
            connection.setRequestMethod("HEAD");
            connection.getResponseCode();
            connection.disconnect();
            return true;
        } catch (IOException | RuntimeException e) {
            Log.d(TAG, "Server " + uri + " unreachable: " + e);
            return false;
        }
    }
}
