/*
 * Phone number input built from an inflated layout holding an EditText, an area-code label and a
 * contacts button. A TextWatcher rewrites every edit into the current mask format: it keeps only
 * digits, caps their count at the mask's limit and reinserts the mask symbols. The contacts button
 * starts a phone picker from ProfileActivity under requestCode. The picked number arrives through
 * onDataReceived once the view is registered with a context implementing OnIntentReceiver, and
 * setting it as text runs it through the same formatter. setPhoneCode shows a prefix label and
 * shifts the text right past it.
 */
package com.zenberel.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenberel.delivery.R;
import com.zenberel.delivery.localization.BaseMaskFormat;
import com.zenberel.delivery.localization.LocaleFactory;
import com.zenberel.delivery.ui.profile.ProfileActivity;

public class MaskedEditView extends RelativeLayout implements ReceivedListener {
	private EditText editText;
    private TextView areaCodeTextView;
    private ImageView contactsButton;
    private String hint;
    private BaseMaskFormat maskFormat;
    /**
     * Area-code text shown in areaCodeTextView; it is null until setPhoneCode is called.
     */
    private String code;
    /**
     * Contact picker request code. It defaults to 0 and must equal the code passed back to
     * onDataReceived.
     */
    private int requestCode;
    /**
     * Only setContactPickerEnabled applies this to the button, so until it is called the button
     * keeps the visibility set by the layout.
     */
    private boolean contactPickerEnabled = false;

    public MaskedEditView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }
    
    public MaskedEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    @TargetApi(23)
    public MaskedEditView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
	}

    public void setHint(String hint) {
        editText.setHint(hint);
    }

    public void setInputType(int inputType){
        editText.setInputType(inputType);
    }

    protected void init(Context context, AttributeSet attrs){
    	LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.phone_number_edit_view, this, true);

        // In the layout editor only the inflation runs, so the child fields stay null in preview.
        if (!this.getRootView().isInEditMode()) {
            // This registration routes activity results to onDataReceived; without it, picked
            // contacts never reach this view.
            if (context instanceof OnIntentReceiver) {
                OnIntentReceiver onIntentReceiver = (OnIntentReceiver)context;
                onIntentReceiver.addOnDataReceivedListener(this);
            } else {
                Log.d("Context does not implement OnIntentReceiver");
            }

            TypedArray ta = context.obtainStyledAttributes(attrs,
                    com.zenberel.delivery.R.styleable.PhoneNumberEditView, 0, 0);
            try {
                // index of the hint attribute in PhoneNumberEditView
                hint = ta.getString(1);
            } finally {
                // Recycled in finally so the typed array is released even if reading the attribute
                // throws.
                ta.recycle();
            }

            editText = (EditText)findViewById(R.id.editText);
            areaCodeTextView = (TextView) findViewById(R.id.areaCodeTextView);
            this.contactsButton = (ImageView) findViewById(R.id.chooseFromContactsImageView);

            if(hint != null) {
                editText.setHint(hint);
            }

            this.maskFormat = getDefaultMaskFormat();

            editText.addTextChangedListener(new TextWatcher() {
                // Set just before the watcher's own setText, which re-enters afterTextChanged
                // synchronously. The re-entry sees the flag, clears it and returns, which prevents
                // endless reformatting.
                boolean programmaticChange = false;
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                        int after) {}

                @Override
                public void afterTextChanged(Editable s) {
                    if (programmaticChange) {
                        programmaticChange = false;
                        return;
                    }
                    // Digits are collected in order and every other character is dropped.
                    // Collection stops at the mask's digit count, so extra digits typed at the end
                    // are discarded.
                    char[] digits = new char[maskFormat.getDigitsNumber()];
                    {
                        int digitsCount = 0;
                        String input = s.toString();
                        for (int i = 0; i < input.length() &&
                                digitsCount < maskFormat.getDigitsNumber(); i++) {
                            char c = input.charAt(i);
                            if('0' <= c && c <= '9') {
                                digits[digitsCount++] = c;
                            }
                        }
                        // Example with a mask giving "(" for position 0 and ") " for position 3:
                        // the input "12a345" yields the digits 12345 and the text "(123) 45".
                        StringBuilder stringBuilder =
                                MaskedEditView.this.getStringBuilder(digits, digitsCount, maskFormat);

                        programmaticChange = true;
                        String phone = stringBuilder.toString();
                        editText.setText(phone);
                        // The caret is always moved to the end, even after an edit in the middle
                        // of the number.
                        editText.setSelection(phone.length());
                    }
                }
            });

            this.contactsButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker is launched only when the context is ProfileActivity; in any
                    // other context the click does nothing.
                    if (getContext() instanceof ProfileActivity) {
                        ProfileActivity profileActivity = (ProfileActivity) getContext();
                        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI);
                        contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                        // The result must reach onDataReceived with this same requestCode for the
                        // number to be filled in.
                        profileActivity.startActivityForResult(contactPickerIntent, requestCode);
                    }
                }
            });
        }
    }

    private BaseMaskFormat getDefaultMaskFormat() {
        return LocaleFactory.getInstance().getPhoneFormat();
    }

    /**
     * For each digit index, the mask's symbol for that index (if any) goes before the digit. A
     * separator therefore appears only once the digit after it is typed, and a trailing separator
     * is never shown.
     */
    private StringBuilder getStringBuilder(char[] digits, int digitsCount,
                                                 BaseMaskFormat maskFormat){
        StringBuilder stringBuilder = new StringBuilder(maskFormat.getSymbolsNumber());
        for (int i = 0; i < digitsCount; i++) {
            if (maskFormat.symbolForPosition(i) != null)
                stringBuilder.append(maskFormat.symbolForPosition(i));
            stringBuilder.append(digits[i]);
        }
        return stringBuilder;
    }

	public Editable getText() {
		return editText.getText();
	}
	
	public CharSequence getHint() {
		return editText.getHint();
	}
	
	public void setHint(CharSequence text) {
		editText.setHint(text);
	}
	
	public void setPhoneCode(String phoneCode) {
        this.code = phoneCode;
        updatePhoneCode();
	}

    /**
     * Sets the left padding to DIPConvertor.dptopx(8) plus the measured pixel width of the code,
     * so typed digits start just after the label. A null code leaves both the label and the
     * padding unchanged.
     */
    private void updatePhoneCode() {
        if(this.code != null) {
            areaCodeTextView.setText(code);
            Rect bounds = new Rect();
            Paint textPaint = areaCodeTextView.getPaint();

            textPaint.getTextBounds(code,0,code.length(),bounds);
            int width = bounds.width();
            editText.setPadding(DIPConvertor.dptopx(8) + width, editText.getPaddingTop(),
                    editText.getPaddingRight(), editText.getPaddingBottom());
        }
    }

	public void setOnEditorActionListener(TextView.OnEditorActionListener onEditorActionListener) {
		editText.setOnEditorActionListener(onEditorActionListener);
	}

	public void setText(CharSequence string) {
		editText.setText(string);
	}

	public void addTextChangedListener(TextWatcher textWatcher) {
		editText.addTextChangedListener(textWatcher);
	}

	public EditText getEditText() {
		return editText;
	}

    public ImageView getContactsButton() {
        return this.contactsButton;
    }
    
    public void setContactPickerEnabled(boolean enabled) {
    	this.contactPickerEnabled = enabled;
    	update();
    }
    
    private void update() {
    	contactsButton.setVisibility(contactPickerEnabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDataReceived(Intent data, int requestCode) {
        // Results for other request codes are ignored, so several instances can share one receiver
        // if each has its own request code.
        if(requestCode == this.requestCode) {
            Uri uri = data.getData();
            Cursor cursor = getContext().getContentResolver().query(uri, null, null, null, null);
            cursor.moveToFirst();

            int phoneIndex = -1;
            int indexNumber = -1;
            String number = null;
            try {
                // Reads the column named "number" first and falls back to Phone.DATA if that
                // yielded nothing; each attempt logs and swallows its exception.
                indexNumber = cursor.getColumnIndexOrThrow("number");
                number = cursor.getString(indexNumber);
            } catch (Exception e) {
                Log.e(e.getMessage());
            }

            if (number == null) {
                try {
                    phoneIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DATA);
                    number = cursor.getString(phoneIndex);
                } catch (Exception e) {
                    Log.e(e.getMessage());
                }
            }

            cursor.close();
            // Normalised by the locale's phone utilities before display. Setting the text triggers
            // the mask watcher, which reformats it.
            number = LocaleFactory.getInstance().getPhoneUtils().toNoPrefixForm(number);
            editText.setText(number);
        }
    }

    public void setRequestCode(int requestCode) {
    	this.requestCode = requestCode;
    }

    /**
     * Only the reference is swapped, so the current text keeps its old format until the next edit.
     */
    public void setMask(BaseMaskFormat maskFormat){
        this.maskFormat = maskFormat;
    }
}
