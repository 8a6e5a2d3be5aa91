// Stand-in for the SDK's logs entry point: hands a log item to LogsService, which stores it and posts it.
package com.elderex.log;

import android.content.Context;
import android.content.Intent;

public class LogsManager {
    public static void addLog(Context context, LogItem logItem) {
        Intent intent = new Intent(context, LogsService.class);
        intent.setAction(LogsService.ACTION_ADD_LOG);
        intent.putExtra("logItem", logItem);
        context.startService(intent);
    }
}
