// Stand-in for the SDK's content-update thread: a looper thread with the handler and task that run on it.
package com.elderex.indoorlocation.obfuscated;

import android.os.Handler;
import android.os.HandlerThread;

public class UpdateThread extends HandlerThread {
    public Handler handler;
    public Runnable task;

    public UpdateThread(String name) {
        super(name);
    }
}
