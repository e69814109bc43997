/*
 * Sends a diagnostic report to the server as a REPORT_ERROR request, made of a combined log file,
 * an optional screenshot, an optional topic id and a caption. sendReport builds the log on the
 * caller's thread. If that gives no file, it passes UNKNOWN_ERROR to the listener through a
 * Handler post. Otherwise an AsyncTask uploads the report in the background and hands the outcome
 * to the listener on the UI thread. sendAutoReport sends with no topic, no screenshot and no
 * listener.
 */
package com.zenberel.delivery.ui.help;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.Nullable;

import com.zenberel.delivery.DApplication;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.Request;
import com.zenberel.delivery.model.server.Response;
import com.zenberel.delivery.model.server.Server;
import com.zenberel.utils.AdvancedLogger;
import com.zenberel.utils.BitmapUtils;
import com.zenberel.utils.Log;

import java.io.File;

public abstract class Reporter {
    /**
     * Caption prefix for automatic reports: a caption of "crash" is sent as "AutoReport crash".
     */
    public static String AUTO_REPORT = "AutoReport";

    public interface OnReportListener {
        void onReportComplete();

        void onReportFailed(Consts.Errors error);
    }

    public static void sendAutoReport(String caption) {
        sendReport(AUTO_REPORT + " " + caption, null, null, null);
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called from a thread
     * that has one, normally the main thread.
     */
    public static void sendReport(final String caption, @Nullable final Long reportTopicId, final File screenshot, final OnReportListener listener) {
        File logFile = null;

        // Any exception while building the log is logged and treated the same as a missing file.
        try {
            logFile = AdvancedLogger.getCombinedLog(DApplication.getInstance());
        } catch (Exception e) {
            Log.e("Cannot form log", e);
        }

        if (logFile == null || !logFile.exists()) {
            // Posting defers the failure callback, so the listener is never called before
            // sendReport returns, just as on the async path.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onReportFailed(Consts.Errors.UNKNOWN_ERROR);
                    }
                }
            });
        } else {
            final File fileToSend = logFile;
            AsyncTask<Void, Void, Response> sendLog = new AsyncTask<Void, Void, Response>() {
                @Override
                protected Response doInBackground(Void... params) {
                    Response response;

                    try {
                        Request request = new Request(Consts.Methods.REPORT_ERROR);
                        request.setUser(AuthorizationManager.getInstance().getCurrentUser());

                        // The screenshot is decoded into a bitmap and sent as its own part.
                        if (screenshot != null) {
                            Bitmap screenshotBitmap = BitmapUtils.decodeImageFile(screenshot);
                            request.addPart(new Request.BitmapPartDescription("screenshot", screenshotBitmap));
                        }

                        request.addPart(new Request.TextFilePartDescription("log", fileToSend));
                        // report_topic_id is sent only when a topic was given.
                        if (reportTopicId != null) {
                            request.addParam("report_topic_id", String.valueOf(reportTopicId));
                        }
                        request.addParam("description", caption);
                        response = Server.sendRequest(request);
                    } catch (Exception e) {
                        Log.e("Failed to send log to server", e);
                        // A null response marks an exception, and onPostExecute reports it as
                        // UNKNOWN_ERROR.
                        response = null;
                    }

                    return response;
                }

                @Override
                protected void onPostExecute(Response result) {
                    // Without a listener the result is dropped. An unsuccessful response passes on
                    // the server's own error code.
                    if (listener != null) {
                        if (result != null) {
                            if (result.isSuccessful()) {
                                listener.onReportComplete();
                            } else {
                                listener.onReportFailed(result.getError());
                            }
                        } else {
                            listener.onReportFailed(Consts.Errors.UNKNOWN_ERROR);
                        }
                    }
                }
            };
            sendLog.execute();
        }
    }
}
