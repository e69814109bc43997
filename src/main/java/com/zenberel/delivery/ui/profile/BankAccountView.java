/*
 * Edits a bank identifier (BIC) and an account number, and checks both against the server while
 * the user types. Two Checker instances each tie a field to its checkmark and progress views. The
 * BIC check runs at 9 characters and, on success, fills the bank name and correspondent account
 * labels through a state listener. The account check also requires a qualifying BIC, and it is
 * re-run whenever the BIC text changes. The first user keystroke notifies editing listeners once,
 * until stopEditing resets it; setBankInfo loads values with refreshing set, so loading does not
 * count as an edit.
 */
package com.zenberel.delivery.ui.profile;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenberel.delivery.R;
import com.zenberel.delivery.model.BankInfo;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.Response;
import com.zenberel.delivery.model.server.Server;
import com.zenberel.delivery.ui.alerts.Icon;
import com.zenberel.delivery.ui.alerts.MessageBox;
import com.zenberel.utils.Observer;
import com.zenberel.utils.ParseUtils;

public class BankAccountView extends LinearLayout implements EditableView {
	private EditText bankAccountField;
	private EditText bankIdField;
	/**
	 * True from the first user change until stopEditing; it ensures onEditingBegan fires only once
	 * per editing session.
	 */
	private boolean editing;
	/**
	 * Set only while refresh writes text programmatically, so the shared watcher does not treat
	 * that text as user input.
	 */
	private boolean refreshing;
	private Observer<OnEditingListener> editingObserver = new Observer<OnEditingListener>();
	private Checker bicChecker;
	private TextView bankNameView;
	private TextView bankKsView;
	/**
	 * bankName and bankKs are written by the BIC checker's isValid on success and read by its
	 * state listener when the state is VERIFIED.
	 */
	private String bankName;
	private String bankKs;
	private Checker bankAccountChecker;
	/**
	 * Private copy of the bank data; getBankInfo overwrites its two values from the fields and
	 * returns this same instance.
	 */
	private BankInfo bankInfo = new BankInfo();

	public BankAccountView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.bank_account_view, this);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// In the layout editor nothing is looked up or wired, so every field here stays null.
		if (!isInEditMode()) {
			bankAccountField = (EditText) findViewById(R.id.bankAccountField);
			bankIdField = (EditText) findViewById(R.id.bankIdField);
			bankNameView = (TextView) findViewById(R.id.bankNameView);
			bankKsView = (TextView) findViewById(R.id.bankKsView);
			// Shared by both fields, so typing in either one begins editing.
			TextWatcher editTextWatcher = new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (!refreshing) {
						startEditing();
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			};
			bankAccountField.addTextChangedListener(editTextWatcher);

			bankAccountField.addTextChangedListener(new BankAccountTextWatcher(bankAccountField));

			bankIdField.addTextChangedListener(editTextWatcher);

			bicChecker = new Checker(bankIdField,
					(ImageView) findViewById(R.id.bankIdCheckmark),
					(ProgressBar) findViewById(R.id.bankIdProgress)) {
				@Override
				public boolean shouldCheckInput(String input) {
					// Only the length is tested here; isBankIdValid adds the digits-only rule.
					return input.length() == 9;
				}

				@Override
				public boolean isValid(String input) throws Exception {
					// On success this stores name and corr_acc as a side effect for the state
					// listener below. The return value is just the request's success flag.
					Response response = Server.postRequest(Consts.Methods.CHECK_BIC, null,
						"code", input
					);
					if (response.isSuccessful()) {
						bankName = ParseUtils.objToStr(response.getJsonObject().get("name"));
						bankKs = ParseUtils.objToStr(response.getJsonObject().get("corr_acc"));
					}
					return response.isSuccessful();
				}
			};
			bicChecker.getObserver().addStrongListener(new Checker.OnStateChangeListener() {
				@Override
				public void onStateChanged(Checker.State newState) {
					String namePrefix = getResources().getString(R.string.bank_name_prefix);
					String ksPrefix = getResources().getString(R.string.bank_ks_prefix);
					// Any state other than VERIFIED resets both labels to the prefix followed by
					// "-".
					if (newState == Checker.State.VERIFIED) {
						bankNameView.setText(namePrefix + " " + bankName);
						bankKsView.setText(ksPrefix + " " + bankKs);
					} else {
						bankNameView.setText(namePrefix + " -");
						bankKsView.setText(ksPrefix + " -");
					}
				}
			});
			// Called only after the state listener is attached, so the state it produces is
			// reflected in the bank labels.
			bicChecker.notifyRulesChanged();

			bankAccountChecker = new Checker(bankAccountField,
					(ImageView) findViewById(R.id.bankAccountCheckmark),
					(ProgressBar) findViewById(R.id.bankAccountCheckProgress)) {
				@Override
				public boolean shouldCheckInput(String input) {
					// The regex accepts exactly 20 digits with any non-digit characters around
					// them. For example, "1234 5678 9012 3456 7890" qualifies, but only if the BIC
					// field also has 9 characters.
					return bicChecker.shouldCheckInput(bankIdField.getText().toString()) &&
						input.matches("^\\D*(?:\\d\\D*){20}$");
				}

				@Override
				public boolean isValid(String input) throws Exception {
					// The BIC is sent as typed, while the account is reduced to its digits. The
					// result is the server's "valid" flag, and a failed request counts as invalid.
					Response response = Server.postRequest(Consts.Methods.CHECK_ACCOUNT, null,
						"bic", bankIdField.getText().toString(),
						"account", input.replaceAll("\\D", "")
					);
					if (response.isSuccessful()) {
						return ParseUtils.objToBoolean(response.getJsonObject().get("valid"));
					} else {
						return false;
					}
				}
			};
			bankIdField.addTextChangedListener(new TextWatcher() {
				// Captured at wiring time. The account check is re-run only when the BIC string
				// really differs, since that check depends on the BIC.
				private String previousBankId = bankIdField.getText().toString();

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					if (!previousBankId.equals(s.toString())) {
						previousBankId = s.toString();
						bankAccountChecker.notifyRulesChanged();
					}
				}
			});
			bankAccountChecker.notifyRulesChanged();

			bankIdField.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						// The explanation dialog appears each time the BIC field gains focus, not
						// just the first time.
						MessageBox.show(R.string.dialog_bic_description_title, R.string.dialog_bic_description_text);
					}
				}
			});
		}
	}

	/**
	 * A disabled field cannot take focus, so the keyboard cannot open, and a tap shows a warning
	 * instead. Enabling clears that click listener again.
	 */
	private void setEditTextEnabled(EditText editText, boolean enabled) {
		if (enabled) {
			editText.setFocusable(true);
			editText.setFocusableInTouchMode(true);
			editText.setOnClickListener(null);
		} else {
			editText.setFocusable(false);
			editText.setFocusableInTouchMode(false);
			editText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MessageBox.show(R.string.error, R.string.profile_cannot_change, Icon.WARNING);
				}
			});
		}
	}

	@Override
	public void setEditingEnabled(boolean enabled) {
		setEditTextEnabled(bankIdField, enabled);
		setEditTextEnabled(bankAccountField, enabled);
	}

	/**
	 * refreshing covers both setText calls so startEditing is skipped. The BIC field's own
	 * afterTextChanged still runs and can re-trigger the account check.
	 */
	private void refresh() {
		refreshing = true;
		bankIdField.setText(bankInfo.getBankId());
		bankAccountField.setText(bankInfo.getBankAccount());
		refreshing = false;
	}

	public boolean isBankIdValid() {
		String bankId = bankIdField.getText().toString();
		// An empty BIC counts as valid. Otherwise it must be 9 digits and not INVAID, so unchecked
		// or in-progress states pass. For example, "" gives true and "04452" gives false.
		return bankId.length() == 0 || (TextUtils.isDigitsOnly(bankId) && bankId.length() == 9
				&& bicChecker.getCurrentState() != Checker.State.INVAID);
	}

	public boolean isBankAccountValid() {
		String bankAccount = bankAccountField.getText().toString();
		// Only hyphens and spaces are stripped. For example, "1234-5678-9012-3456-7890" becomes 20
		// characters and passes unless the checker state is INVAID; any other separator would
		// count toward the length.
		bankAccount = bankAccount.replace("-", "").replace(" ", "");
		return bankAccount.length() == 0
				|| (!TextUtils.isEmpty(bankAccount) && bankAccount.length() == 20
				&& bankAccountChecker.getCurrentState() != Checker.State.INVAID);
	}

	public boolean isBankInfoValid() {
		return isBankIdValid() && isBankAccountValid();
	}

	public BankInfo getBankInfo() {
		// Returns the shared internal instance, so a later call overwrites what an earlier caller
		// received.
		bankInfo.setBankId(bankIdField.getText().toString());
		bankInfo.setBankAccount(bankAccountField.getText().toString());
		return bankInfo;
	}

	public void setBankInfo(BankInfo bankInfo) {
		// A null argument is stored as an empty BankInfo, and the stored value is a new BankInfo
		// built from the argument rather than the argument itself.
		if (bankInfo == null) {
			bankInfo = new BankInfo();
		}
		this.bankInfo = new BankInfo(bankInfo);
		refresh();
	}

	private void startEditing() {
		if (!editing) {
			editing = true;
			// Listeners are notified only on the transition from not editing to editing.
			for (OnEditingListener listener : editingObserver.getListeners()) {
				listener.onEditingBegan(this);
			}
		}
	}

	public boolean isEditing() {
		return editing;
	}

	public void stopEditing() {
		// Only clears the flag, without notifying anyone, so the next user change starts a new
		// editing session.
		editing = false;
	}

	@Override
	public Observer<OnEditingListener> getEditingObserver() {
		return editingObserver;
	}
}
