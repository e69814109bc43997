/*
 * Builds an alert dialog from a Messenger.Message. The constructor copies the message's cancel
 * settings. onCreate inflates one layout and binds its views into protected fields, then runs
 * setupTitle, setupContent and setupButtons in that order before setting the content view.
 * Subclasses override those three hooks and can rely on every view field being bound by the time a
 * hook runs. Each option button calls its option's listener, if there is one, and then dismisses
 * the dialog.
 */
package com.zenberel.delivery.ui.alerts;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenberel.delivery.DApplication;
import com.zenberel.delivery.R;

public class DAlertDialog extends AlertDialog {

  protected Messenger.Message message;
  private View customView;
  protected TextView titleView;
  protected TextView messageView;
  protected Button positiveButton;
  protected Button negativeButton;
  protected Button neutralButton;
  protected LinearLayout buttonsContainer;
  protected ViewGroup contentContainer;

  public DAlertDialog(Context context, Messenger.Message message) {
    this(context, message, null);
  }

  /**
   * When customView is given, it takes the place of the message text in the content area; the
   * shorter constructor passes null.
   */
  public DAlertDialog(Context context, Messenger.Message message, View customView) {
    super(context);

    this.message = message;

    // The same flag controls cancelling with the back key and cancelling by touching outside the
    // dialog.
    setCancelable(message.cancellable);
    setCanceledOnTouchOutside(message.cancellable);

    if (message.onCancelListener != null) {
      setOnCancelListener(message.onCancelListener);
    }

    this.customView = customView;
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    LayoutInflater inflater = LayoutInflater.from(getContext());
    ViewGroup container = (ViewGroup) inflater.inflate(R.layout.alert_dialog, null);

    titleView = (TextView) container.findViewById(R.id.titleView);
    contentContainer = (ViewGroup) container.findViewById(R.id.contentContainer);
    messageView = (TextView) container.findViewById(R.id.messageView);
    buttonsContainer = (LinearLayout) container.findViewById(R.id.buttonsContainer);
    positiveButton = (Button) container.findViewById(R.id.positiveButton);
    neutralButton = (Button) container.findViewById(R.id.neutralButton);
    negativeButton = (Button) container.findViewById(R.id.negativeButton);

    // Lets links inside the message text respond to taps.
    messageView.setMovementMethod(LinkMovementMethod.getInstance());

    setupTitle();
    setupContent();
    setupButtons();

    // The container was inflated with no parent, so it is attached only here, after the setup
    // hooks have filled it.
    setContentView(container);
  }

  protected void setupTitle() {

    // An empty or null title hides the title view rather than leaving a blank row.
    if (TextUtils.isEmpty(message.title)) {
      titleView.setVisibility(View.GONE);
    } else {
      titleView.setText(message.title);
    }
  }

  protected void setupContent() {

    // A custom view hides the message text even when the message has text.
    if (customView != null) {
      messageView.setVisibility(View.GONE);
      contentContainer.addView(customView, ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT);
    } else {

      if (TextUtils.isEmpty(message.message)) {
        messageView.setVisibility(View.GONE);
      } else {
        messageView.setText(message.message);
      }
    }
  }

  protected void setupButtons() {

    // Hiding the standard buttons removes the whole button row, and no click listeners are set in
    // this case.
    if (message.hidesStandardButtons) {
      buttonsContainer.setVisibility(View.GONE);
    } else {

      // With neither a positive nor a negative option, a single OK button that only dismisses is
      // shown. The neutral button is hidden here even if a neutral option exists.
      if (message.positiveOption == null && message.negativeOption == null) {
        negativeButton.setVisibility(View.GONE);
        neutralButton.setVisibility(View.GONE);
        buttonsContainer.setWeightSum(1);
        positiveButton.setText(DApplication.getInstance().getString(R.string.ok));
        positiveButton.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            dismiss();
          }
        });
      } else {

        if (message.positiveOption != null) {
          positiveButton.setText(message.positiveOption.title);
          positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

              // With a null listener the click still dismisses the dialog.
              if (message.positiveOption.listener != null) {
                message.positiveOption.listener.onClick(DAlertDialog.this,
                    DialogInterface.BUTTON_POSITIVE);
              }

              dismiss();
            }
          });
        } else {
          positiveButton.setVisibility(View.GONE);
        }

        if (message.negativeOption != null) {
          negativeButton.setText(message.negativeOption.title);
          negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

              if (message.negativeOption.listener != null) {
                message.negativeOption.listener.onClick(DAlertDialog.this,
                    DialogInterface.BUTTON_NEGATIVE);
              }

              dismiss();
            }
          });
        } else {
          negativeButton.setVisibility(View.GONE);
        }

        if (message.neutralOption != null) {
          neutralButton.setText(message.neutralOption.title);
          neutralButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

              if (message.neutralOption.listener != null) {
                message.neutralOption.listener.onClick(DAlertDialog.this,
                    DialogInterface.BUTTON_NEUTRAL);
              }

              dismiss();
            }
          });
        } else {
          neutralButton.setVisibility(View.GONE);
        }

        // The weight sum is the number of shown buttons. For example, positive plus negative gives
        // 2, while the single OK case above uses 1.
        int buttonsCount = 0;

        if (message.positiveOption != null) {
          buttonsCount += 1;
        }

        if (message.neutralOption != null) {
          buttonsCount += 1;
        }

        if (message.negativeOption != null) {
          buttonsCount += 1;
        }

        buttonsContainer.setWeightSum(buttonsCount);
      }
    }

    // Vertical orientation is applied after everything above, including when the button row is
    // hidden.
    if (message.buttonsVertical) {
      buttonsContainer.setOrientation(LinearLayout.VERTICAL);
    }
  }

  /**
   * Any exception from the base dismiss is caught and dropped, so callers of dismiss never see
   * one.
   */
  @Override public void dismiss() {

    try {
      super.dismiss();
    } catch (Exception e) {

    }
  }
}
