/*
 * Shows the signed-in courier's profile, lets the user edit it in place, and sends the changed
 * fields to the server through User.changeProfile. refresh() copies the current User into the
 * widgets while isRefreshing is set, so the change listeners ignore those writes. Typing, picking
 * a transport type or starting a recommender edit switches the view into editing mode, tells
 * ProfileActivity via startEdit, and records the touched Field in modifiedFields. confirmEditing()
 * turns that set into server key/value pairs and, on success, leaves editing mode and reloads from
 * the user. The view follows AuthorizationManager for user switches and the User's update
 * callbacks for background reloads, and saveState/restoreState carry unsaved edits across
 * recreation.
 */
package com.zenberel.delivery.ui.profile;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenberel.delivery.R;
import com.zenberel.delivery.alipay.AliPayManager;
import com.zenberel.delivery.alipay.AliPayPaymentStatus;
import com.zenberel.delivery.localization.LocaleFactory;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.CallRequestTask;
import com.zenberel.delivery.model.Recommender;
import com.zenberel.delivery.model.Updatable;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.ui.alerts.DDatePickerDialog;
import com.zenberel.delivery.ui.alerts.DProgressDialog;
import com.zenberel.delivery.ui.alerts.Icon;
import com.zenberel.delivery.ui.alerts.MessageBox;
import com.zenberel.delivery.ui.alerts.Messenger;
import com.zenberel.delivery.ui.authorization.NotAuthorizedActivity;
import com.zenberel.delivery.ui.expandable.ExpandableContainer;
import com.zenberel.delivery.ui.help.SelectRegionDialog;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.DUtils;
import com.zenberel.utils.Log;
import com.zenberel.utils.MRZUtils;
import com.zenberel.utils.PhoneNumberEditView;
import com.zenberel.utils.PicassoExtened;
import com.zenberel.utils.SharedDateFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ProfileView extends BaseProfileView implements AuthorizationManager.OnCurrentUserChangedListener, Updatable.OnUpdateListener, ProfileActivity.RefreshableView, ProfileActivity.OnEditConfirmListener {
	/**
	 * Editable profile fields, each tagged with the server key that confirmEditing sends for it.
	 */
	public static enum Field
	{
		EMAIL("email"),
		SURNAME("user_surname"),
		NAME("user_name"),
		PASSPORT_NUMBER("passport_number"),
		PHONE("phone"),
		ADDRESS("residential_address"),
        TRANSPORT_TYPE("have_auto"),
		BANK_CARD_NUMBER("bank_card_number"),
		RECOMMENDER_1("recomm"),
		RECOMMENDER_2("recomm"),
		EMERGENCY_NAME("emergency_contact_person"),
		/**
		 * Both recommender constants share the key "recomm", because a recommender change is sent
		 * as one block built by DUtils.recommenderToChangedFields.
		 */
		EMERGENCY_PHONE("emergency_contact_phone");
			
		private final String key;
		private Field(String key)
		{
			this.key = key;
		}
		/**
		 * Returns every Field whose key equals the given string, so a key can map to several
		 * constants. For example, fromString("recomm") yields [RECOMMENDER_1, RECOMMENDER_2], and
		 * an unknown key yields an empty list rather than null.
		 */
		public static List<Field> fromString(String key)
		{
			List<Field> result = new ArrayList<Field>();
			for (Field field : Field.values())
			{
				if (field.key.equals(key))
					result.add(field);
			}
			return result;
		}
	};
	/**
	 * Fields the user has touched since editing began. The set is cleared on every switch in or
	 * out of editing mode, and confirmEditing reads it to decide what to send.
	 */
	private HashSet<Field> modifiedFields = new HashSet<Field>();

	/**
	 * Maps each Field to its widget so refresh can lock or unlock them in one loop. PHONE has no
	 * entry, so it is never toggled.
	 */
	private EnumMap<Field, View> fields;
	
	private TextView loginView;
	private Button logoutButton;
	private ViewGroup warningContainer;
	private TextView warningText;
	private ViewGroup confirmedContainer;
	private ImageView confirmedCheckmark;
	private TextView confirmedTitle;
	private ViewGroup profileNotConfirmedContainer;
	private TextView confirmedHint;
	private ImageButton callDispatcherButton;
	private EditText emailField;
	private EditText surnameField;
	private EditText nameField;
	private EditText passportNumberField;
	private EditText addressField;
	private ImageView faceCheckmark;
	private ImageButton faceButton;
	private Spinner transportTypeView;
	private TextView registrationStateTextView;
	private RecommenderView recommender1View;
	private RecommenderView recommender2View;
	private EditText cardNumberField;
	private RelativeLayout changeRegionView;
    private ExpandableContainer statusExpandable;
    private EditText emergencyContactField;
    private PhoneNumberEditView emergencyPhoneField;
	/**
	 * User whose data is shown; it can be null, in which case refresh does nothing.
	 */
	private User currentUser;
    private View aliPayContainer;
    private TextView aliPayDebtDescription;
	
	private ProfileActivity profileActivity;
	
	/**
	 * True between the first user change and a successful save. While it is true, refresh leaves
	 * the editable widgets alone so background updates do not overwrite typing.
	 */
	private boolean isEditingProfile;
	/**
	 * Set while code, not the user, writes into widgets; EditWatcher checks it to avoid counting
	 * those writes as edits.
	 */
	private boolean isRefreshing;
	
	/**
	 * Reads the user early so the field is set before attachment; onAttachedToWindow reads it
	 * again.
	 */
	public ProfileView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			AuthorizationManager manager = AuthorizationManager.getInstance();
			currentUser = manager.getCurrentUser();
		}
	}

	/*
	 * Save view state
	 */
	void saveState(Bundle savedState)
	{
		// Keys written here must match the ones restoreState reads.
		Log.d("save is Editing: " + isEditingProfile);
		savedState.putBoolean("isEditingProfile", isEditingProfile);
		savedState.putSerializable("modifiedFields", modifiedFields);
		savedState.putString("loginView", loginView.getText().toString());
		savedState.putString("emailField", emailField.getText().toString());
		savedState.putString("surnameField", surnameField.getText().toString());
		savedState.putString("nameField", nameField.getText().toString());
		savedState.putString("passportNumberField", passportNumberField.getText().toString());
		savedState.putString("addressField", addressField.getText().toString());
        savedState.putString("emergencyContactField", emergencyContactField.getText().toString());
        savedState.putString("emergencyPhoneField", emergencyPhoneField.getText().toString());
        savedState.putInt("transportTypeView", transportTypeView.getSelectedItemPosition());
		savedState.putSerializable("recommender1", recommender1View.getRecommender());
		savedState.putSerializable("recommender2", recommender2View.getRecommender());
	    // Stored with putSerializable but read back with getString; the two match because the
	    // stored value is a String.
	    savedState.putSerializable("bankCardNumber", cardNumberField.getText().toString());

	}
	
	/*
	 * Restore view state
	 */
	void restoreState(Bundle savedState)
	{
		// isRefreshing is set while the values are written, so the EditWatchers ignore them.
		isRefreshing = true;
		loginView.setText(savedState.getString("loginView"));
		emailField.setText(savedState.getString("emailField"));
		surnameField.setText(savedState.getString("surnameField"));
		nameField.setText(savedState.getString("nameField"));
		passportNumberField.setText(savedState.getString("passportNumberField"));
		addressField.setText(savedState.getString("addressField"));
		transportTypeView.setSelection(savedState.getInt("transportTypeView"));
        recommender1View.setRecommender((Recommender)savedState.getSerializable("recommender1"));
        recommender2View.setRecommender((Recommender)savedState.getSerializable("recommender2"));
        cardNumberField.setText(savedState.getString("bankCardNumber"));
        emergencyContactField.setText(savedState.getString("emergencyContactField"));
        emergencyPhoneField.setText(savedState.getString("emergencyPhoneField"));
		isRefreshing = false;
		
		// setEditingProfile clears modifiedFields when the mode changes, so the saved set is
		// assigned only after that call, or it would be wiped.
		boolean isEditing = savedState.getBoolean("isEditingProfile"); 
		setEditingProfile(isEditing);
		modifiedFields = (HashSet<Field>) savedState.getSerializable("modifiedFields");
		// Resynchronises ProfileActivity's edit bar with the restored mode, because the activity's
		// own state is not restored here.
		if (isEditing)
		{
			Log.d("start edit from restore state");
			((ProfileActivity)getContext()).startEdit(this);
		} else {
			Log.d("end edit from restore state");
			((ProfileActivity)getContext()).endEdit();
		}	
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		/*
		 * Skip if in edit mode
		 */
		if (isInEditMode())
			return;

		// Every widget reference is looked up here; all other methods assume inflation has
		// finished and none of these are null.
		loginView = (TextView) findViewById(R.id.loginView);
		logoutButton = (Button) findViewById(R.id.logoutButton);
		warningContainer = (ViewGroup) findViewById(R.id.warningContainer);
		warningText = (TextView) findViewById(R.id.warningText);
		confirmedContainer = (ViewGroup) findViewById(R.id.confirmedContainer);
		confirmedCheckmark = (ImageView) findViewById(R.id.confirmedCheckmark);
		confirmedTitle = (TextView) findViewById(R.id.confirmedTitle);
		profileNotConfirmedContainer = (ViewGroup) findViewById(R.id.profileNotConfirmedContainer);
		confirmedHint = (TextView) findViewById(R.id.confirmedHint);
		callDispatcherButton = (ImageButton) findViewById(R.id.callDispatcherButton);
		emailField = (EditText) findViewById(R.id.emailField);
		surnameField = (EditText) findViewById(R.id.surnameField);
		nameField = (EditText) findViewById(R.id.nameField);
		passportNumberField = (EditText) findViewById(R.id.passportNumberField);
		addressField = (EditText) findViewById(R.id.addressField);
		faceCheckmark = (ImageView) findViewById(R.id.faceCheckmark);
		faceButton = (ImageButton) findViewById(R.id.faceButton);
		transportTypeView = (Spinner) findViewById(R.id.transportTypeView);
		registrationStateTextView = (TextView) findViewById(R.id.registrationStateTextView);
		recommender1View = (RecommenderView) findViewById(R.id.recommender1View);
		recommender2View = (RecommenderView) findViewById(R.id.recommender2View);
		cardNumberField = (EditText) findViewById(R.id.cardNumber);
        statusExpandable = (ExpandableContainer) findViewById(R.id.status_expandable);
        changeRegionView = (RelativeLayout) findViewById(R.id.changeRegionView);
        emergencyContactField = (EditText) findViewById(R.id.emergencyContactView);
        emergencyPhoneField = (PhoneNumberEditView) findViewById(R.id.emergencyPhoneView);
		// Gives the emergency phone field the dialling prefix of the active locale.
		emergencyPhoneField.setPhoneCode(LocaleFactory.getInstance().getPhonePrefix());
        aliPayContainer = findViewById(R.id.aliPayContainer);
        aliPayDebtDescription = (TextView) findViewById(R.id.aliPayDescription);

		// The lookup in refresh depends on every entry below being one of the widget types that
		// setEditingEnabled handles; any other type makes it throw.
		fields = new EnumMap<ProfileView.Field, View>(Field.class);
		fields.put(Field.EMAIL, emailField);
		fields.put(Field.SURNAME, surnameField);
		fields.put(Field.NAME, nameField);
		fields.put(Field.PASSPORT_NUMBER, passportNumberField);
		fields.put(Field.ADDRESS, addressField);
        fields.put(Field.BANK_CARD_NUMBER, cardNumberField);
        fields.put(Field.TRANSPORT_TYPE, transportTypeView);
		fields.put(Field.RECOMMENDER_1, recommender1View);
		fields.put(Field.RECOMMENDER_2, recommender2View);
        fields.put(Field.EMERGENCY_NAME, emergencyContactField);
        fields.put(Field.EMERGENCY_PHONE, emergencyPhoneField);
        
        /*
         * Add listeners to notify us about field changes
         */
        emailField.addTextChangedListener(new EditWatcher(Field.EMAIL));
        surnameField.addTextChangedListener(new EditWatcher(Field.SURNAME));
        nameField.addTextChangedListener(new EditWatcher(Field.NAME));
        passportNumberField.addTextChangedListener(new EditWatcher(Field.PASSPORT_NUMBER));
        addressField.addTextChangedListener(new EditWatcher(Field.ADDRESS));
        cardNumberField.addTextChangedListener(new EditWatcher(Field.BANK_CARD_NUMBER));
        nameField.addTextChangedListener(new EditWatcher(Field.NAME));
        recommender1View.getEditingObserver().addStrongListener(new EditingWatcher(Field.RECOMMENDER_1));
        recommender2View.getEditingObserver().addStrongListener(new EditingWatcher(Field.RECOMMENDER_2));
        emergencyContactField.addTextChangedListener(new EditWatcher(Field.EMERGENCY_NAME));
        emergencyPhoneField.addTextChangedListener(new EditWatcher(Field.EMERGENCY_PHONE));

		transportTypeView.setAdapter(new TransportTypesAdapter(getContext()));
		transportTypeView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The spinner position indexes the locale's transport type list; refresh uses
                // getTransportTypeIndex for the reverse mapping.
                User.TransportType newTransportType = LocaleFactory.getInstance().getAvailableTransportTypes().get(pos);
				Log.d("type: " + newTransportType + " current user: " + currentUser.getTransportType());
				// An edit starts only when the selection differs from the user's type and the user
				// already has a stored type. The selection refresh sets equals the user's type, so
				// it does not start an edit.
				if (newTransportType != currentUser.getTransportType() && currentUser.getTransportTypeUnsafe() != null) {
					if (!isEditingProfile)
					{
						ProfileActivity activity = (ProfileActivity) getContext();
						Log.d("start edit from transport types change");
						activity.startEdit(ProfileView.this);
						setEditingProfile(true);
					}
					modifiedFields.add(ProfileView.Field.TRANSPORT_TYPE);
				}		
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
            
        });
		
		/*
		 * Setup listeners
		 */
		logoutButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AuthorizationManager authManager = AuthorizationManager
						.getInstance();
				// Logs out, opens the not-authorised screen with a slide animation, and finishes
				// this activity so Back cannot return to the stale profile.
				authManager.logout();
				ProfileActivity activity = (ProfileActivity) getContext();
				Intent intent = new Intent(activity, NotAuthorizedActivity.class);
				activity.startActivity(intent);
				activity.overridePendingTransition(
						android.R.anim.slide_in_left,
						android.R.anim.slide_out_right);
				activity.finish();
			}
		});
		
		faceButton.setOnClickListener(new OnPhotoClickListener(User.Photo.FACE));
		changeRegionView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SelectRegionDialog.show(getContext(), null);
			}
		});
		
		callDispatcherButton.setOnClickListener(new OnClickListener()
		{
            @Override
            public void onClick(View v)
            {
                CallRequestTask task = new CallRequestTask(v.getContext());
                task.execute();
            }
        });

        aliPayContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the statistics screen; profileActivity must have been set through
                // setProfileActivity before this click.
                profileActivity.setCurrentItem(ProfileActivity.ProfileScreen.STATS);
            }
        });

		/*
		 * Отключим все элементы с возможностью раскрытия
		 */
		ViewGroup root = (ViewGroup) findViewById(R.id.root);
		// Only direct children of the root are checked, so expandable containers nested deeper
		// keep their own state.
		for (int index = 0; index < root.getChildCount(); ++index)
		{
			View view = root.getChildAt(index);
			if (view instanceof ExpandableContainer)
			{
				((ExpandableContainer)view).setExpanded(false);
			}
		}
	}

    private DDatePickerDialog datePickerDialog;
    private void setupDateFields()
    {
    }

    private void pickDate(final EditText field, int captionText, final int yearOffset)
    {
        Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
        builder.setTitle(captionText);
        builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Calendar c = datePickerDialog.getSelectedDate();
                field.setText(SharedDateFormatter.DATE.format(c.getTimeInMillis()));
                field.focusSearch(View.FOCUS_DOWN).requestFocus();
            }
        });

        String text = field.getText().toString();
        Date date;
        try
        {
            date = SharedDateFormatter.DATE.parse(text);
        }
        catch (Exception e)
        {
            Log.w("Unable to parse date " + text);
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTimeZone(TimeZone.getTimeZone("UTC"));
            cal.add(GregorianCalendar.YEAR, yearOffset);
            date = cal.getTime();
        }
        datePickerDialog = new DDatePickerDialog(getContext(), builder.create(), date.getTime());
        datePickerDialog.show();
    }

    public void hideLogoutButon() {
		// GONE also removes the button's space from the layout.
		logoutButton.setVisibility(View.GONE);
	}
	
	/**
	 * Returns at once when the mode is unchanged, so watchers can call it on every keystroke.
	 * Leaving editing stops both recommender editors and calls refresh, which now rewrites every
	 * field from the user and discards unsaved text.
	 */
	private void setEditingProfile(boolean isEditingProfile) {
		if (this.isEditingProfile != isEditingProfile)
		{
			this.isEditingProfile = isEditingProfile;
	
			if (this.isEditingProfile)
			{
				modifiedFields.clear();
			}
			else
			{
				modifiedFields.clear();
	
				recommender1View.stopEditing();
				recommender2View.stopEditing();

                refresh();
			}
		}
	}
	
	/*
	 * Is recommender valid
	 */
	private boolean isValidRecommender(Recommender recommender)
	{
		// A recommender passes only with a non-empty name, a non-empty phone that the locale's
		// phone rules accept, and a non-null type.
		return !TextUtils.isEmpty(recommender.getName())
				&& !TextUtils.isEmpty(recommender.getPhone())
				&& LocaleFactory.getInstance().getPhoneUtils().isValidNumber(recommender.getPhone())
				&& recommender.getType() != null;
	}
	
	@Override
	public void confirmEditing() {
		// Builds one server key/value pair per touched field. If nothing was touched, an empty
		// list is still sent.
		ArrayList<User.ChangedFieldInfo> changedFields = new ArrayList<User.ChangedFieldInfo>();
		if (modifiedFields.contains(Field.EMAIL))
			changedFields.add(new User.ChangedFieldInfo("email", emailField.getText().toString()));
		if (modifiedFields.contains(Field.NAME))
			changedFields.add(new User.ChangedFieldInfo("user_name", nameField.getText().toString()));
		if (modifiedFields.contains(Field.SURNAME))
			changedFields.add(new User.ChangedFieldInfo("user_surname", surnameField.getText().toString()));
		if (modifiedFields.contains(Field.ADDRESS))
			changedFields.add(new User.ChangedFieldInfo("residential_address", addressField.getText().toString()));
        if (modifiedFields.contains(Field.BANK_CARD_NUMBER))
            changedFields.add(new User.ChangedFieldInfo("bank_card_number", cardNumberField.getText().toString()));
        if (modifiedFields.contains(Field.TRANSPORT_TYPE))
        {
            User.TransportType type = LocaleFactory.getInstance().getAvailableTransportTypes().get(transportTypeView.getSelectedItemPosition());
            // Transport type is sent as its numeric code in decimal. For example, a type with code
            // 2 is sent as "2".
            changedFields.add(new User.ChangedFieldInfo("have_auto", Integer.toString(type.code)));
        }

        if (modifiedFields.contains(Field.EMERGENCY_NAME))
            changedFields.add(new User.ChangedFieldInfo("emergency_contact_person", emergencyContactField.getText().toString()));
        if (modifiedFields.contains(Field.EMERGENCY_PHONE))
            changedFields.add(new User.ChangedFieldInfo("emergency_contact_phone", emergencyPhoneField.getText().toString()));
		// A change to either recommender resends both, at indices 0 and 1, and both must be valid.
		// The error text is formatted with 1 or 2 to name the failing one.
		if (modifiedFields.contains(Field.RECOMMENDER_1) || modifiedFields.contains(Field.RECOMMENDER_2)) {
			Recommender recommender1 = recommender1View.getRecommender();
			if (!isValidRecommender(recommender1))
			{
				MessageBox.show(R.string.error, String.format(Locale.US, getContext().getString(R.string.profile_invalid_recommender), 1));
				// An early return sends nothing and keeps editing mode, so the user can correct
				// the entry and confirm again.
				return;
			}

			changedFields.addAll(DUtils.recommenderToChangedFields(0, recommender1));
			Recommender recommender2 = recommender2View.getRecommender();
			if (!isValidRecommender(recommender2))
			{
				MessageBox.show(R.string.error,  String.format(Locale.US, getContext().getString(R.string.profile_invalid_recommender), 2));
				return;
			}

			changedFields.addAll(DUtils.recommenderToChangedFields(1, recommender2));
		}
		if (modifiedFields.contains(Field.PASSPORT_NUMBER)) {
			String passportNumber = passportNumberField.getText().toString();
			// The passport number is checked with the MRZ rules before it is added, and it is sent
			// only if it passes.
			if (!MRZUtils.isValidMRZNumber(passportNumber)) {
				MessageBox.show(R.string.error,
						getContext().getString(R.string.auth_invalid_passport_number));
				return;
			} else
				changedFields.add(new User.ChangedFieldInfo("passport_number", passportNumber));
		}

		// The progress dialog must be dismissed on both outcomes; each callback below does so
		// first.
		final Dialog progressDialog = DProgressDialog.show(getContext(), null, getContext().getString(R.string.please_wait));
		currentUser.changeProfile(changedFields,
				new User.OnChangeProfileListener()
				{
				@Override
				public void onProfileChangeFailed(Consts.Errors code) {
					progressDialog.dismiss();
					// Two server error codes get their own messages; any other code gets the
					// generic one. On failure, editing mode stays on and the entered values are
					// kept.
					if (code == Consts.Errors.PAYSYS_INVALID) {
						MessageBox.show(R.string.profile_bank_id_or_account_invalid, Icon.WARNING);
					} else if (code == Consts.Errors.OGRN_INVALID) {
						MessageBox.show(R.string.profile_ogrn_invalid, Icon.WARNING);
					} else { 
						MessageBox.show(R.string.profile_cannot_change, Icon.WARNING);
					}
				}
		
				@Override
				public void onProfileChanged() {
					progressDialog.dismiss();                  
					MessageBox.show(R.string.profile_change_complete, Icon.NONE);
					// Order matters here: setEditingProfile(false) first clears the mode and
					// reloads from the user, then the activity hides its edit controls.
					setEditingProfile(false);
                    ProfileActivity activity = (ProfileActivity)getContext();
                    activity.endEdit();
				}
                
            });
	}

	/**
	 * Text listener for one field. The first real change starts editing on both the activity and
	 * this view, and every real change marks the field as modified.
	 */
	private class EditWatcher implements TextWatcher {
		protected Field field;
		
		public EditWatcher(Field checkboxEnum) {
			this.field = checkboxEnum;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Changes made while isRefreshing is set come from refresh or restoreState and are
			// ignored.
			if (!isRefreshing)
			{
				if (!isEditingProfile)
				{
					ProfileActivity activity = (ProfileActivity) getContext();
					Log.d("start edit from on on textwatcher");
					activity.startEdit(ProfileView.this);
					setEditingProfile(true);
				}
				modifiedFields.add(field);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
		}
		

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
    
    private class CheckboxWatcher implements CompoundButton.OnCheckedChangeListener {
		protected Field field;
		public CheckboxWatcher(Field f) {
			this.field = f;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (!isRefreshing)
			{
				if (!isEditingProfile)
				{
					ProfileActivity activity = (ProfileActivity) getContext();
					Log.d("start edit from on on checked Changed");
					activity.startEdit(ProfileView.this);
					setEditingProfile(true);
				}
				modifiedFields.add(field);
			}
		}
	}
	
	/**
	 * Listener for the recommender editors. Unlike EditWatcher it does not check isRefreshing, so
	 * any editing-began event counts as a user edit.
	 */
	private class EditingWatcher implements EditableView.OnEditingListener {
		protected Field field;

		public EditingWatcher(Field f) {
			this.field = f;
		}

		@Override
		public void onEditingBegan(EditableView editableView) {
			if (!isEditingProfile)
			{
				ProfileActivity activity = (ProfileActivity) getContext();
				Log.d("start edit from on editing began");
				activity.startEdit(ProfileView.this);
				setEditingProfile(true);
			}
			modifiedFields.add(field);
		}
		
	}
	
	/**
	 * Progress dialog for photo uploads. It is created in onUploadStarted and dismissed by either
	 * end callback, so those callbacks rely on the start callback having run first.
	 */
	private Dialog dialog;
	/**
	 * Hands image picking to the activity, which returns the result through onImageSelected. If
	 * the photo is locked for this user, a warning is shown instead.
	 */
	private void selectImage(User.Photo photo) {
		if (currentUser.isPhotoEditable(photo)) {
			ProfileActivity activity = (ProfileActivity)getContext();
			activity.selectImage(photo);
		} else {
			MessageBox.show(R.string.error, R.string.profile_cannot_change , Icon.WARNING);
		}
	}
	
	void onImageSelected(final User.Photo photo, Bitmap bitmap) {
		User.UploadListener listener = new User.UploadListener() {

			@Override
			public void onUploadStarted(User.Photo photo) {
                dialog = DProgressDialog.show(getContext(), getContext().getString(R.string.please_wait),
						getContext().getString(R.string.profile_uploading_image));
			}

			@Override
			public void onUploadFailed(User.Photo photo, Consts.Errors error) {
				dialog.dismiss();
				MessageBox.show(R.string.profile_cannot_upload, Icon.WARNING);
			}

			@Override
			public void onUploadComplete(User.Photo photo, String photoId) {
				dialog.dismiss();
				MessageBox.show(R.string.profile_upload_complete, Icon.NONE);
				// Reloads the view so the face thumbnail and checkmark show the new upload.
				refresh();
			}
			
		};
		currentUser.uploadPhoto(photo, bitmap, listener);
	}

	/**
	 * Registration here pairs with removal in onDetachedFromWindow. With no current user, no
	 * update listener is added.
	 */
	@Override
	protected void onAttachedToWindow() {
		// The current user is read again, because it may have changed while the view was detached.
		super.onAttachedToWindow();
		if (!isInEditMode()) {
			AuthorizationManager manager = AuthorizationManager.getInstance();
			manager.addOnCurrentUserChangedListener(this);
			currentUser = manager.getCurrentUser();
			if (currentUser != null)
				currentUser.addOnUpdateListener(this);
		
			refresh();
			// The posted refresh runs again once the current message on the view's queue has
			// finished, after the immediate one.
			post(new Runnable() {
				@Override
				public void run() {
					refresh();
				}
			});
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (!isInEditMode()) {
			AuthorizationManager manager = AuthorizationManager.getInstance();
			// Removes the same listeners that onAttachedToWindow added, so a detached view gets no
			// more callbacks.
			manager.removeOnCurrentUserChangedListener(this);
			if (currentUser != null)
				currentUser.removeOnUpdateListener(this);
		}
	}

	/**
	 * Locks or unlocks one widget in a way that suits its type, and throws for any type not
	 * handled here.
	 */
	private void setEditingEnabled(View view, boolean enabled)
	{
		if (view instanceof EditText)
		{
			final EditText editText = (EditText) view;
			// A locked EditText stays enabled but cannot take focus, so its text remains readable
			// and a tap shows this warning instead of the keyboard.
			OnClickListener denyClickListener = new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    MessageBox.show(R.string.error, R.string.profile_cannot_change , Icon.WARNING);
                }
			};
			if (enabled)
			{
				editText.setFocusable(true);
				editText.setFocusableInTouchMode(true);
				editText.setOnClickListener(null);
			} else {
				editText.setFocusable(false);
				editText.setFocusableInTouchMode(false);
				editText.setOnClickListener(denyClickListener);
			}
		}
		else if (view instanceof Spinner)
		{
			Spinner spinner = (Spinner) view;
			if (enabled)
			{
				spinner.setOnTouchListener(null);
			} else {
				// Returning true consumes every touch, so the dropdown never opens. The warning is
				// shown only on ACTION_UP, giving one message per tap.
				spinner.setOnTouchListener(new OnTouchListener() {
                    
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP)
                            MessageBox.show(R.string.error, R.string.profile_cannot_change , Icon.WARNING);
                        return true;
                    }
                });
			}
		}
		else if (view instanceof CheckBox)
		{
			CheckBox checkBox = (CheckBox) view;
			checkBox.setEnabled(enabled);
		}
		else if (view instanceof EditableView)
		{
			EditableView editableView = (EditableView) view;
			editableView.setEditingEnabled(enabled);
		}
		else if (view instanceof PhoneNumberEditView)
		{
			PhoneNumberEditView phoneEditView = (PhoneNumberEditView) view;
			phoneEditView.getEditText().setEnabled(enabled);
		}
		else
			throw new RuntimeException("Unknown view type: " + view.getClass().getSimpleName());
	}

	/**
	 * Copies the current user into the widgets with watchers muted, showing the activity bar's
	 * progress indicator until the copy is done.
	 */
	void refresh()
	{
		if(currentUser == null)
			return;
		isRefreshing = true;
		if (profileActivity != null)
			profileActivity.getActivityBar().setRefreshInProgress(isRefreshing);
		
		if (currentUser.isReminderActive())
		{
			warningContainer.setVisibility(View.VISIBLE);
			// The reminder is HTML; LinkMovementMethod makes the links in it clickable.
			warningText.setMovementMethod(LinkMovementMethod.getInstance());
			warningText.setText(Html.fromHtml(currentUser.getReminderObj().getText()));
		}
		else
			warningContainer.setVisibility(View.GONE);
			
		// An approved profile collapses the status section; an unapproved one expands it and shows
		// the hint.
		if (currentUser.isApproved())
		{
			confirmedContainer.setVisibility(View.VISIBLE);
			confirmedCheckmark.setVisibility(View.VISIBLE);
			confirmedTitle.setText(R.string.profile_confirmed);
			profileNotConfirmedContainer.setVisibility(View.GONE);
			confirmedHint.setVisibility(View.GONE);
			statusExpandable.collapse();
		} else {
			confirmedContainer.setVisibility(View.GONE);
			profileNotConfirmedContainer.setVisibility(View.VISIBLE);
			confirmedHint.setText(R.string.profile_not_confirmed_hint);	
			confirmedHint.setVisibility(View.VISIBLE);
			statusExpandable.expand();
		}
		
		// Editable values are rewritten only outside editing mode, so a background update cannot
		// erase what the user is typing.
		if (!isEditingProfile)
        {
			if (currentUser.getRegistrationState() != null)
			{
				registrationStateTextView.setText(currentUser.getRegistrationState());
				registrationStateTextView.setVisibility(View.VISIBLE);
			}
			else
			{
				registrationStateTextView.setVisibility(View.GONE);
			}
			
			// The login line shows the formatted phone number, or the email when no phone is
			// stored.
			if (!TextUtils.isEmpty(currentUser.getPhone()))
				loginView.setText(LocaleFactory.getInstance().getPhoneUtils().toDecoratedForm(currentUser.getPhone()));
			else
				loginView.setText(currentUser.getEmail());

			emailField.setText(currentUser.getEmail());
			surnameField.setText(currentUser.getSurname());
			nameField.setText(currentUser.getName());
            emergencyContactField.setText(currentUser.getEmergencyContactPerson());
            emergencyPhoneField.setText(currentUser.getEmergencyContactPhone());
			passportNumberField.setText(currentUser.getPassportNumber());
			addressField.setText(currentUser.getAddress());
			cardNumberField.setText(currentUser.getBankCardNumber());
            recommender1View.setRecommender(currentUser.getRecommender1());
			recommender2View.setRecommender(currentUser.getRecommender2());
            transportTypeView.setSelection(LocaleFactory.getInstance().getTransportTypeIndex(currentUser.getTransportType()));

		}
		
		faceCheckmark.setVisibility(currentUser.isPhotoUploaded(User.Photo.FACE) ? View.VISIBLE : View.INVISIBLE);

		loadPhoto(faceButton, User.Photo.FACE, R.drawable.photo_placeholder_face);

		// Recommender views are only ever locked here, when their recommender is read-only, and
		// never unlocked by this loop. Every other field follows User.isFieldEditable.
		for (Field field : fields.keySet()) {
			if (field == Field.RECOMMENDER_1)
			{
                Recommender recommender= recommender1View.getRecommender();
				if (recommender.isReadonly())
					setEditingEnabled(fields.get(field), false);
				continue;
			}
			if (field == Field.RECOMMENDER_2)
			{
                Recommender recommender = recommender2View.getRecommender();
				if (recommender.isReadonly())
					setEditingEnabled(fields.get(field), false);
				continue;
			}
			setEditingEnabled(fields.get(field), currentUser.isFieldEditable(field));
		}
		
		isRefreshing = false;
		if (profileActivity != null)
			profileActivity.getActivityBar().setRefreshInProgress(isRefreshing);
        updateAliPayState();
	}

	private void loadPhoto(ImageView view, User.Photo photo, int placeholderResId)
	{
		// An empty URL shows the placeholder directly; otherwise the image is loaded as a 48 dp
		// square, fitted inside, with the placeholder shown while it loads.
		if (TextUtils.isEmpty(currentUser.getPhotoUrl(photo)))
			view.setImageResource(placeholderResId);
		else {
			PicassoExtened.with(getContext(), AuthorizationManager.getInstance().getCurrentUser())
					.load(currentUser.getPhotoUrl(photo))
					.resize(DIPConvertor.dptopx(48), DIPConvertor.dptopx(48))
					.centerInside()
					.placeholder(placeholderResId).into(view);
		}
	}
	
	@Override
	public void onCurrentUserChanged(User newUser) {
		if (currentUser != null)
			currentUser.removeOnUpdateListener(this);
		currentUser = newUser;
		refresh();
		if (currentUser != null)
			currentUser.addOnUpdateListener(this);
	}

	@Override
	public void onUpdateStrated(Updatable updated) {
		if (profileActivity.getActivityBar() != null) {
			profileActivity.getActivityBar().setRefreshInProgress(true);
		}
	}

	@Override
	public void onUpdateComplete(Updatable updated) {
		// Reloads the widgets before hiding the progress indicator, so the indicator stays on
		// until the new values are shown.
		refresh();
		if (profileActivity.getActivityBar() != null) {
			profileActivity.getActivityBar().setRefreshInProgress(false);
		}
	}

	@Override
	public void onUpdateFailed(Updatable updated, Consts.Errors error) {
		// Only hides the indicator, so the widgets keep their previous values.
		if (profileActivity.getActivityBar() != null) {
			profileActivity.getActivityBar().setRefreshInProgress(false);
		}
	}

	@Override
	public void refreshClicked() {
		// Starts a reload of the current user; the result arrives through onUpdateComplete or
		// onUpdateFailed, as long as this view is registered as a listener.
		User currentUser = AuthorizationManager.getInstance().getCurrentUser();
		if (currentUser != null)
			currentUser.update();
	}

	public void setProfileActivity(ProfileActivity profileActivity) {
		this.profileActivity = profileActivity;
	}

    private class OnPhotoClickListener implements OnClickListener
    {
        private User.Photo photo;
        public OnPhotoClickListener(User.Photo photo)
        {
            this.photo = photo;
        }

        @Override
        public void onClick(View v)
        {
            selectImage(photo);
        }
    }

    /**
     * Shows the payment banner only when the user has payment data and AliPayManager rates it
     * PENDING or PAYABLE, comparing the last successful payment id stored on the device with the
     * user's current one.
     */
    private void updateAliPayState()
    {
        if (currentUser.getAliPayPaymentData() == null)
        {
            aliPayContainer.setVisibility(View.GONE);
        }
        else
        {
            String pendingAliPayPaymentId = AliPayManager.getLastSuccessPaymentId(getContext());
            String currentAliPayPaymentId = currentUser.getAliPayPaymentData().getAliPayPaymentId();
            AliPayPaymentStatus aliPayPaymentStatus = AliPayManager.getStatus(pendingAliPayPaymentId, currentAliPayPaymentId);
            switch (aliPayPaymentStatus)
            {
                case PENDING:
                    aliPayContainer.setVisibility(View.VISIBLE);
                    break;
                case PAYABLE:
                    aliPayContainer.setVisibility(View.VISIBLE);
                    break;
                case EMPTY:
                    aliPayContainer.setVisibility(View.GONE);
                    break;
            }
            // The debt text is set whenever payment data exists, including when the status hides
            // the banner.
            aliPayDebtDescription.setText(AliPayManager.getAlipayDisplayMessage(getContext(),
                    currentUser));
        }
    }
}
