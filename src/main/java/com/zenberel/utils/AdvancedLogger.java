package com.zenberel.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Process;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;
import java.util.List;

/**
 * Collects the app's log into a text file for problem reports.
 */
public class AdvancedLogger {
    private static final String LOG_FILE_NAME = "combined_log.txt";

    /**
     * Writes a file in the cache folder with a short header (app and device) followed by the
     * system log of this process. When the system log cannot be read, the lines the app logged
     * through Log are written instead. Each call overwrites the previous file.
     */
    public static File getCombinedLog(Context context) throws IOException {
        String logcat = readLogcat();

        File file = new File(context.getCacheDir(), LOG_FILE_NAME);
        Writer writer = new OutputStreamWriter(new FileOutputStream(file, false), "UTF-8");
        try {
            writer.write(header(context));
            if (logcat != null) {
                writer.write("--- logcat (pid " + Process.myPid() + ") ---\n");
                writer.write(logcat);
            } else {
                writer.write("--- app log ---\n");
                List<String> lines = Log.getJournal();
                for (String line : lines) {
                    writer.write(line);
                    writer.write('\n');
                }
            }
        } finally {
            writer.close();
        }
        return file;
    }

    private static String header(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append("Date: ").append(new Date()).append('\n');
        sb.append("Package: ").append(context.getPackageName());
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            sb.append(' ').append(info.versionName).append(" (").append(info.versionCode).append(')');
        } catch (Exception e) {
            Log.w("Cannot read package info", e);
        }
        sb.append('\n');
        sb.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(", Android ").append(Build.VERSION.RELEASE)
                .append(" (").append(Build.VERSION.SDK_INT).append(")\n");
        return sb.toString();
    }

    /**
     * The logcat buffer of this process, or null when it cannot be read or is empty. Android 7+
     * filters by pid; on older systems an app only sees its own lines anyway.
     */
    private static String readLogcat() {
        String[] command = Build.VERSION.SDK_INT >= 24
                ? new String[]{"logcat", "-d", "-v", "threadtime", "--pid=" + Process.myPid()}
                : new String[]{"logcat", "-d", "-v", "threadtime"};
        java.lang.Process process = null;
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output = InputStreamUtils.toString(process.getInputStream());
            int exitCode = process.waitFor();
            if (exitCode != 0 || output.trim().length() == 0) {
                return null;
            }
            return output;
        } catch (IOException e) {
            Log.w("Cannot read logcat", e);
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }
}
