// Stand-in for the SDK's remote position logger: it gathers positions into a PositionLogBatch and, on
// flush, hands the batch as JSON to the logs service (LogsManager), tagged REMOTE_TAG, for its url.
package com.elderex.indoorlocation.obfuscated;

import android.content.Context;

import com.bluelinelabs.logansquare.LoganSquare;
import com.elderex.indoorlocation.implementation.ElderexIndoorLocationSDK;
import com.elderex.indoorlocation.logger.Logger;
import com.elderex.indoorlocation.logger.PositionLog;
import com.elderex.indoorlocation.logger.PositionLogBatch;
import com.elderex.log.LogItem;
import com.elderex.log.LogsManager;

import java.io.IOException;
import java.util.Collections;

public class RemotePositionLogger extends Logger {
    public static final String REMOTE_TAG = RemotePositionLogger.class.getCanonicalName();

    private final Context context;
    private final String url;
    private PositionLogBatch batch;
    private long batchStart;

    public RemotePositionLogger(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    /** Where the batches go: the SDK preference "log_url", else the positioning manager. */
    public static String getLogUrl(Context context) {
        return ElderexIndoorLocationSDK.getInstance(context).preferences.getString("log_url", "https://manager.positioning.example/applications/il_log_multi");
    }

    @Override
    public synchronized void log(PositionLog position) {
        if (batch == null) {
            batch = new PositionLogBatch(position.app_namespace, position.user_uuid, position.map_uuid);
            batchStart = System.currentTimeMillis();
        }
        PositionLogBatch.SinglePosition single = new PositionLogBatch.SinglePosition(position.lat, position.lon, position.origin, position.zones);
        single.setOffset(System.currentTimeMillis() - batchStart);
        batch.addPositionToHistory(single);
    }

    /** Queues the gathered positions for upload and starts a new batch. */
    public synchronized void flush() {
        if (batch == null) {
            return;
        }
        try {
            LogItem item = new LogItem(LoganSquare.serialize(batch), url);
            item.setTags(Collections.singletonList(REMOTE_TAG));
            LogsManager.addLog(context, item);
        } catch (IOException e) {
            e.printStackTrace();
        }
        batch = null;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
        flush();
    }
}
