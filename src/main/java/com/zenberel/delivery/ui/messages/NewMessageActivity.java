/*
 * Lets the user write a message or a report, optionally with one photo, and send it. onCreate
 * reads the order and topic extras and wires the views. When only a topic id is given, it loads
 * the topic list to show that topic's name. The topic label opens a picker, and that result comes
 * back through onActivityResult like the gallery pick; it sets themeId or photo. The send listener
 * checks the input, then sends ordinary messages through SendMessageTask and reports through
 * Reporter, holding lockSendButton until each path ends. refreshInterface redraws the photo,
 * report and send-permission state after every change to photo.
 */
package com.zenberel.delivery.ui.messages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenberel.delivery.R;
import com.zenberel.delivery.localization.LocaleFactory;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.Updatable;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.model.messages.MessageTopic;
import com.zenberel.delivery.model.messages.MessageTopicList;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.ui.ActivityBar;
import com.zenberel.delivery.ui.BaseActivity;
import com.zenberel.delivery.ui.alerts.DProgressDialog;
import com.zenberel.delivery.ui.alerts.Icon;
import com.zenberel.delivery.ui.alerts.MessageBox;
import com.zenberel.delivery.ui.help.Reporter;
import com.zenberel.utils.BitmapUtils;
import com.zenberel.utils.EventWatcher;
import com.zenberel.utils.Log;
import com.zenberel.utils.SelectImageUtils;

import java.io.File;
import java.util.EnumSet;
import java.util.Locale;

public class NewMessageActivity extends BaseActivity {

    /**
     * Keys for extras read from the starting intent; onActivityResult reads a picker's result with
     * the same THEME_ID and THEME_NAME keys.
     */
    public static final String INTENT_PARAM_ORDER_ID = "order_id";
    public static final String INTENT_PARAM_ORDER_TITLE = "order_title";
    public static final String INTENT_PARAM_THEME_ID = "theme_id";
    public static final String INTENT_PARAM_THEME_NAME = "theme_name";
    /**
     * When true, the screen acts as a report form: it uses the report picker, the minimum length
     * check and Reporter instead of the message path.
     */
    public static final String INTENT_PARAM_THEME_IS_REPORT = "is_report";

    private String orderId;
    private EditText messageField;
    private View.OnClickListener sendMessageClickListener;
    private Button sendButton;
    private Button attachButton;
    private RelativeLayout photoContainer;
    private ImageView photoView;
    private TextView themeTextView;
    private TextView reportDescription;
    /**
     * The picked image file, or null when nothing is attached; tapping the preview deletes the
     * file and clears this field.
     */
    private File photo;

    /**
     * Static and replaced on each onCreate; it is consulted only for reports, before sending, and
     * is told of each completed report through track.
     */
    private static EventWatcher reportWatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_message_activity);

        // May be null; then SendMessageTask leaves out to_id and the message picker gets
        // IS_ORDER_RELATED_EXTRA as false.
        orderId = getIntent().getStringExtra(INTENT_PARAM_ORDER_ID);
        String orderName = getIntent().getStringExtra(INTENT_PARAM_ORDER_TITLE);
        String themeName = getIntent().getStringExtra(INTENT_PARAM_THEME_NAME);
        // -1 means no topic is picked, and the send listener refuses to send while themeId stays
        // -1.
        themeId = getIntent().getLongExtra(INTENT_PARAM_THEME_ID, -1);

        ActivityBar activityBar = (ActivityBar) findViewById(R.id.activityBar);
        // Without an order title the bar keeps its default title.
        if (!TextUtils.isEmpty(orderName)) {
            activityBar.setTitle(String.format(Locale.US, getString(R.string.activity_title_new_message_order), orderName));
        }
        messageField = (EditText) findViewById(R.id.messageField);
        sendButton = (Button) findViewById(R.id.sendButton);
        attachButton = (Button) findViewById(R.id.attachPhotoButton);
        photoContainer = (RelativeLayout) findViewById(R.id.photoContainer);
        photoView = (ImageView) findViewById(R.id.photoView);
        themeTextView = (TextView) findViewById(R.id.themeTextView);
        messageSendLockDescription = (TextView) findViewById(R.id.messagesLockedTextView);
        reportDescription = (TextView) findViewById(R.id.reportDescriptionTextView);

        //  Если переданы текст и id, то не нужно показывать диалого выбора топика
        if (!TextUtils.isEmpty(themeName)) {
            themeTextView.setText(themeName);
            themeTextView.setTextColor(getResources().getColor(R.color.black));
        } else if (themeId != -1) {
            // The list exists only in this branch, so the update listener can fire only when
            // onCreate took this path.
            messageTopicList = new MessageTopicList();
            messageTopicList.addOnUpdateListener(messagesTopicListUpdateListener);
            topicsListUpdateDialog = DProgressDialog.show(this, R.string.loading, R.string.please_wait);
            messageTopicList.update();
        }

        themeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both pickers use request code REQUEST_CODE_PICK_THEME, which onActivityResult
                // treats as a topic choice.
                if (!getIntent().getBooleanExtra(INTENT_PARAM_THEME_IS_REPORT, false)) {
                    // The report flag picks the picker; only the message picker is told whether an
                    // order is attached.
                    Intent intent = new Intent(NewMessageActivity.this, MessageTopicsActivity.class);
                    intent.putExtra("IS_ORDER_RELATED_EXTRA", orderId != null);
                    startActivityForResult(intent, MessageTopicsActivity.REQUEST_CODE_PICK_THEME);
                } else {
                    Intent intent = new Intent(NewMessageActivity.this, ReportTopicsActivity.class);
                    startActivityForResult(intent, MessageTopicsActivity.REQUEST_CODE_PICK_THEME);
                }
            }
        });

        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked image comes back through onActivityResult with a request code other
                // than REQUEST_CODE_PICK_THEME.
                SelectImageUtils.pickMediaFromGallery(NewMessageActivity.this, EnumSet.of(SelectImageUtils.MediaType.PHOTO));
            }
        });
        sendMessageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // lockSendButton blocks repeated taps. Every branch below clears it: the
                // validation failures do so at once, and the sends do so from their callbacks.
                if (!lockSendButton) {
                    lockSendButton = true;
                    final boolean isReport = getIntent().getBooleanExtra(INTENT_PARAM_THEME_IS_REPORT, false);
                    final String message = messageField.getText().toString().trim();

                    // Checks run in order: topic first, then length for reports only. A non-report
                    // message has no minimum, so an empty trimmed text still goes to
                    // SendMessageTask.
                    if (themeId == -1) {
                        MessageBox.show(R.string.error_pick_topic, Icon.WARNING);
                        lockSendButton = false;
                    } else if (message.length() < LocaleFactory.getInstance().getMinAppReportLength() && isReport) {
                        MessageBox.show(R.string.error_message_too_short, Icon.WARNING);
                        lockSendButton = false;
                    } else {
                        if (!isReport) {
                            // Sends the trimmed text; SendMessageTask shows its own progress
                            // dialog, so none is opened here.
                            new SendMessageTask(NewMessageActivity.this, message, orderId, themeId, photo, new SendMessageTask.OnMessageSentListener() {
                                @Override
                                public void onMessageSent() {
                                    lockSendButton = false;
                                    hideKeyboard();
                                    setResult(Activity.RESULT_OK);
                                    finish();
                                    // finish is called first; the confirmation is posted through
                                    // mainThreadHandler 1000 ms later.
                                    mainThreadHandler.postDelayed(new Runnable() {
                                        public void run() {
                                            MessageBox.show(R.string.message_sent, Icon.NONE);
                                        }
                                    }, 1000);
                                }

                                @Override
                                public void onMessageFailed(Consts.Errors error) {
                                    lockSendButton = false;

                                    // OFF_HOURS shows the error's own text; any other error gets
                                    // the generic not-sent message.
                                    if (error == Consts.Errors.OFF_HOURS) {
                                        MessageBox.show(R.string.error, error.getMessage(), Icon.WARNING);
                                    } else {
                                        MessageBox.show(R.string.error, R.string.message_not_sent, Icon.WARNING);
                                    }
                                }
                            }).execute();
                        } else {
                            // reportWatcher decides whether another report may go now; when it
                            // refuses, the user sees report_too_often and nothing is sent.
                            if (reportWatcher.canExecute()) {
                                final DProgressDialog progressDialog = DProgressDialog.show(NewMessageActivity.this, getString(R.string.please_wait), getString(R.string.message_sending));
                                // Sends the field text as typed, not the trimmed copy used for the
                                // length check, together with themeId and photo.
                                Reporter.sendReport(messageField.getText().toString(), themeId, photo, new Reporter.OnReportListener() {
                                    @Override
                                    public void onReportFailed(Consts.Errors error) {
                                        lockSendButton = false;
                                        progressDialog.dismiss();

                                        if (error == Consts.Errors.OFF_HOURS) {
                                            MessageBox.show(R.string.error, error.getMessage(), Icon.WARNING);
                                        } else {
                                            MessageBox.show(R.string.error, R.string.report_error, Icon.WARNING);
                                        }
                                    }

                                    @Override
                                    public void onReportComplete() {
                                        lockSendButton = false;
                                        progressDialog.dismiss();
                                        hideKeyboard();
                                        setResult(Activity.RESULT_OK);
                                        finish();
                                        // track is called only on success, so failed reports are
                                        // never recorded in reportWatcher.
                                        reportWatcher.track();
                                        mainThreadHandler.postDelayed(new Runnable() {
                                            public void run() {
                                                MessageBox.show(null, R.string.report_sent);
                                            }
                                        }, 0);
                                    }
                                });
                            } else {
                                lockSendButton = false;
                                MessageBox.show(R.string.error, R.string.report_too_often);
                            }
                        }
                    }
                }
            }
        };

        sendButton.setOnClickListener(sendMessageClickListener);
        // Tapping the preview removes the attachment: the file is deleted from disk if it exists,
        // then photo is cleared before the redraw.
        photoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (photo != null && photo.exists()) {
                    photo.delete();
                }

                photo = null;
                refreshInterface();
            }
        });
        // The first draw has photo null, so it shows the attach button and applies the report and
        // permission state.
        refreshInterface();

        // The interval passed is 1 * 60 * 1000 = 60,000 ms. It is assigned after the listeners are
        // set, which read it only on a later tap.
        reportWatcher = new EventWatcher(this, 1 * 60 * 1000);
    }

    /**
     * With no current user, sending counts as allowed. When sending is not allowed, the lock
     * notice replaces the topic label, message field, attach button and send button.
     */
    private void updateSendAvailability() {
        User user = AuthorizationManager.getInstance().getCurrentUser();
        boolean isAllowed = user == null || user.isSendMessageAllowed();
        if (isAllowed) {
            setSendButtonEnabled(true);

            messageSendLockDescription.setVisibility(View.GONE);
            attachButton.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.VISIBLE);
            themeTextView.setVisibility(View.VISIBLE);
            messageField.setVisibility(View.VISIBLE);
        } else {
            setSendButtonEnabled(false);

            messageSendLockDescription.setVisibility(View.VISIBLE);
            attachButton.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
            themeTextView.setVisibility(View.GONE);
            messageField.setVisibility(View.GONE);
        }
    }

    /**
     * Clickable, focusable and enabled are switched together, so a disabled button takes neither
     * taps nor focus.
     */
    private void setSendButtonEnabled(boolean enabled) {
        if (enabled) {
            sendButton.setClickable(true);
            sendButton.setFocusable(true);
            sendButton.setEnabled(true);
        } else {
            sendButton.setClickable(false);
            sendButton.setFocusable(false);
            sendButton.setEnabled(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, so the current topic and photo stay as they
        // were.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == MessageTopicsActivity.REQUEST_CODE_PICK_THEME) {
                String themeName = data.getStringExtra(INTENT_PARAM_THEME_NAME);
                // A missing id extra reads as 0 here, not -1, so the send check counts it as
                // picked.
                themeId = data.getLongExtra(INTENT_PARAM_THEME_ID, 0);
                themeTextView.setText(themeName);
                themeTextView.setTextColor(getResources().getColor(R.color.black));
            } else {
                // Every request code other than REQUEST_CODE_PICK_THEME is treated as an
                // image-picker result.
                SelectImageUtils.onActivityResult(this, new SelectImageUtils.SelectImageListener() {
                    @Override
                    public void onVideoSelected(File sourceFile) {
                        // Only PHOTO was requested from the gallery, so a video result is treated
                        // as impossible and throws.
                        throw new RuntimeException("Unexpected behavior");
                    }

                    @Override
                    public void onImageSelected(File sourceFile) {
                        photo = sourceFile;
                        refreshInterface();
                    }
                }, false, requestCode, resultCode, data);
            }
        }
    }

    private void refreshInterface() {
        if (photo == null) {
            attachButton.setVisibility(View.VISIBLE);
            photoContainer.setVisibility(View.GONE);
        } else {
            attachButton.setVisibility(View.GONE);
            photoContainer.setVisibility(View.VISIBLE);

            // If the thumbnail cannot be built, the attachment is dropped and the method calls
            // itself with photo null; that call takes the first branch, so the recursion stops
            // after one level.
            try {
                photoView.setImageBitmap(BitmapUtils.thumbFromFile(photo));
            } catch (Exception e) {
                Log.e("Cannot find screenshot", e);
                photo = null;
                refreshInterface();
            }
        }

        // The report hint follows the intent flag alone, so it never changes while the screen is
        // open.
        if (getIntent().getBooleanExtra(INTENT_PARAM_THEME_IS_REPORT, false)) {
            reportDescription.setVisibility(View.VISIBLE);
        } else {
            reportDescription.setVisibility(View.GONE);
        }

        // Runs last, so its visibility settings for the attach button and the other controls
        // override the ones made above.
        updateSendAvailability();
    }

    //=============================================================================================
    //  Список доступных тем
    //=============================================================================================
    private long themeId = -1;
    MessageTopicList messageTopicList;
    private DProgressDialog topicsListUpdateDialog;
    private TextView messageSendLockDescription;
    private Updatable.OnUpdateListener messagesTopicListUpdateListener = new Updatable.OnUpdateListener() {
        // Shows again the dialog that onCreate already opened.
        public void onUpdateStrated(Updatable updatable) {
            topicsListUpdateDialog.show();
        }

        public void onUpdateComplete(Updatable updatable) {
            topicsListUpdateDialog.dismiss();

            // If the id is not in the loaded list, the label keeps its placeholder while themeId
            // keeps the passed value.
            MessageTopic topic = messageTopicList.getMessageTopicById(themeId);
            if (topic != null) {
                themeTextView.setText(topic.getName());
                themeTextView.setTextColor(getResources().getColor(R.color.black));
            }
        }

        // On failure only the dialog is closed; themeId stays set, so sending is still allowed
        // with a topic that has no name shown.
        public void onUpdateFailed(Updatable updatable, Consts.Errors error) {
            topicsListUpdateDialog.dismiss();
        }
    };

    // Защита от многократного нажатия
    private boolean lockSendButton = false;
}
