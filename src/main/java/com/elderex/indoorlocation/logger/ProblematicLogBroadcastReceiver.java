/*
 * Gives position logs that the logs service broadcasts as problematic a second chance. An item
 * qualifies only if it carries the remote or real-time position tag and targets the remote
 * position-log URL. Its content is then parsed as a PositionLogBatch: if parsing succeeds the item
 * is handed back to LogsManager, otherwise it is dropped with an error log.
 */
package com.elderex.indoorlocation.logger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bluelinelabs.logansquare.LoganSquare;
import com.elderex.indoorlocation.obfuscated.RemotePositionLogger;
import com.elderex.log.LogItem;
import com.elderex.log.LogsManager;

public class ProblematicLogBroadcastReceiver extends BroadcastReceiver {

    public static final String TAG = ProblematicLogBroadcastReceiver.class.getCanonicalName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.elderex.log.LogsService.ACTION_PROBLEMATIC_LOG")) {
            LogItem item = intent.getParcelableExtra("log_item");
            boolean isPositionLogItem = item.getTags().contains(RemotePositionLogger.REMOTE_TAG) || item.getTags().contains(RealTimeLogger.TAG);
            if(isPositionLogItem && item.getUrl().equals(RemotePositionLogger.getLogUrl(context))){
                String content = item.getContent();
                try{
                    LoganSquare.parse(content, PositionLogBatch.class);
                    // item is not corrupted after all, let's schedule retry request
                    LogsManager.addLog(context, item);
                }catch (Exception e){
                    Log.e(TAG, "Problematic log item is actually corrupted. Discarding...");
                }
            }
        }
    }
}
