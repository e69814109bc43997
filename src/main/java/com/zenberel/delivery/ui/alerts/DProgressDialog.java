/*
 * Progress dialog that shows a spinner beside the message text, with the standard buttons hidden;
 * its message is built with setCancelable(false). The static show methods create it through
 * newInstance and show it at once. The private constructor leaves newInstance as the only way to
 * create one, so the returned dialog is the handle for dismissing it.
 */
package com.zenberel.delivery.ui.alerts;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.zenberel.utils.DIPConvertor;

public class DProgressDialog extends DAlertDialog {

  public static DProgressDialog show(Context context, int titleId, int messageId) {

    return show(context, context.getString(titleId), context.getString(messageId));
  }

  public static DProgressDialog show(Context context, CharSequence title, CharSequence message) {

    DProgressDialog dialog = newInstance(context, title, message);
    dialog.show();
    return dialog;
  }

  public static DProgressDialog newInstance(Context context, CharSequence title, CharSequence message) {

    Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
    builder.setTitle(title);
    builder.setMessage(message);
    builder.setCancelable(false);

    return new DProgressDialog(context, builder.create());
  }

  private DProgressDialog(Context context, Messenger.Message message) {
    super(context, message);
  }

  @Override protected void setupContent() {
    super.setupContent();

    LinearLayout container = new LinearLayout(getContext());
    container.setOrientation(LinearLayout.HORIZONTAL);
    // A weight sum of 1, with the message weighted 1, lets the message take whatever width the
    // spinner leaves.
    container.setWeightSum(1);

    int padding = DIPConvertor.dptopx(8);
    container.setPadding(padding, padding, padding, padding);

    ProgressBar progressBar =
        new ProgressBar(getContext(), null, android.R.attr.progressBarStyle);
    container.addView(progressBar, ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);

    // The message view is moved out of the content area into the row. If the base setup hid it for
    // an empty message, the row shows the spinner alone.
    contentContainer.removeView(messageView);

    messageView.setGravity(Gravity.CENTER_VERTICAL);

    LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    messageParams.leftMargin = padding;
    messageParams.gravity = Gravity.CENTER_VERTICAL;

    container.addView(messageView, messageParams);

    contentContainer.addView(container, ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);
  }

  @Override protected void setupButtons() {
    super.setupButtons();
    // Whatever buttons the base setup configured are hidden afterwards.
    buttonsContainer.setVisibility(View.GONE);
  }

  @Override public void dismiss() {

    try {
      super.dismiss();
    } catch (Exception e) {

    }
  }
}
