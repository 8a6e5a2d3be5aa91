// Stand-in for the SDK's content file store: text files in a private app directory.
package com.elderex.indoorlocation.obfuscated;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileStorage {
    public static String read(Context context, String fileName, String directory) throws IOException {
        return new String(Files.readAllBytes(new File(context.getDir(directory, Context.MODE_PRIVATE), fileName).toPath()), StandardCharsets.UTF_8);
    }

    public static boolean exists(Context context, String fileName, String directory) {
        return new File(context.getDir(directory, Context.MODE_PRIVATE), fileName).exists();
    }
}
