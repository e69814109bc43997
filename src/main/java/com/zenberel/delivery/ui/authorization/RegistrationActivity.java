/*
 * Drives a sign-up screen that collects surname, name, phone, passport number, email, an optional
 * emergency contact, a face photo and two passport photos, checks them in a fixed order and
 * submits them through AuthorizationManager, opening ProfileActivity on success. A tap on a photo
 * button records the target slot in photoBeingSelected and then opens a camera-or-gallery dialog.
 * The picked file comes back through onActivityResult to the SelectImageListener, which decodes it
 * into the matching bitmap field and image button. sendCode is a separate path that asks the
 * server for a verification code and keeps any returned session string in the shared session
 * field. Most user steps also send a registration event to Analytics, keyed by the digits of the
 * phone field.
 */
package com.zenberel.delivery.ui.authorization;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zenberel.delivery.Analytics;
import com.zenberel.delivery.R;
import com.zenberel.delivery.localization.LocaleFactory;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.TaskListener;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.model.registration.RegistrationBuilder;
import com.zenberel.delivery.model.registration.RegistrationParam;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.Response;
import com.zenberel.delivery.model.server.Server;
import com.zenberel.delivery.ui.ActivityBar;
import com.zenberel.delivery.ui.alerts.DProgressDialog;
import com.zenberel.delivery.ui.alerts.Icon;
import com.zenberel.delivery.ui.alerts.MessageBox;
import com.zenberel.delivery.ui.profile.ProfileActivity;
import com.zenberel.utils.ButtonPlus;
import com.zenberel.utils.CameraUtils;
import com.zenberel.utils.Email;
import com.zenberel.utils.Log;
import com.zenberel.utils.ParseUtils;
import com.zenberel.utils.PhoneNumberEditView;
import com.zenberel.utils.SelectImageUtils;
import com.zenberel.utils.SelectImageUtils.SelectImageListener;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Extends BaseRegistrationActivity, which supplies restoreState, onImagePicked and
 * onRegistrationSuccess and calls back into getStateViewsIds and onRestoreImage.
 */
public class RegistrationActivity extends BaseRegistrationActivity {
    private static Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    private EditText surnameEditText;
    private EditText nameEditText;
    private TextView photoTitleView;
    private TextView passportFirstPhotoTitle;
    private TextView passportSecondPhotoTitle;
    private PhoneNumberEditView phoneEditText;
    private PhoneNumberEditView emergencyPhoneEditText;
    private EditText emergencyPersonName;
    private EditText emailEditText;
    private EditText passportNumberEditText;
    
    private TextView eulaView;
    private ButtonPlus registerButton; 
    private CheckBox termsCheckbox;
    
    private ActivityBar activityBar;
    /**
     * Filled by sendCode from the server reply. The register failure handler sets it back to null
     * for most error codes.
     */
    private String session;

    private ImageButton facePhotoView;
    private ImageButton passportFirstPhotoView;
    private ImageButton passportSecondPhotoView;

    /**
     * Each of the three bitmaps stays null until a picture is decoded or restored. Submission is
     * refused while any of them is null.
     */
    private Bitmap facePhoto;
    private Bitmap passportFirstPhoto;
    private Bitmap passportSecondPhoto;
    
    /**
     * Which slot the next picked image belongs to. It is set on a button tap and read later when
     * the picker result arrives, so it is saved in the instance state to survive recreation in
     * between.
     */
    private User.Photo photoBeingSelected;

    /**
     * Mandatory inputs checked in this order on submit, so the first empty one in this list is the
     * one reported. setRequiredMark is also applied to each of them.
     */
    private List<View> compulsaryFields = new ArrayList<View>();

    /**
     * Builds the view references and attaches every listener. restoreState runs right after the
     * layout is inflated and before any view is looked up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.registration_activity);

        restoreState();

        activityBar = (ActivityBar) findViewById(R.id.activityBar);
        activityBar.setTitle(R.string.profile_passport_registration_hint);

        surnameEditText = (EditText) findViewById(R.id.surnameEditText);
        // Each mandatory field's tag is appended to the REGISTER_ERROR analytics text when that
        // field is found empty.
        surnameEditText.setTag("фамилия");
        nameEditText = (EditText) findViewById(R.id.nameEditText);
        nameEditText.setTag("имя");
        photoTitleView = (TextView) findViewById(R.id.photoTitle);
        facePhotoView = (ImageButton) findViewById(R.id.faceButton);
        passportNumberEditText = (EditText) findViewById(R.id.passportNumberField);
        passportNumberEditText.setTag("номер паспорта");
        passportFirstPhotoTitle = (TextView)findViewById(R.id.passportFirstPhotoButton);
        passportSecondPhotoTitle = (TextView)findViewById(R.id.passportSecondPhotoButton);
        passportFirstPhotoView = (ImageButton)findViewById(R.id.passportFirstButton);
        passportSecondPhotoView =(ImageButton)findViewById(R.id.passportSecondButton);

        phoneEditText = (PhoneNumberEditView) findViewById(R.id.phoneEditText);
        phoneEditText.setTag("телефон");
        // Both phone inputs get the locale's phone prefix, so validation and getPhoneNumber see
        // numbers in the same local form.
        phoneEditText.setPhoneCode(LocaleFactory.getInstance().getPhonePrefix());

        emergencyPhoneEditText = (PhoneNumberEditView) findViewById(R.id.emergencyPhoneEditText);
        emergencyPhoneEditText.setPhoneCode(LocaleFactory.getInstance().getPhonePrefix());

        emergencyPersonName = (EditText) findViewById(R.id.emergencyNameEditText);
        
        emailEditText = (EditText) findViewById(R.id.emailField);
        termsCheckbox = (CheckBox) findViewById(R.id.termsCheckbox);
        eulaView = (TextView) findViewById(R.id.eulaView);
        registerButton = (ButtonPlus) findViewById(R.id.registerButton);
        
        facePhotoView.setOnClickListener(selectImageListener);
        passportFirstPhotoView.setOnClickListener(selectImageListener);
        passportSecondPhotoView.setOnClickListener(selectImageListener);
        registerButton.setOnClickListener(registerClickListener);

        // The span bounds come from the builder length before and after part 2 is appended. For
        // example, a 20-character part 1 and a 15-character part 2 colour and underline characters
        // 20 to 34 only.
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(getString(R.string.auth_eula_part1));
        int first = ssb.length();
        ssb.append(getString(R.string.auth_eula_part2));
        int second = ssb.length();
        ssb.setSpan(new ForegroundColorSpan(Color.BLUE), first, second, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new UnderlineSpan(), first, second, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        eulaView.setText(ssb);
        // The whole text view is clickable, not just the styled part. It logs the tap and opens
        // EULAActivity.
        eulaView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.trackRegistrationAction(RegistrationActivity.this, getPhoneNumber(phoneEditText), Analytics.RegistrationAction.SITE_RULES_TAP, null);
                Intent i = new Intent(RegistrationActivity.this, EULAActivity.class);
                startActivity(i);
            }
        });

        // The three photo titles are plain TextViews and get the red star directly. They are kept
        // out of compulsaryFields because photos are checked through the bitmap fields instead.
        setRequiredMark(photoTitleView);
        compulsaryFields.add(surnameEditText);
        compulsaryFields.add(nameEditText);
        compulsaryFields.add(phoneEditText);
        compulsaryFields.add(passportNumberEditText);
        compulsaryFields.add(emailEditText);
        setRequiredMark(passportFirstPhotoTitle);
        setRequiredMark(passportSecondPhotoTitle);

        for(View i: compulsaryFields) {
            setRequiredMark(i);
        }

        // Logs PHONE_NUMBER_CHANGED when the field loses focus with a valid number that differs
        // from the one seen at the last blur. previousPhoneNumber starts as null, so the first
        // valid number always counts as a change.
        phoneEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            private String previousPhoneNumber;
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String newPhoneNumber = getPhoneNumber(phoneEditText);
                    if (!newPhoneNumber.equals(previousPhoneNumber)) {
                        if (LocaleFactory.getInstance().getPhoneUtils().isValidNumber(newPhoneNumber)) {
                            Analytics.trackRegistrationAction(RegistrationActivity.this, newPhoneNumber,
                                    Analytics.RegistrationAction.PHONE_NUMBER_CHANGED, null);
                        }
                    }
                    // Updated even when the number is invalid. For example, valid A, then invalid
                    // B, then valid A again logs twice.
                    previousPhoneNumber = newPhoneNumber;
                }
            }
        });

        // Logs PASSPORT_NUMBER_CHANGED on blur when the text differs from the last blurred value
        // and is not empty. Clearing the field is stored silently.
        OnFocusChangeListener passportNumberChangeListener = new OnFocusChangeListener() {
            private String previousSeries;
            private String previousNumber;

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String newNumber = passportNumberEditText.getText().toString();
                    if (!newNumber.equals(previousNumber)) {
                        if (newNumber.length() > 0) {
                            Analytics.trackRegistrationAction(RegistrationActivity.this, getPhoneNumber(phoneEditText),
                                    Analytics.RegistrationAction.PASSPORT_NUMBER_CHANGED, null);
                        }
                    }
                    previousNumber = newNumber;
                }
            }
                    
        };
        passportNumberEditText.setOnFocusChangeListener(passportNumberChangeListener);

        // The once flag means only the first check is logged. Unchecking and checking again sends
        // nothing, until onCreate builds a new listener.
        termsCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            private boolean once;

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && !once) {
                    once = true;
                    Analytics.trackRegistrationAction(RegistrationActivity.this, getPhoneNumber(phoneEditText),
                            Analytics.RegistrationAction.SITE_RULES_AGREED, null);
                }
            }
        });
    }

    /**
     * Bitmaps go into the bundle as Parcelables, and the pending slot goes in as a Serializable
     * enum. Text inputs are not saved here.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("facePhoto", facePhoto);
        outState.putParcelable("passportFirstPhoto", passportFirstPhoto);
        outState.putParcelable("passportSecondPhoto", passportSecondPhoto);
        outState.putSerializable("photoBeingSelected", photoBeingSelected);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // A null bitmap leaves the button's layout image in place rather than clearing it.
        facePhoto = (Bitmap) savedInstanceState.get("facePhoto");
        if (facePhoto != null)
            facePhotoView.setImageBitmap(facePhoto);
        passportFirstPhoto = (Bitmap) savedInstanceState.get("passportFirstPhoto");
        if (passportFirstPhoto != null)
            passportFirstPhotoView.setImageBitmap(passportFirstPhoto);
        passportSecondPhoto = (Bitmap) savedInstanceState.get("passportSecondPhoto");
        if (passportSecondPhoto != null)
            passportSecondPhotoView.setImageBitmap(passportSecondPhoto);
        photoBeingSelected = (User.Photo) savedInstanceState.getSerializable("photoBeingSelected");
    }
    
    /**
     * Adds a red " *" to a view's hint, or for other TextViews to its text. For example, hint
     * "Email" becomes "Email *" with only the last character, the star, coloured red. Any other
     * view type throws ClassCastException.
     */
    private void setRequiredMark(View v) {
        if (v instanceof EditText) {
            EditText et = (EditText)v;
            // The EditText branch must come before the TextView branch, because EditText is a
            // subclass of TextView and would otherwise have its text changed instead of its hint.
            SpannableString star = new SpannableString(et.getHint() + " *");
            star.setSpan(new ForegroundColorSpan(Color.RED), star.length() - 1, star.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            et.setHint(star);
        } else if (v instanceof TextView) {
            TextView tv = (TextView)v;
            SpannableString star = new SpannableString(tv.getText() + " *");
            star.setSpan(new ForegroundColorSpan(Color.RED), star.length() - 1, star.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.setText(star);
        } else if (v instanceof PhoneNumberEditView) {
            PhoneNumberEditView pne = (PhoneNumberEditView)v;
            SpannableString star = new SpannableString(pne.getHint() + " *");
            star.setSpan(new ForegroundColorSpan(Color.RED), star.length() - 1, star.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            pne.setHint(star);
        } else {
            throw new ClassCastException(v.getClass().getCanonicalName() + " cannot be cast to EditText or TextView");
        }
    }

    /**
     * Keeps digits only. For example, "+7 (912) 345-67-89" becomes "79123456789". This form is
     * what validation, server conversion and analytics all take.
     */
    private String getPhoneNumber(PhoneNumberEditView phoneEditText) {
        return phoneEditText.getText().toString().replaceAll("[^\\d]", "");
    }

    /**
     * Checks the phone locally first and shows error_phone without any network call if it fails.
     * Otherwise it shows a progress dialog while an AsyncTask sends SEND_VERIFICATION with the
     * digits.
     */
    public void sendCode(View v) {
        final String phoneNumber = phoneEditText.getText().toString().replaceAll("[^\\d]", "");
        if (!LocaleFactory.getInstance().getPhoneUtils().isValidNumber(phoneNumber)) {
            MessageBox.show(R.string.error_phone, Icon.WARNING);
        } else {
            final DProgressDialog progressDialog = DProgressDialog.show(this, R.string.loading, R.string.please_wait);
            new AsyncTask<Void, Void, Consts.Errors>() {
                private boolean requestFailed;

                @Override
                protected Consts.Errors doInBackground(Void... voids) {
                    Consts.Errors error = null;
                    try {
                        // Cleared before the request, so a failed or session-less reply leaves no
                        // earlier session behind.
                        session = null;
                        Response response = Server.sendRequest(Consts.Methods.SEND_VERIFICATION, false, new String[]{"phone", phoneNumber});
                        // Success needs both a successful response and no error code. A successful
                        // reply without a "session" key leaves session null and shows no message.
                        if (response.isSuccessful() && response.getError() == null) {
                            if (response.getJsonObject().has("session")) {
                                session = ParseUtils.objToStr(response.getJsonObject().get("session"));
                            }
                        } else {
                            error = response.getError();
                        }
                    } catch (Exception e) {
                        Log.e("Failed to send verification code", e);
                        requestFailed = true;
                    }
                    return error;
                }

                @Override
                protected void onPostExecute(Consts.Errors error) {
                    progressDialog.dismiss();
                    if (error == Consts.Errors.PHONE_DUPLICATE) {
                        MessageBox.show(R.string.registration_failed_phone_already_registered, Icon.WARNING);
                    } else if (error == Consts.Errors.INVALID_PHONE) {
                        MessageBox.show(R.string.registration_failed_invalid_phone, Icon.WARNING);
                    } else if (error == Consts.Errors.INVALID_CODE) {
                        MessageBox.show(R.string.registration_failed_invalid_code, Icon.WARNING);
                    } else if (error == Consts.Errors.PASSPORT_ALREADY_EXISTS) {
                        MessageBox.show(R.string.registration_failed_passport_already_exists, Icon.WARNING);
                    } else if (error == Consts.Errors.PASSPORT_INVALID) {
                        MessageBox.show(R.string.registration_failed_passport_invalid, Icon.WARNING);
                    } else if (error != null || requestFailed) {
                        MessageBox.show(R.string.error_unknown, Icon.WARNING);
                    }
                }
            }.execute();
        }
    }

    /**
     * Validation stops at the first failed check, in this order: mandatory text, phone, emergency
     * phone, face photo, passport photos, email, terms. Only when all pass does it build the
     * request.
     */
    private View.OnClickListener registerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Logged before validation, so every press is counted, including those that fail.
            Analytics.trackRegistrationAction(RegistrationActivity.this, getPhoneNumber(phoneEditText), Analytics.RegistrationAction.REGISTER_PRESSED, null);

            for(View i : compulsaryFields) {
                // Stays null for views that are neither EditText nor PhoneNumberEditView.
                // TextUtils.isEmpty(null) is true, so such a view would always count as empty.
                String value = null;

                if(i instanceof EditText) {
                   value = ((EditText)i).getText().toString();
                }else if(i instanceof PhoneNumberEditView) {
                    value = ((PhoneNumberEditView)i).getText().toString();
                }

                if(TextUtils.isEmpty(value)){
                    MessageBox.show(R.string.fields_marked_with_asterisk_area_mandatory, Icon.WARNING);
                    Analytics.trackRegistrationAction(RegistrationActivity.this, getPhoneNumber(phoneEditText), Analytics.RegistrationAction.REGISTER_ERROR, "не заполнено поле: " + i.getTag());
                    return;
                }
            }

            final String phoneNumber = getPhoneNumber(phoneEditText);
            final String emergencyPhone = getPhoneNumber(emergencyPhoneEditText);

            if (!LocaleFactory.getInstance().getPhoneUtils().isValidNumber(phoneNumber)) {
                MessageBox.show(R.string.error_phone, Icon.WARNING);
                Analytics.trackRegistrationAction(RegistrationActivity.this, getPhoneNumber(phoneEditText), Analytics.RegistrationAction.REGISTER_ERROR, "некорректный номер телефона");

            } else  if (!TextUtils.isEmpty(emergencyPhone) && !LocaleFactory.getInstance().getPhoneUtils().isValidNumber(emergencyPhone)) {
                MessageBox.show(R.string.error_phone, Icon.WARNING);
                Analytics.trackRegistrationAction(RegistrationActivity.this, getPhoneNumber(phoneEditText), Analytics.RegistrationAction.REGISTER_ERROR, "некорректный номер телефона");

            } else if (facePhoto == null) {
                MessageBox.show(R.string.face_photo_compulsary, Icon.WARNING);
                Analytics.trackRegistrationAction(RegistrationActivity.this, getPhoneNumber(phoneEditText), Analytics.RegistrationAction.REGISTER_ERROR, "не заполнено поле: портрет");

            } else if (passportFirstPhoto == null || passportSecondPhoto == null) {
                MessageBox.show(R.string.passport_photo_compulsary, Icon.WARNING);
                Analytics.trackRegistrationAction(RegistrationActivity.this, getPhoneNumber(phoneEditText), Analytics.RegistrationAction.REGISTER_ERROR, "не заполнено поле: фото паспорта");

            } else if (!Email.isEmailValid(emailEditText.getText().toString())) {
                MessageBox.show(R.string.auth_incorrect_email, Icon.WARNING);

            } else if (!termsCheckbox.isChecked()) {
                MessageBox.show(R.string.auth_terms_must_accept, Icon.WARNING);
                Analytics.trackRegistrationAction(RegistrationActivity.this, getPhoneNumber(phoneEditText), Analytics.RegistrationAction.REGISTER_ERROR, "не получено согласие с правилами сервиса");

            } else {
                RegistrationBuilder builder = new RegistrationBuilder();
                // Both phones are converted to the server form by the locale's phone utilities.
                // The other text is sent as typed.
                builder.setParam(RegistrationParam.PHONE, LocaleFactory.getInstance().getPhoneUtils().toServerForm(phoneNumber))
                        .setParam(RegistrationParam.SURNAME, surnameEditText.getText().toString())
                        .setParam(RegistrationParam.NAME, nameEditText.getText().toString())
                        .setParam(RegistrationParam.FACE_PHOTO, facePhoto)
                        .setParam(RegistrationParam.PASSPORT_SERIES_NUMBER, passportNumberEditText.getText().toString())
                        .setParam(RegistrationParam.PASSPORT_PHOTO1, passportFirstPhoto)
                        .setParam(RegistrationParam.PASSPORT_PHOTO2, passportSecondPhoto)
                        .setParam(RegistrationParam.EMAIL, emailEditText.getText().toString());

                // Optional parameters are added only when they are non-empty, so blank emergency
                // fields are left out of the request.
                if (!TextUtils.isEmpty(emergencyPersonName.getText().toString())) {
                    builder.setParam(RegistrationParam.EMERGENCY_CONTACT_PERSON, emergencyPersonName.getText().toString());
                }
                if (!TextUtils.isEmpty(emergencyPhone)) {
                    builder.setParam(RegistrationParam.EMERGENCY_CONTACT_PHONE, LocaleFactory.getInstance().getPhoneUtils().toServerForm(emergencyPhone));
                }

                final DProgressDialog dialog = DProgressDialog.show(RegistrationActivity.this, R.string.loading, R.string.please_wait);

                // The listener dismisses the progress dialog on both outcomes.
                AuthorizationManager.getInstance().register(builder, new TaskListener() {
                    @Override
                    public void onTaskFailed(Consts.Errors error) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        if (error != null) {
                            switch (error) {
                                case INVALID_PHONE:
                                    session = null;
                                    MessageBox.show(R.string.registration_failed_invalid_phone, Icon.WARNING);
                                    break;

                                case INVALID_CODE:
                                    MessageBox.show(R.string.registration_failed_invalid_code, Icon.WARNING);
                                    break;
                                case PASSPORT_ALREADY_EXISTS:
                                    session = null;
                                    MessageBox.show(R.string.registration_failed_passport_already_exists, Icon.WARNING);
                                    break;
                                case PASSPORT_INVALID:
                                    session = null;
                                    MessageBox.show(R.string.registration_failed_passport_invalid, Icon.WARNING);
                                    break;
                                case EMAIL_DUPLICATE:
                                    session = null;
                                    MessageBox.show(R.string.registration_failed_email_already_exists, Icon.WARNING);
                                    break;
                                case PHONE_DUPLICATE:
                                    session = null;
                                    MessageBox.show(R.string.registration_failed_phone_already_exists, Icon.WARNING);
                                    break;
                                default:
                                    MessageBox.show(R.string.error, R.string.error_unknown, Icon.WARNING);
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onTaskComplete() {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        onRegistrationSuccess();
                        Analytics.trackRegistration(RegistrationActivity.this, AuthorizationManager.getInstance().getCurrentUser(), getPhoneNumber(phoneEditText));

                        final Intent intent = new Intent(RegistrationActivity.this, ProfileActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
            }
        }
    };

    /**
     * Shared by the three photo buttons, matched by identity. The slot is recorded before the
     * dialog opens because the image only arrives later through onActivityResult. A second
     * passport photo tap sends no analytics event.
     */
    private OnClickListener selectImageListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == facePhotoView) {
                photoBeingSelected = User.Photo.FACE;
                Analytics.trackRegistrationAction(RegistrationActivity.this, getPhoneNumber(phoneEditText), Analytics.RegistrationAction.PORTRAIT_PHOTO_TAP, null);

            } else if (v == passportFirstPhotoView) {
                photoBeingSelected = User.Photo.PASSPORT1;
                Analytics.trackRegistrationAction(RegistrationActivity.this, getPhoneNumber(phoneEditText), Analytics.RegistrationAction.PASSPORT_PHOTO_TAP, null);

            } else if (v == passportSecondPhotoView) {
                photoBeingSelected = User.Photo.PASSPORT2;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
            // Passing -1 preselects no item. Index 0 starts the camera and index 1 opens the
            // gallery for photos only. Either choice closes the dialog.
            builder.setTitle(R.string.photo_source_title)
                    .setSingleChoiceItems(new String[]{
                            getString(R.string.photo_source_camera),
                            getString(R.string.photo_source_gallery)}, -1,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0:
                                            SelectImageUtils.takePhoto(RegistrationActivity.this);
                                            break;
                                        case 1:
                                            SelectImageUtils.pickMediaFromGallery(RegistrationActivity.this, EnumSet.of(SelectImageUtils.MediaType.PHOTO));
                                            break;
                                    }
                                    dialog.dismiss();
                                }
                            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    };

    /**
     * Lists the ids of the seven text inputs, including the optional emergency ones, for the
     * inherited state handling. The photo buttons are absent, since their bitmaps go through the
     * bundle and onRestoreImage.
     */
    @Override
    protected ArrayList<Integer> getStateViewsIds() {
        ArrayList<Integer> res = new ArrayList<Integer>();
        res.add(R.id.nameEditText);
        res.add(R.id.surnameEditText);
        res.add(R.id.passportNumberField);
        res.add(R.id.phoneEditText);
        res.add(R.id.emailField);
        res.add(R.id.emergencyNameEditText);
        res.add(R.id.emergencyPhoneEditText);
        return res;
    }

    /**
     * Maps a button id back to its bitmap field, using the same ids this class passes to
     * onImagePicked. Unknown ids are ignored. Only the field is set, not the button image.
     */
    @Override
    protected void onRestoreImage(int clickedButtonId, Bitmap image) {
        switch(clickedButtonId){
            case R.id.faceButton:
                facePhoto = image;
                break;
            case R.id.passportFirstButton:
                passportFirstPhoto = image;
                break;
            case R.id.passportSecondButton:
                passportSecondPhoto = image;
                break;
        }
    }

    /**
     * Gets the file from SelectImageUtils. Video results are ignored.
     */
    private SelectImageListener listener = new SelectImageListener() {

        @Override
        public void onVideoSelected(File selectedVideo) {
        }

        @Override
        public void onImageSelected(File selectedImage) {
            Bitmap image;
            try {
                // Decode failures are logged for the face and first passport slots only. The user
                // sees a generic error, and the earlier bitmap is kept.
                image = CameraUtils.decodePhotoFile(selectedImage);
            } catch (Exception e) {
                if (photoBeingSelected == User.Photo.FACE) {
                    Analytics.trackRegistrationAction(RegistrationActivity.this, getPhoneNumber(phoneEditText), Analytics.RegistrationAction.PORTRAIT_PHOTO_ERROR, "ошибка камеры");

                } else if (photoBeingSelected == User.Photo.PASSPORT1) {
                    Analytics.trackRegistrationAction(RegistrationActivity.this, getPhoneNumber(phoneEditText), Analytics.RegistrationAction.PASSPORT_PHOTO_ERROR, "ошибка камеры");
                }
                MessageBox.show(R.string.error, R.string.error_unknown, Icon.WARNING);
                return;
            }

            // The image goes to the slot recorded at tap time. If photoBeingSelected is null, the
            // decoded bitmap is dropped.
            if (photoBeingSelected == User.Photo.FACE) {
                facePhoto = image;
                facePhotoView.setImageBitmap(facePhoto);

                // The base class is told the button id and bitmap, matching the ids handled by
                // onRestoreImage.
                onImagePicked(R.id.faceButton, facePhoto);
                Analytics.trackRegistrationAction(RegistrationActivity.this, getPhoneNumber(phoneEditText), Analytics.RegistrationAction.PORTRAIT_PHOTO_UPLOAD, null);

            } else if (photoBeingSelected == User.Photo.PASSPORT1) {
                passportFirstPhoto = image;
                passportFirstPhotoView.setImageBitmap(passportFirstPhoto);

                onImagePicked(R.id.passportFirstButton, passportFirstPhoto);
                Analytics.trackRegistrationAction(RegistrationActivity.this, getPhoneNumber(phoneEditText), Analytics.RegistrationAction.PASSPORT_PHOTO_UPLOAD, null);

            } else if (photoBeingSelected == User.Photo.PASSPORT2) {
                passportSecondPhoto = image;
                passportSecondPhotoView.setImageBitmap(passportSecondPhoto);

                onImagePicked(R.id.passportSecondButton, passportSecondPhoto);
            }
        }
    };

    /**
     * Only RESULT_OK results are handed on, so cancelling the camera or gallery leaves every photo
     * unchanged. SelectImageUtils turns the result into a listener callback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            SelectImageUtils.onActivityResult(this, listener, false, requestCode,
                    resultCode, data);
        }
    };
}
