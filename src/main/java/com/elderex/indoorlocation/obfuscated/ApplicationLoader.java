/*
 * Loads a stored Application by reading the file named from its UUID in the
 * elderex_indoor_location storage area and parsing it with LoganSquare.
 */
package com.elderex.indoorlocation.obfuscated;

import android.content.Context;
import android.util.Log;

import com.bluelinelabs.logansquare.LoganSquare;
import com.elderex.indoorlocation.implementation.content.resource.Application;

import java.io.IOException;

public class ApplicationLoader {
    private static final String TAG = ApplicationLoader.class.getSimpleName();

    public static Application loadApplication(Context context, String applicationUuid) {
        try {
            return LoganSquare.parse(FileStorage.read(context, FileNameBuilder.build(applicationUuid), "elderex_indoor_location"), Application.class);
        } catch (IOException e) {
            Log.e(TAG, "Application does not exist.");
            e.printStackTrace();
            // Any IOException from reading or parsing is logged and turned into null, which
            // callers must check.
            return null;
        }
    }
}
