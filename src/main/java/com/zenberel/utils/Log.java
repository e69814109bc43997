package com.zenberel.utils;

import com.crashlytics.android.Crashlytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Static wrapper over android.util.Log with the app's default tag. Messages are also kept in a
 * small in-memory journal (the newest JOURNAL_SIZE lines) so a log can be attached to reports
 * when the system log cannot be read (see AdvancedLogger).
 */
public class Log {
    private static final String DEFAULT_TAG = "Courier";

    /** logcat drops anything past about 4 KB per line, so long texts are split into chunks. */
    private static final int LOGCAT_CHUNK_SIZE = 4000;

    private static final int JOURNAL_SIZE = 2000;
    private static final LinkedList<String> journal = new LinkedList<>();

    public static void v(String msg) {
        android.util.Log.v(DEFAULT_TAG, text(msg));
        journal('V', DEFAULT_TAG, msg, null);
    }

    public static void d(String msg) {
        d(DEFAULT_TAG, msg);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, text(msg));
        journal('D', tag, msg, null);
    }

    public static void d(String msg, Throwable tr) {
        android.util.Log.d(DEFAULT_TAG, text(msg), tr);
        journal('D', DEFAULT_TAG, msg, tr);
    }

    public static void i(String msg) {
        i(DEFAULT_TAG, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, text(msg));
        journal('I', tag, msg, null);
    }

    public static void w(String msg) {
        android.util.Log.w(DEFAULT_TAG, text(msg));
        journal('W', DEFAULT_TAG, msg, null);
    }

    public static void w(String msg, Throwable tr) {
        android.util.Log.w(DEFAULT_TAG, text(msg), tr);
        journal('W', DEFAULT_TAG, msg, tr);
    }

    public static void e(String msg) {
        e(DEFAULT_TAG, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, text(msg));
        journal('E', tag, msg, null);
    }

    public static void e(String msg, Throwable tr) {
        android.util.Log.e(DEFAULT_TAG, text(msg), tr);
        journal('E', DEFAULT_TAG, msg, tr);
    }

    /**
     * Reports a non-fatal error to Crashlytics. The message travels with the report as the
     * message of a wrapper exception whose cause is the original one.
     */
    public static void sendException(String msg, Throwable tr) {
        journal('W', DEFAULT_TAG, "Non-fatal: " + msg, tr);
        Crashlytics.logException(new Exception(msg, tr));
    }

    /**
     * Writes a text of any length to logcat at debug level, in consecutive chunks.
     */
    public static void logLongText(String text) {
        String s = text(text);
        if (s.length() == 0) {
            d(s);
            return;
        }
        for (int start = 0; start < s.length(); start += LOGCAT_CHUNK_SIZE) {
            d(s.substring(start, Math.min(s.length(), start + LOGCAT_CHUNK_SIZE)));
        }
    }

    /**
     * What the app has logged through this class, oldest first.
     */
    static List<String> getJournal() {
        synchronized (journal) {
            return new ArrayList<>(journal);
        }
    }

    // android.util.Log rejects a null message, so null is written as "null".
    private static String text(String msg) {
        return String.valueOf(msg);
    }

    private static void journal(char level, String tag, String msg, Throwable tr) {
        StringBuilder line = new StringBuilder();
        line.append(new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()))
                .append(' ').append(level).append('/').append(tag).append(": ").append(text(msg));
        if (tr != null) {
            line.append('\n').append(android.util.Log.getStackTraceString(tr));
        }
        synchronized (journal) {
            journal.add(line.toString());
            while (journal.size() > JOURNAL_SIZE) {
                journal.removeFirst();
            }
        }
    }
}
