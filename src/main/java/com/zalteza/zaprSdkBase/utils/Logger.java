package com.zalteza.zaprSdkBase.utils;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * On-device logging, written only while debug is on.
 */
public class Logger {
    // Turned on by Zapr.start when zapr.properties holds data_sdk_debug=true
    public static boolean debug = false;

    private final Context context;

    public Logger(Context context) {
        this.context = context;
    }

    /**
     * Appends a timestamped line to the file called name in the app's external files dir, where
     * zapr.properties is read.
     */
    public void write_log(String message, String name) {
        // Nothing is written and no file is created unless debug is on and a context is set.
        if (!debug || context == null)
            return;
        File externalDataDir = context.getExternalFilesDir(null);
        // Null when external storage is not available.
        if (externalDataDir == null)
            return;
        FileWriter writer = null;
        try {
            // Opened in append mode, so lines from earlier runs are kept.
            writer = new FileWriter(new File(externalDataDir, name), true);
            // Locale.US keeps the timestamp's digits ASCII whatever the device locale.
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            writer.write(time + " : " + message + "\n");
        } catch (IOException e) {
            printStackTrace(e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    public static void printStackTrace(Exception e) {
        // Stack traces are printed only while debug is on.
        if (debug)
            e.printStackTrace();
    }
}
