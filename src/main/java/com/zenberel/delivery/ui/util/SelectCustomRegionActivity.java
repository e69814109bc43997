/*
 * Lets a user ask, by email, to join the waiting list for a city. The send button checks that a
 * city was entered, composes an email to the address from LocaleFactory with an optional reply-to
 * line, and opens a chooser for it. When the chooser returns under REQUEST_CODE, a non-cancelable
 * dialog confirms the request and offers a button that passes the current activity to
 * KillingActivity to close the app.
 */
package com.zenberel.delivery.ui.util;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zenberel.delivery.R;
import com.zenberel.delivery.localization.LocaleFactory;
import com.zenberel.delivery.ui.BaseActivity;
import com.zenberel.delivery.ui.alerts.MessageBox;
import com.zenberel.delivery.ui.alerts.Messenger;
import com.zenberel.utils.KillingActivity;

public class SelectCustomRegionActivity extends BaseActivity
{
    /**
     * Identifies the chooser's result in onActivityResult.
     */
    private static final int REQUEST_CODE = 4345;

    private EditText cityEditText;
    private EditText emailEditText;
    private Button sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.select_custom_region_activity);

        cityEditText = (EditText) findViewById(R.id.cityEditText);
        emailEditText = (EditText) findViewById(R.id.emailEditText);
        sendButton = (Button) findViewById(R.id.sendButton);

        sendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String email = emailEditText.getText().toString();
                String city = cityEditText.getText().toString();

                // Only the city is required; an empty city shows an error box and sends nothing.
                if(TextUtils.isEmpty(cityEditText.getText()))
                {
                    MessageBox.show(R.string.error, R.string.region_empty_error, null);
                }
                else
                {
                    StringBuilder textBuilder = new StringBuilder();
                    textBuilder.append(city);
                    // With an email entered, the body is the city, a newline, the reply_to text
                    // and the email; otherwise it is just the city.
                    if(!TextUtils.isEmpty(email))
                    {
                        textBuilder.append("\n");
                        textBuilder.append(getResources().getString(R.string.reply_to));
                        textBuilder.append(email);
                    }

                    // ACTION_SENDTO with a mailto URI limits the chooser to mail apps; the same
                    // address also goes in EXTRA_EMAIL for apps that read that extra.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                            Uri.fromParts("mailto", LocaleFactory.getInstance().getCityWaitingListEmail(), null));

                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{LocaleFactory.getInstance().getCityWaitingListEmail()});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.city_waiting_list));
                    emailIntent.putExtra(Intent.EXTRA_TEXT, textBuilder.toString());

                    startActivityForResult(Intent.createChooser(emailIntent, getResources().getString(R.string.send_email)), REQUEST_CODE);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // resultCode is not checked; returning from the chooser under REQUEST_CODE is enough to
        // show the success dialog.
        if(requestCode == REQUEST_CODE)
        {
            Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
            // Not cancelable, so the dialog closes only through its close app button.
            builder.setCancelable(false);
            builder.setMessage(R.string.region_request_success_message);
            builder.setTitle(R.string.region_request_success_title);
            builder.setPositiveButton(R.string.close_app, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    KillingActivity.startKillingActivity(getCurrentActivity());
                }
            });
            builder.create().show();
        }
    }
}
