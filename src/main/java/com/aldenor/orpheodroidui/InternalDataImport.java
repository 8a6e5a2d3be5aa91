/*
 * Copies everything in the "internal" folder of the app's external files directory into the app's
 * data directory by running cp -r through a shell, and logs the command's output and exit code.
 */
package com.aldenor.orpheodroidui;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class that copies the content of the "internal" folder of the external files directory
 * to the application's internal data directory.
 */
public class InternalDataImport {
    private static final Logger LOGGER = LoggerFactory.getLogger(InternalDataImport.class);

    public void doImport(Context context) {
        LOGGER.debug("doImport()");
        try {
            File externalInternalDir = new File(context.getExternalFilesDir(null), "internal");
            // The parent of the files directory is the app's data directory, so the copied folders
            // land next to files/.
            File internalDir = context.getFilesDir().getParentFile();
            // list() returns null when the folder does not exist. The copy runs only when the
            // folder holds at least one entry.
            if (externalInternalDir.list() != null && externalInternalDir.list().length > 0) {
                String command = "cp -r " + externalInternalDir + "/* " + internalDir;
                runCommand(command);
            } else {
                LOGGER.debug("doImport: no file to import in " + externalInternalDir);
            }
        } catch (IOException | InterruptedException e) {
            // Failures, including a nonzero exit code, are logged and not rethrown.
            LOGGER.error("doImport: failed", e);
        }
    }
    
    private void runCommand(String command) throws IOException, InterruptedException {
        LOGGER.debug("runCommand: " + command);
        Process process = Runtime.getRuntime().exec(new String[]{"sh", "-c", command});
        // Standard output is read to its end before the error stream, then waitFor returns the
        // exit code; a nonzero code becomes an IOException.
        readStream(process.getInputStream(), "[out] ");
        readStream(process.getErrorStream(), "[error] ");
        int exitCode = process.waitFor();
        LOGGER.debug("runCommand: finished with code " + exitCode);
        if (exitCode != 0) {
            throw new IOException("Command returned error");
        }
    }

    private void readStream(InputStream inputStream, String prefix) throws IOException {
        BufferedReader err = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        while ((line = err.readLine()) != null) {
            LOGGER.debug(prefix + line);
        }
    }
}
