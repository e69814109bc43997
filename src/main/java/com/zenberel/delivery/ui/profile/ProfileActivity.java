/*
 * Runs the courier profile screen as a swipeable set of five pages (selfie, profile, scheduled
 * work, stats, invite) held in a PagerAdapterWithHiding. It also routes the toolbar refresh, edit
 * mode, photo capture and SMS requests to the right page or the server. onCreate builds the pages
 * and picks the start page from an intent extra. onResume subscribes to the current user's updates
 * and onPause unsubscribes, so update callbacks that refresh the schedule page and toggle its
 * visibility arrive only while the screen is in the foreground. Photo picking saves the requested
 * photo kind in a static field, which the SelectImageUtils result listener reads later to send the
 * decoded bitmap to the right page.
 */
package com.zenberel.delivery.ui.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenberel.delivery.Analytics;
import com.zenberel.delivery.R;
import com.zenberel.delivery.localization.BaseLocale;
import com.zenberel.delivery.localization.Locale;
import com.zenberel.delivery.localization.LocaleFactory;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.Updatable;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.Response;
import com.zenberel.delivery.model.server.Server;
import com.zenberel.delivery.ui.ActivityBar;
import com.zenberel.delivery.ui.BaseActivity;
import com.zenberel.delivery.ui.alerts.DProgressDialog;
import com.zenberel.delivery.ui.alerts.Icon;
import com.zenberel.delivery.ui.alerts.MessageBox;
import com.zenberel.delivery.ui.alerts.Messenger;
import com.zenberel.delivery.ui.help.TopicsActivity;
import com.zenberel.delivery.ui.profile.transport.SelectTransportActivity;
import com.zenberel.delivery.ui.tests.TestActivity;
import com.zenberel.utils.CameraUtils;
import com.zenberel.utils.Log;
import com.zenberel.utils.MyViewPager;
import com.zenberel.utils.OnIntentReceiver;
import com.zenberel.utils.PagerAdapterWithHiding;
import com.zenberel.utils.ReceivedListener;
import com.zenberel.utils.SelectImageUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class ProfileActivity extends BaseActivity implements Updatable.OnUpdateListener, OnIntentReceiver {

    /**
     * Key in the TEST_PREFERENCES file that shouldNavigateToTest reads outside the MX locale. This
     * class only ever writes it as false, in setNavigatedToTest.
     */
    public static final String SHOULD_PASS_TEST_PREF = "SHOULD_PASS_TEST_PREF";

    /**
     * A page implementing this gets the toolbar refresh button bound to its refreshClicked when
     * its tab is selected; other pages hide the button.
     */
    public interface RefreshableView {
        void refreshClicked();
    }

    public static final String TEST_PREFERENCES = "TEST_PREFERENCES";

    /**
     * Passed to startEdit and called by the Done button, but only while editing is true.
     */
    public interface OnEditConfirmListener {
        void confirmEditing();
    }

    /**
     * Values accepted from the ARGUMENT_PROFILE_SCREEN extra and by setCurrentItem; getView turns
     * each one into a page view.
     */
    public enum ProfileScreen {
        SELFIE,
        SETTINGS,
        FULL_TIME_WORK,
        STATS,
        INVITE_FRIEND
    }

    /**
     * Listeners are held weakly, so registering one does not keep it alive. Registering the same
     * object twice adds two entries and delivers each result twice. Cleared references stay in the
     * list and are skipped in onActivityResult.
     */
    public void addOnDataReceivedListener(ReceivedListener obj) {
        listeners.add(new WeakReference<ReceivedListener>(obj));
    }

    private List<WeakReference<ReceivedListener>> listeners = new ArrayList<>();

    public ActivityBar getActivityBar() {
        return activityBar;
    }

    protected ActivityBar activityBar;
    protected ViewGroup     editBar;

    protected PagerAdapterWithHiding pagerAdapter;
    protected ProfileView            profileView;
    protected ScheduledWorkView      scheduledWorkView;
    protected StatsView              baseStatsView;
    protected SelfieView             selfieView;
    protected InviteView             inviteView;

    protected TabLayout   pageIndicator;
    protected MyViewPager contentContainer;

    public static final String ARGUMENT_PROFILE_SCREEN = "profile_screen";
    private OnEditConfirmListener onEditConfirmListener;

    /**
     * Pager positions follow the addView order in onCreate (selfie 0, profile 1, scheduled work 2,
     * stats 3, invite 4). The three private indices below are fixed adapter positions used by the
     * stats detail buttons, not ProfileScreen values.
     */
    public static final int SCHEDULE_WORK_PAGE_INDEX = 2;
    private static final int POINTS_BALANCE_INDEX = 4;
    private static final int SERVICE_BALANCE_INDEX = 3;
    private static final int PORTAL_BALANCE_INDEX = 2;

    private TextView                      doneTextView;

    public static final String INTENT_TO_SELECT_TRANSPORT = "intent_to_select_transport";

    /**
     * Builds the toolbar, inflates each page, registers the pages in a fixed order, wires tab and
     * button handlers, then selects the start page and applies the transport intent flag.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile_activity);

        activityBar = (ActivityBar) findViewById(R.id.activityBar);
        activityBar.addButton(R.drawable.ic_help_white_24dp, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ProfileActivity.this, TopicsActivity.class);
                startActivity(i);
            }
        });
        editBar = (ViewGroup) findViewById(R.id.editBar);
        pageIndicator = (TabLayout) findViewById(R.id.pageIndicator);
        contentContainer = (MyViewPager) findViewById(R.id.contentContainer);

        doneTextView = ((TextView) findViewById(R.id.done));

        // Pages are inflated without a parent because the pager adapter attaches them. Every page
        // except the selfie and invite pages gets a back reference to this activity.
        selfieView = (SelfieView) LayoutInflater.from(this).inflate(R.layout.selfie_view, null);
        profileView = (ProfileView) LayoutInflater.from(this).inflate(R.layout.profile_view, null);
        profileView.setProfileActivity(this);
        scheduledWorkView = (ScheduledWorkView) LayoutInflater.from(this).inflate(R.layout.scheduled_work_view, null);
        scheduledWorkView.setProfileActivity(this);
        baseStatsView = (StatsView) LayoutInflater.from(this).inflate(R.layout.stats_view, null);
        baseStatsView.setProfileActivity(this);
        inviteView = (InviteView) LayoutInflater.from(this).inflate(R.layout.invite_view, null);

        // The three stats detail buttons start invisible; the handlers below jump the pager
        // straight to a fixed position.
        baseStatsView.getDetailsPointsButton().setVisibility(View.INVISIBLE);
        baseStatsView.getDetailsServiceButton().setVisibility(View.INVISIBLE);
        baseStatsView.getDetailsPortalButton().setVisibility(View.INVISIBLE);

        baseStatsView.getDetailsPointsButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contentContainer.setCurrentItem(POINTS_BALANCE_INDEX);
            }
        });
        baseStatsView.getDetailsServiceButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contentContainer.setCurrentItem(SERVICE_BALANCE_INDEX);
            }
        });
        baseStatsView.getDetailsPortalButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contentContainer.setCurrentItem(PORTAL_BALANCE_INDEX);
            }
        });

        // Done acts only in edit mode with a registered listener; any other press just logs a
        // warning.
        doneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editing && onEditConfirmListener != null) {
                    onEditConfirmListener.confirmEditing();
                } else {
                    Log.w("Confirm edit pressed, but app is not in editing state");
                }
            }
        });

        // The addView order sets each tab's position, and SCHEDULE_WORK_PAGE_INDEX and the detail
        // button indices depend on it.
        pagerAdapter = new PagerAdapterWithHiding(contentContainer);
        pagerAdapter.addView(selfieView, getString(R.string.tab_selfie));
        pagerAdapter.addView(profileView, getString(R.string.tab_profile));
        pagerAdapter.addView(scheduledWorkView, getString(R.string.tab_scheduled_work));
        pagerAdapter.addView(baseStatsView, getString(R.string.tab_stats));
        pagerAdapter.addView(inviteView, getString(R.string.tab_invite));
        // Called after all pages are added, so a tab is created for each one.
        pageIndicator.setupWithViewPager(contentContainer);

        pageIndicator.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Finds the page by a view id equal to the tab position. If no view matches, the
                // refresh button is left as it was.
                View selectedView = contentContainer.findViewById(tab.getPosition());
                if (selectedView != null) {
                    if (selectedView instanceof RefreshableView) {
                        activityBar.showRefreshButton();
                        // The refresh handler is replaced on every selection, so it always targets
                        // the page that is currently shown.
                        activityBar.setOnRefreshClickedListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((RefreshableView) selectedView).refreshClicked();
                            }
                        });
                    } else {
                        activityBar.hideRefreshButton();
                    }
                    if (selectedView instanceof BaseStatsView) {
                        Analytics.trackStatisticsFirstOpen();
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        pageIndicator.setTabMode(TabLayout.MODE_SCROLLABLE);
        pageIndicator.setSelectedTabIndicatorColor(getResources().getColor(R.color.white));
        pageIndicator.setTabTextColors(getResources().getColor(R.color.white_50), getResources().getColor(R.color.white));

        // The profile page is the default start page; a ProfileScreen extra overrides it through
        // getView.
        View view = profileView;
        if (getIntent().getSerializableExtra(ARGUMENT_PROFILE_SCREEN) != null) {
            ProfileScreen profileScreen = (ProfileScreen) getIntent().getSerializableExtra(ARGUMENT_PROFILE_SCREEN);
            view = getView(profileScreen);
        }
        contentContainer.setCurrentItem(pagerAdapter.getItemPosition(view));

        // This runs after the start page is set, so it overrides any binding the tab listener made
        // during that switch and points refresh at the profile page.
        activityBar.showRefreshButton();
        activityBar.setOnRefreshClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                profileView.refreshClicked();
            }
        });

        // With this extra, the transport section is expanded first and then transport selection is
        // opened on top of this screen.
        if (getIntent().getBooleanExtra(INTENT_TO_SELECT_TRANSPORT, false)) {
            profileView.expandTransportView();
            SelectTransportActivity.startActivity(this);
        }
    }

    /**
     * Any unlisted value falls back to the profile page, so callers always get a page that is in
     * the adapter.
     */
    private View getView(ProfileScreen screen) {
        View view;
        switch (screen) {
            case SELFIE:
                view = selfieView;
                break;
            case SETTINGS:
                view = profileView;
                break;
            case FULL_TIME_WORK:
                view = scheduledWorkView;
                break;
            case STATS:
                view = baseStatsView;
                break;
            case INVITE_FRIEND:
                view = inviteView;
                break;
            default:
                view = profileView;
                break;
        }
        return view;
    }

    public void setCurrentItem(ProfileScreen screen) {
        View v = getView(screen);
        contentContainer.setCurrentItem(pagerAdapter.getItemPosition(v));
    }

    /**
     * True between startEdit and endEdit. It is saved and restored across recreation and checked
     * by the Done button and by onBackPressed.
     */
    private boolean editing = false;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("editing", editing);
        profileView.saveState(outState);
    }

    /**
     * Restores the edit flag and the profile page state. Of the edit UI, only the edit bar's
     * visibility is reapplied here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        editing = savedInstanceState.getBoolean("editing");
        profileView.restoreState(savedInstanceState);
        if (editing) {
            editBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finishes the screen if no user is signed in. Otherwise it applies timetable visibility,
     * refreshes the pages and subscribes to user updates.
     */
    @Override
    protected void onResume() {
        super.onResume();
        User currentUser = AuthorizationManager.getInstance().getCurrentUser();
        if (currentUser == null) {
            finish();
        } else {
            boolean isTimetableAvailable = AuthorizationManager.getInstance().getCurrentUser() != null && AuthorizationManager.getInstance().getCurrentUser().isTimetableAvailable();

            pagerAdapter.setViewVisibility(scheduledWorkView, isTimetableAvailable);
            profileView.refresh();
            scheduledWorkView.refresh();

            // Paired with the removal in onPause, so the listener is registered only while the
            // activity is resumed.
            currentUser.addOnUpdateListener(this);

            // When an update is pending, the test check waits for onUpdateComplete so it can use
            // fresh user data; otherwise it runs now.
            if (currentUser.needsUpdate()) {
                currentUser.update();
            } else if (shouldNavigateToTest()) {
                setNavigatedToTest();
                TestActivity.startTestActivity(this, currentUser.getQuizCode(), TestActivity.QuizType.REGULAR);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        User currentUser = AuthorizationManager.getInstance().getCurrentUser();
        if (currentUser != null) {
            currentUser.removeOnUpdateListener(this);
        }
    }

    /**
     * Static, so the requested kind is shared by all instances and is still set if this activity
     * is recreated before the picker result arrives in the same process.
     */
    private static User.Photo photoType;

    /**
     * Selfies go straight to the camera, and both passport pages show an instruction dialog before
     * the camera. Every other kind offers a camera or gallery choice, with nothing preselected
     * (-1).
     */
    void selectImage(User.Photo photoType) {
        ProfileActivity.photoType = photoType;
        if (photoType == User.Photo.SELFIE) {
            Log.i("Select image utils take photo call");
            SelectImageUtils.takePhoto(this);
        } else if (photoType == User.Photo.PASSPORT1 || photoType == User.Photo.PASSPORT2) {
            selectPassportImage(photoType);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.photo_source_title);
            String[] items = {
                getString(R.string.photo_source_camera),
                getString(R.string.photo_source_gallery)
            };
            builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            SelectImageUtils.takePhoto(ProfileActivity.this);
                            break;
                        case 1:
                            SelectImageUtils.pickMediaFromGallery(ProfileActivity.this, EnumSet.of(SelectImageUtils.MediaType.PHOTO));
                            break;
                    }
                    // The chooser dismisses itself once an option is tapped; picking happens in
                    // the activity started above.
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }

    }


    /**
     * Any value other than PASSPORT1 gets the second passport texts. The dialog has only an accept
     * button, so closing it any other way takes no photo.
     */
    void selectPassportImage(final User.Photo photo) {
        int titleRes;
        if (photo == User.Photo.PASSPORT1) {
            titleRes = R.string.profile_passport_1_title;
        } else {
            titleRes = R.string.profile_passport_2_title;
        }
        int messageRes;
        if (photo == User.Photo.PASSPORT1) {
            messageRes = R.string.profile_passport_1_message;
        } else {
            messageRes = R.string.profile_passport_2_message;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleRes);
        builder.setMessage(messageRes);
        builder.setPositiveButton(R.string.accepted, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SelectImageUtils.takePhoto(ProfileActivity.this);
            }
        });
        builder.create().show();
    }

    /**
     * Receives the file from SelectImageUtils and decodes it. Selfies go to the selfie page and
     * every other kind to the profile page, both tagged with the stored photoType. Any exception
     * during decoding or delivery shows a generic error. Video results are ignored.
     */
    private SelectImageUtils.SelectImageListener listener = new SelectImageUtils.SelectImageListener() {
        @Override
        public void onImageSelected(File file) {
            Log.i("On image Selected callback");
            try {
                Bitmap bmp = CameraUtils.decodePhotoFile(file);
                if (ProfileActivity.photoType == User.Photo.SELFIE) {
                    selfieView.onImageSelected(ProfileActivity.photoType, bmp);
                } else {
                    profileView.onImageSelected(ProfileActivity.photoType, bmp);
                }
            } catch (Exception e) {
                Log.e("Select image utils callback, error:", e);
                MessageBox.show(R.string.error, R.string.error_unknown, Icon.WARNING);
            }
        }

        @Override
        public void onVideoSelected(File file) {

        }
    };


    /**
     * Cancelled or failed results are dropped. For RESULT_OK, every registered listener that is
     * still alive sees the raw intent first, then SelectImageUtils handles the same result and
     * calls the image listener above.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            for (WeakReference<ReceivedListener> listener : listeners) {
                if (listener.get() != null) {
                    listener.get().onDataReceived(data, requestCode);
                }
            }
            SelectImageUtils.onActivityResult(this, listener, false, requestCode, resultCode, data);
        }
    }

    @Override
    public void onUpdateStrated(Updatable updatable) {

    }

    /**
     * Per instance and not persisted. In the MX branch it is the only guard, so a new instance can
     * start the test again.
     */
    private boolean hasOnceNavigatedToTest = false;

    /**
     * Assumes the updatable is the current User, since only that object is subscribed in onResume.
     * Stops the refresh spinner, refreshes the schedule page and re-evaluates its visibility
     * before checking for the test.
     */
    @Override
    public void onUpdateComplete(Updatable updatable) {
        User user = (User)updatable;
        activityBar.setRefreshInProgress(false);
        scheduledWorkView.refresh();
        pagerAdapter.setViewVisibility(scheduledWorkView, user.isTimetableAvailable());
        if (shouldNavigateToTest()) {
            setNavigatedToTest();
            TestActivity.startTestActivity(this, user.getQuizCode(), TestActivity.QuizType.REGULAR);
        }
    }

    /**
     * The MX locale ignores the stored flag: it needs a user, a non-empty quiz code and no earlier
     * navigation from this instance. Other locales need the locale rule, a user, a non-empty quiz
     * code and the stored flag set to true. For example, outside MX with no stored flag, the
     * result is false.
     */
    private boolean shouldNavigateToTest() {
        boolean result = false;


        SharedPreferences prefs = getSharedPreferences(TEST_PREFERENCES, Activity.MODE_PRIVATE);
        boolean shouldPassTestAfterRegistration = false;
        // A missing key counts as false, so outside MX the test is skipped until the flag is
        // written as true.
        if(prefs.contains(SHOULD_PASS_TEST_PREF)) {
            shouldPassTestAfterRegistration = prefs.getBoolean(SHOULD_PASS_TEST_PREF, false);
        }


        User user = AuthorizationManager.getInstance().getCurrentUser();
        if (BaseLocale.is(Locale.MX)) {
            result = user != null && !hasOnceNavigatedToTest && !TextUtils.isEmpty(user.getQuizCode());
        } else {
            result = LocaleFactory.getInstance().userMustPassTestAfterRegistration() &&
                     user != null &&
                     !TextUtils.isEmpty(user.getQuizCode()) &&
                     shouldPassTestAfterRegistration;
        }
        return result;
    }

    /**
     * Called before starting the test. It sets both the in-memory guard and the stored flag, so
     * later resumes and update callbacks do not launch the test again.
     */
    private void setNavigatedToTest() {
        hasOnceNavigatedToTest = true;
        SharedPreferences prefs = getSharedPreferences(TEST_PREFERENCES, Activity.MODE_PRIVATE);
        prefs.edit().putBoolean(SHOULD_PASS_TEST_PREF, false).apply();
    }

    @Override
    public void onUpdateFailed(Updatable updatable, Consts.Errors error) {
        activityBar.setRefreshInProgress(false);
    }


    /**
     * An empty phone only shows a warning. Otherwise the keyboard is hidden and a progress dialog
     * stays up until the background request returns.
     */
    public void inviteFriend(View v) {
        final User currentUser = AuthorizationManager.getInstance().getCurrentUser();
        final String phone = inviteView.getPhone();
        if (TextUtils.isEmpty(phone)) {
            MessageBox.show(R.string.error, R.string.invite_must_enter_phone, Icon.WARNING);
        } else {
            hideKeyboard();
            final Dialog progressDialog = DProgressDialog.show(this, null, getString(R.string.please_wait));
            new AsyncTask<Void, Void, Response>() {

                @Override
                protected Response doInBackground(Void... params) {
                    // The phone is converted to the server format on the background thread, just
                    // before the SEND_SMS request.
                    String[] args = { "phone", LocaleFactory.getInstance().getPhoneUtils().toServerForm(phone) };
                    return Server.sendRequest(Consts.Methods.SEND_SMS, currentUser, args);
                }

                @Override
                protected void onPostExecute(Response response) {
                    super.onPostExecute(response);
                    progressDialog.dismiss();
                    if (response.isSuccessful()) {
                        MessageBox.show(R.string.invite_sms_sent, Icon.NONE);
                    } else {
                        // A duplicate phone and an invalid phone get their own messages; every
                        // other error shows the generic invite failure.
                        if (response.getError() == Consts.Errors.PHONE_DUPLICATE) {
                            MessageBox.show(R.string.error, R.string.invite_failed_already_exist, Icon.WARNING);
                        } else if (response.getError() == Consts.Errors.INVALID_PHONE) {
                            MessageBox.show(R.string.error, R.string.invite_failed_invalid_phone, Icon.WARNING);
                        } else {
                            MessageBox.show(R.string.error, R.string.invite_failed, Icon.WARNING);
                        }
                    }
                }
            }.execute();
        }
    }

    /**
     * An empty code only shows a warning. Otherwise the current user confirms the phone
     * asynchronously, and the progress dialog is dismissed on both success and failure.
     */
    protected void submitConfirmationCode(String code) {
        if (TextUtils.isEmpty(code)) {
            MessageBox.show(R.string.error, R.string.profile_phone_enter_code, Icon.WARNING);
        } else {
            hideKeyboard();
            final Dialog progressDialog = DProgressDialog.show(this, null, getString(R.string.please_wait));
            AuthorizationManager.getInstance().getCurrentUser().confirmPhone(code, new User.OnPhoneConfirmationListener() {
                @Override
                public void onPhoneConfirmed() {
                    progressDialog.dismiss();
                    // The profile page is refreshed after confirmation so it shows the confirmed
                    // phone state.
                    profileView.refresh();
                    MessageBox.show(R.string.profile_phone_confirmed_complete, Icon.NONE);
                }

                @Override
                public void onPhoneConfirmationFailed(Consts.Errors error) {
                    progressDialog.dismiss();
                    // Only INVALID_CODE gets the wrong-code message; every other error shows the
                    // generic cannot-confirm message.
                    if (error == Consts.Errors.INVALID_CODE) {
                        MessageBox.show(R.string.error, R.string.profile_phone_wrong_code, Icon.WARNING);
                    } else {
                        MessageBox.show(R.string.error, R.string.profile_phone_cannot_confirm, Icon.WARNING);
                    }
                }
            });
        }
    }

    /**
     * Resends the confirmation SMS to the phone already stored on the current user. Unlike
     * inviteFriend, it does no empty check.
     */
    public void resendSms(View v) {
        final Dialog progressDialog = DProgressDialog.show(this, null, getString(R.string.please_wait));
        final User currentUser = AuthorizationManager.getInstance().getCurrentUser();
        new AsyncTask<Void, Void, Response>() {

            @Override
            protected Response doInBackground(Void... params) {
                String[] args = { "phone", LocaleFactory.getInstance().getPhoneUtils().toServerForm(currentUser.getPhone()) };
                return Server.sendRequest(Consts.Methods.RESEND_SMS, currentUser, args);
            }

            @Override
            protected void onPostExecute(Response response) {
                super.onPostExecute(response);
                progressDialog.dismiss();
                if (response.isSuccessful()) {
                    MessageBox.show(R.string.profile_resend_sms_success_title, R.string.profile_resend_sms_success, Icon.NONE);
                } else {
                    MessageBox.show(R.string.error, R.string.profile_resend_sms_failed, Icon.WARNING);
                }
            }
        }.execute();

    }

    /**
     * Switches the toolbar for the edit bar and locks swiping, so the page being edited stays in
     * view. A new listener replaces any previous one.
     */
    public void startEdit(OnEditConfirmListener listener) {
        editing = true;
        editBar.setVisibility(View.VISIBLE);
        activityBar.setVisibility(View.GONE);
        onEditConfirmListener = listener;
        contentContainer.setPagingEnabled(false);
    }

    /**
     * Reverses every change made in startEdit and drops the listener, so Done does nothing until
     * editing starts again.
     */
    public void endEdit() {
        editing = false;
        editBar.setVisibility(View.GONE);
        activityBar.setVisibility(View.VISIBLE);
        onEditConfirmListener = null;
        contentContainer.setPagingEnabled(true);
    }

    /**
     * While editing, back asks for confirmation first. Yes calls the superclass directly and
     * leaves without endEdit; No keeps editing.
     */
    @Override
    public void onBackPressed() {
        if (editing) {
            Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
            builder.setTitle(R.string.warning);
            builder.setMessage(R.string.profile_cancel_change);
            builder.setIcon(Icon.WARNING);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ProfileActivity.super.onBackPressed();
                }
            });
            builder.setNegativeButton(R.string.no, null);
            builder.create().show();
        } else {
            super.onBackPressed();
        }
    }

}
