/*
 * Shows a contact name with up to two phone numbers; a tap calls, the SMS button sends a message,
 * and a long press offers copy or call. setContact from an Address uses its person and single
 * phone and keeps the address for call tracking, while the three-string form sets two numbers and
 * clears the address. Both end in refresh, which sets visibility from the stored values. Calls and
 * SMS share selectPhone, which asks the user to pick a number unless there is exactly one.
 */
package com.zenberel.delivery.ui.orders;

import android.content.Context;
import android.graphics.Color;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenberel.delivery.Analytics;
import com.zenberel.delivery.R;
import com.zenberel.delivery.localization.LocaleFactory;
import com.zenberel.delivery.model.Address;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.ui.alerts.DAlertDialog;
import com.zenberel.delivery.ui.alerts.Icon;
import com.zenberel.delivery.ui.alerts.MessageBox;
import com.zenberel.delivery.ui.alerts.Messenger;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.PhoneCallsTracker;

import java.util.ArrayList;
import java.util.List;

public class ContactView extends LinearLayout implements View.OnLongClickListener {
	private String name;
	private String phoneNumber;
	private String phoneNumberAlt;
	private Address address;

	private ViewGroup phoneContainer;
	private TextView contactNameView;
	private TextView contactPhoneView;
	private View contactDivider;
	private View smsButton;
	private View phoneIcon;

	public ContactView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		phoneContainer = (ViewGroup) findViewById(R.id.phoneContainer);
		phoneIcon = findViewById(R.id.phoneIcon);
		contactPhoneView = (TextView) findViewById(R.id.contactPhone);
		contactNameView = (TextView) findViewById(R.id.contactName);
		contactDivider = findViewById(R.id.contactDivider);
		smsButton = findViewById(R.id.smsButton);

		phoneContainer.setOnLongClickListener(this);
		phoneContainer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				call();
			}
		});

		smsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendSms();
			}
		});
	}

	public void setContact(Address address) {
		this.address = address;
		this.name = address.getPerson();
		this.phoneNumber = address.getPhone();
		// Address contacts carry a single number.
		this.phoneNumberAlt = null;

		refresh();
	}

	public void setContact(String name, String phoneNumber, String phoneNumberAlt) {
		// Cleared so calls to these numbers are not tracked against an earlier address.
		this.address = null;
		this.name = name;
		this.phoneNumber = phoneNumber;
		this.phoneNumberAlt = phoneNumberAlt;

		refresh();
	}

	private void refresh() {
		// The alternate number alone does not keep the block visible; the name or the primary
		// number must be non-empty.
		if (TextUtils.isEmpty(name) && TextUtils.isEmpty(phoneNumber)) {
			phoneContainer.setVisibility(View.GONE);
			contactDivider.setVisibility(View.GONE);
			smsButton.setVisibility(View.GONE);
		} else {
			phoneContainer.setVisibility(View.VISIBLE);

			contactNameView.setVisibility(TextUtils.isEmpty(name) ? View.GONE : View.VISIBLE);

			List<String> phones = getDecoratedPhones();

			// With no numbers the container is disabled and the phone icon made INVISIBLE, keeping
			// its space, while divider and SMS button are removed.
			if (phones.size() == 0) {
				contactPhoneView.setVisibility(View.GONE);
				phoneContainer.setEnabled(false);
				phoneIcon.setVisibility(View.INVISIBLE);
				contactDivider.setVisibility(View.GONE);
				smsButton.setVisibility(View.GONE);
			} else {
				contactPhoneView.setVisibility(View.VISIBLE);
				phoneContainer.setEnabled(true);
				phoneIcon.setVisibility(View.VISIBLE);
				contactDivider.setVisibility(View.VISIBLE);
				smsButton.setVisibility(View.VISIBLE);
			}

			contactNameView.setText(name);

			// Numbers are joined one per line: two numbers give the first, a line break, then the
			// second.
			StringBuilder builder = new StringBuilder();
			for (String decoratedPhone: phones) {
				if (builder.length() > 0) {
					builder.append('\n');
				}
				builder.append(decoratedPhone);
			}
			contactPhoneView.setText(builder.toString());
		}
	}

	/**
	 * Builds a dialog with copy and call entries; returning true consumes the long press so the
	 * container's click handler does not also place a call.
	 */
	@Override
	public boolean onLongClick(View v) {
		Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
		builder.setTitle(R.string.select_action);

		LinearLayout buttons = new LinearLayout(getContext());
		buttons.setOrientation(LinearLayout.VERTICAL);

		TextView copyButton = new TextView(getContext());
		copyButton.setText(R.string.copy);
		copyButton.setMinHeight(DIPConvertor.dptopx(48));
		copyButton.setPadding(DIPConvertor.dptopx(8), 0, DIPConvertor.dptopx(8), 0);
		copyButton.setGravity(Gravity.CENTER_VERTICAL);
		copyButton.setTextColor(getContext().getResources().getColor(R.color.text_dark_gray));
		copyButton.setBackgroundResource(R.drawable.list_selector);

		buttons.addView(copyButton);

		TextView callButton = new TextView(getContext());
		callButton.setText(R.string.call);
		callButton.setMinHeight(DIPConvertor.dptopx(48));
		callButton.setPadding(DIPConvertor.dptopx(8), 0, DIPConvertor.dptopx(8), 0);
		callButton.setGravity(Gravity.CENTER_VERTICAL);
		callButton.setTextColor(getContext().getResources().getColor(R.color.text_dark_gray));
		callButton.setBackgroundResource(R.drawable.list_selector);

		buttons.addView(callButton);

		final DAlertDialog alert = new DAlertDialog(getContext(), builder.create(), buttons);
		alert.show();

		// Listeners are attached after show; the copied text is the displayed text, so with two
		// numbers both are copied with their line break.
		copyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				@SuppressWarnings("deprecation")
				ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(contactPhoneView.getText());

				alert.dismiss();
			}
		});

		callButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alert.dismiss();
				call();
			}
		});

		return true;
	}

	/**
	 * Lets call and SMS reuse the same number choice.
	 */
	private interface OnPhoneSelectedListener {
		void onPhoneSelected(String phone);
	}

	/**
	 * Returns the primary then the alternate number, each in the locale's decorated form, skipping
	 * empty ones, so the list has 0, 1 or 2 entries.
	 */
	private List<String> getDecoratedPhones() {
		List<String> phones = new ArrayList<String>();

		if (!TextUtils.isEmpty(this.phoneNumber)) {
			phones.add(LocaleFactory.getInstance().getPhoneUtils().toDecoratedForm(this.phoneNumber));
		}

		if (!TextUtils.isEmpty(this.phoneNumberAlt)) {
			phones.add(LocaleFactory.getInstance().getPhoneUtils().toDecoratedForm(this.phoneNumberAlt));
		}

		return phones;
	}

	private void selectPhone(final OnPhoneSelectedListener listener) {
		final List<String> phones = getDecoratedPhones();

		// Zero numbers also reach the dialog branch with an empty list; refresh disables the
		// container and hides the SMS button in that case.
		if (phones.size() == 1) {
			listener.onPhoneSelected(phones.get(0));
		} else {
			ListView optionsView = new ListView(getContext());
			optionsView.setBackgroundColor(Color.TRANSPARENT);
			optionsView.setCacheColorHint(Color.TRANSPARENT);

			optionsView.setAdapter(new ArrayAdapter<String>(getContext(),
					R.layout.simple_list_item_2, phones));

			Messenger.MessageBuilder messageBuilder = new Messenger.MessageBuilder();
			messageBuilder.setTitle(R.string.select_phone_number);
			messageBuilder.setPositiveButton(R.string.cancel, null);

			final DAlertDialog dialog = new DAlertDialog(getContext(), messageBuilder.create(), optionsView);
			dialog.show();
			optionsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// position indexes the same list the adapter shows.
					listener.onPhoneSelected(phones.get(position));
					dialog.dismiss();
				}
			});
		}
	}

	private void callNumber(String number) {
		// The number passed on is the decorated form. A false result shows a warning; on success
		// the call is tracked and reported to analytics only when the contact came from an
		// Address.
		if (!LocaleFactory.getInstance().getPhoneUtils().call(getContext(), number)) {
			MessageBox.show(R.string.no_phone, Icon.WARNING);
		} else if (address != null) {
			PhoneCallsTracker.getInstance().trackCallParams(getContext(), number, address.getId());

			// Засылаем информацию о вызове в Аналитику
			Analytics.trackAddressCall(getContext(), AuthorizationManager.getInstance().getCurrentUser(), address.getId(), number);
		}
	}

	private void call() {
		selectPhone(new OnPhoneSelectedListener() {
			@Override
			public void onPhoneSelected(String phone) {
				callNumber(phone);
			}
		});
	}

	private void sendSmsToNumber(String number) {
		// Unlike calls, sending an SMS is not tracked.
		if (!LocaleFactory.getInstance().getPhoneUtils().sendSms(getContext(), number)) {
			MessageBox.show(R.string.no_phone, Icon.WARNING);
		}
	}

	private void sendSms() {
		selectPhone(new OnPhoneSelectedListener() {
			@Override
			public void onPhoneSelected(String phone) {
				sendSmsToNumber(phone);
			}
		});
	}
}
