/*
 * Shows a phone field for inviting a friend and lists the current user's referrals, one inflated
 * cell per referral. While attached to a window, it listens both for the signed-in user changing
 * and for that user finishing an update, and rebuilds the referral list on either event. The
 * invite button passes the click on to ProfileActivity.inviteFriend. The typed number is read back
 * through getPhone.
 */
package com.zenberel.delivery.ui.profile;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenberel.delivery.R;
import com.zenberel.delivery.localization.LocaleFactory;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.Referral;
import com.zenberel.delivery.model.Updatable;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.utils.ButtonPlus;
import com.zenberel.utils.ContextClickHelper;
import com.zenberel.utils.PhoneNumberEditView;

import java.util.ArrayList;

public class InviteView extends ScrollView implements AuthorizationManager.OnCurrentUserChangedListener, Updatable.OnUpdateListener
{
	/** Outside SelectImageUtils' 1000..1004 and the other fields' default 0. */
	private static final int PICK_CONTACT_REQUEST = 1100;

	private PhoneNumberEditView phoneField;

	private LinearLayout referralsOuterContainer;
	private LinearLayout referralsInnerContainer;
	private ButtonPlus inviteButton;

	public InviteView(Context c, AttributeSet as)
	{
		super(c, as);

		// In the layout editor preview the AuthorizationManager singleton is not touched, so the
		// view can render without app state.
		if (!isInEditMode()) {
			AuthorizationManager manager = AuthorizationManager.getInstance();
			currentUser = manager.getCurrentUser();
		}
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		phoneField = (PhoneNumberEditView)findViewById(R.id.phoneField);
		phoneField.setPhoneCode(LocaleFactory.getInstance().getPhonePrefix());
		// The friend's number may be picked from the contacts. The picker's result reaches every
		// phone field of ProfileActivity, so this one answers only to its own request code.
		phoneField.setRequestCode(PICK_CONTACT_REQUEST);
		phoneField.setContactPickerEnabled(true);
		phoneField.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard is hidden on Next, Done or a hardware Enter key-down; key-up events
				// and other actions are ignored.
				if (actionId == EditorInfo.IME_ACTION_NEXT ||
						actionId == EditorInfo.IME_ACTION_DONE ||
						((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN))) {
					InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(phoneField.getWindowToken(), 0);
				}
				// Returning false leaves the action unconsumed, so the field's default
				// editor-action handling still runs.
				return false;
			}
		});

		referralsOuterContainer = (LinearLayout) findViewById(R.id.referralsOuterContainer);
		referralsInnerContainer = (LinearLayout) findViewById(R.id.referralsInnerContainer);

		inviteButton = (ButtonPlus) findViewById(R.id.inviteButton);

		inviteButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(final View v) {
				// The runnable casts the context to ProfileActivity and hands it the clicked view,
				// so this view expects to be hosted in that activity.
				ContextClickHelper.click(getContext(), ProfileActivity.class, new Runnable()
				{
					@Override
					public void run() {
						((ProfileActivity)getContext()).inviteFriend(v);
					}
				});
			}
		});
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (!isInEditMode())
		{
			AuthorizationManager manager = AuthorizationManager.getInstance();
			// Registered here and removed in onDetachedFromWindow, so the manager holds this view
			// only while it is on screen.
			manager.addOnCurrentUserChangedListener(this);

			// The user is read again because it may have changed while the view was detached and
			// not listening.
			currentUser = manager.getCurrentUser();
			if (currentUser != null)
				currentUser.addOnUpdateListener(this);

			refresh();
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if (!isInEditMode())
		{
			// Mirrors onAttachedToWindow; without it the manager and the user would keep
			// referencing a detached view.
			AuthorizationManager.getInstance().removeOnCurrentUserChangedListener(this);
			if (currentUser != null)
				currentUser.removeOnUpdateListener(this);
		}
	}

	private User currentUser;

	/**
	 * With no user, nothing changes. With an empty referral list, the whole section is hidden.
	 * Otherwise, every cell is removed and rebuilt, so calling this repeatedly never duplicates
	 * rows.
	 */
	private void refresh()
	{
		if (currentUser != null)
		{
			if (currentUser.getReferrals().size() == 0) {
				referralsOuterContainer.setVisibility(GONE);
			} else {
				referralsOuterContainer.setVisibility(VISIBLE);

				referralsInnerContainer.removeAllViews();
				LayoutInflater inflater = LayoutInflater.from(getContext());

				// Iterating over a copy keeps the loop independent of changes to the user's list
				// while cells are being built.
				for (Referral referral : new ArrayList<Referral>(currentUser.getReferrals())) {
					// Inflating with attachToRoot false applies the container's layout params but
					// returns the cell itself, which is then added explicitly.
					ReferralView view = (ReferralView) inflater.inflate(R.layout.referral_cell, referralsInnerContainer, false);
					view.setReferral(referral);
					referralsInnerContainer.addView(view);
				}
			}
		}
	}

	@Override
	public void onCurrentUserChanged(User newUser)
	{
		// The old user is unhooked before the swap, so its later updates no longer refresh this
		// view.
		if (currentUser != null)
			currentUser.removeOnUpdateListener(this);

		currentUser = newUser;

		refresh();

		if (currentUser != null)
			currentUser.addOnUpdateListener(this);
	}

	@Override
	public void onUpdateStrated(Updatable item) { }

	@Override
	public void onUpdateComplete(Updatable item)
	{
		// Only a completed update rebuilds the list; a started or failed update leaves the shown
		// referrals as they were.
		refresh();
	}

	@Override
	public void onUpdateFailed(Updatable item, Consts.Errors error) { }

	public String getPhone()
	{
		return phoneField.getText().toString();
	}
}
