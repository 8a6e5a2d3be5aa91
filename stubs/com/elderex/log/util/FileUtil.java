// Stand-in for the SDK's file helpers: text files in a private app directory (Context.getDir).
package com.elderex.log.util;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class FileUtil {
    private static final String TAG = FileUtil.class.getCanonicalName();

    private static File file(Context context, String name, String directory) {
        return new File(context.getDir(directory, Context.MODE_PRIVATE), name);
    }

    public static void writeDataStringStreamToFile(Context context, String data, String name, String directory) {
        try (FileOutputStream out = new FileOutputStream(file(context, name, directory))) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "Cannot write " + name, e);
        }
    }

    public static void deleteFile(Context context, String name, String directory) {
        file(context, name, directory).delete();
    }

    public static InputStream getInputStreamFromFile(Context context, String name, String directory) throws IOException {
        return new FileInputStream(file(context, name, directory));
    }

    /** Reads the stream to its end and closes it. */
    public static String inputStreamToString(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
