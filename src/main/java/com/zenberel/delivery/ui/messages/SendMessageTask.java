/*
 * Sends one text message to the server on a background thread; the message may be tied to an order
 * and a topic and may carry one image. onPreExecute shows a progress dialog, and doInBackground
 * builds and sends the SEND_MESSAGE request. onPostExecute then closes the dialog, refreshes the
 * user's outbox on success and reports the outcome to the listener.
 */
package com.zenberel.delivery.ui.messages;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.zenberel.delivery.R;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.Request;
import com.zenberel.delivery.model.server.Response;
import com.zenberel.delivery.model.server.Server;
import com.zenberel.delivery.ui.alerts.DProgressDialog;
import com.zenberel.utils.BitmapUtils;
import com.zenberel.utils.Log;

import java.io.File;
import java.io.FileNotFoundException;

public class SendMessageTask extends AsyncTask<Void, Void, Response> {
    private Context context;
    private Dialog progressDialog;
    private OnMessageSentListener listener;
    private String message;
    private String orderId;
    /**
     * Boxed, so callers may pass null, which leaves out topic_id.
     */
    private Long topicId;
    private File screenshot;

    public SendMessageTask(Context context, String message, String orderId, Long topicId, File screenshot, OnMessageSentListener listener) {
        this.context = context;
        this.listener = listener;
        this.message = message;
        this.orderId = orderId;
        this.topicId = topicId;
        this.screenshot = screenshot;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = DProgressDialog.show(context, context.getString(R.string.please_wait), context.getString(R.string.message_sending));
    }

    @Override
    protected Response doInBackground(Void... x) {
        Request request = new Request(Consts.Methods.SEND_MESSAGE);
        request.setUser(AuthorizationManager.getInstance().getCurrentUser());
        request.addParam("message", message);

        // A null or empty order id leaves out to_id.
        if (!TextUtils.isEmpty(orderId)) {
            request.addParam("to_id", orderId);
        }

        if (topicId != null) {
            request.addParam("topic_id", String.valueOf(topicId));
        }

        // If the image file is missing, the error is logged and the message goes out without the
        // attachment.
        if (screenshot != null) {
            try {
                Bitmap screenshotBitmap = BitmapUtils.decodeImageFile(screenshot);
                request.addPart(new Request.BitmapPartDescription("attachments[]", screenshotBitmap));
            } catch (FileNotFoundException e) {
                Log.e("Can`t find attachment file: ", e);
            }
        }

        return Server.sendRequest(request);
    }

    @Override
    protected void onPostExecute(Response result) {
        super.onPostExecute(result);
        // The dialog is closed before any callback runs, on both success and failure.
        progressDialog.dismiss();

        if (result.isSuccessful()) {
            User user = AuthorizationManager.getInstance().getCurrentUser();
            // The cached outbox is refreshed so the sent message can appear there; this step is
            // skipped when no user is logged in.
            if (user != null) {
                user.getCache().getOutboxMessages().update();
            }
            if (listener != null) {
                listener.onMessageSent();
            }
        } else {
            if (listener != null) {
                // Passes the server's error on, for example OFF_HOURS, which NewMessageActivity
                // shows with its own text.
                listener.onMessageFailed(result.getError());
            }
        }
    }

    /**
     * Both methods are called from onPostExecute on the UI thread; with a null listener the
     * outcome is not reported to anyone.
     */
    public interface OnMessageSentListener {
        void onMessageSent();

        void onMessageFailed(Consts.Errors error);
    }
}
