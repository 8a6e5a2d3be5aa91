// Stand-in for the SDK's sensor registry: runs a registration on the main thread.
package com.elderex.indoorlocation.obfuscated;

import android.content.Context;
import android.os.Handler;

public class SensorRegistry {
    public static void register(Context context, SensorRegistrationCallback callback) {
        new Handler(context.getMainLooper()).post(callback);
    }
}
