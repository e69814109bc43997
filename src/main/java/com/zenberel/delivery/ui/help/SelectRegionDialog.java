/*
 * Shows a modal region picker. It first fetches the region list in the background behind a
 * progress dialog, then builds a scrolling dialog with one radio button per region, with the
 * current region pre-checked. Tapping a button, or pressing OK, looks the checked id up in
 * Region.getRegions() and passes the match to setCurrentRegion. That method switches region in the
 * background only when the id differs, and reports the outcome to the optional
 * RegionSelectedListener. An extra "not listed above" entry, added only when custom regions are
 * enabled and the caller passes shouldUnselect, opens SelectCustomRegionActivity instead.
 */
package com.zenberel.delivery.ui.help;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import com.zenberel.delivery.DApplication;
import com.zenberel.delivery.R;
import com.zenberel.delivery.localization.LocaleFactory;
import com.zenberel.delivery.model.Region;
import com.zenberel.delivery.ui.BaseActivity;
import com.zenberel.delivery.ui.alerts.DAlertDialog;
import com.zenberel.delivery.ui.alerts.DProgressDialog;
import com.zenberel.delivery.ui.alerts.MessageBox;
import com.zenberel.delivery.ui.alerts.Messenger;
import com.zenberel.delivery.ui.util.SelectCustomRegionActivity;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.InternetConnection;

public class SelectRegionDialog {
	/**
	 * Preference flag written as false when the user chooses the custom-region route.
	 */
	private static final String SET_REGION_SHOWN = "setRegionShown";
	/**
	 * Radio button id of the "not listed above" entry. The checked-id listener tests for it before
	 * any region lookup, so it must not equal a real region id.
	 */
	private static final int  NOT_LISTED_ABOVE_REGION_ID = -3;


	/**
	 * Same as show(context, false, listener), so the "not listed above" entry is never added.
	 */
	public static void show(final Context context,final RegionSelectedListener listener) {
		SelectRegionDialog.loadRegions(context, false, listener);
	}

	public static void show(final Context context, boolean shouldUnselect, final RegionSelectedListener listener) {
		SelectRegionDialog.loadRegions(context, shouldUnselect, listener);
	}

	private static void  loadRegions(final Context context, final boolean shouldUnselect, final RegionSelectedListener listener) {
		// With no active connection nothing is shown and the listener is never called.
		if (InternetConnection.isConnectionActive(context) == false) {
			return;
		}

		final DProgressDialog progressDialog= DProgressDialog.show(context, context.getString(R.string.please_wait), context.getString(R.string.loading));
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				Region.loadRegions();
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				progressDialog.dismiss();

				// A null region list counts as a failed load. The picker is built only from a
				// non-null list.
				if (Region.getRegions() != null) {
					showSelectRegionDialog(context, shouldUnselect, listener);
				} else {
					MessageBox.show(R.string.error,R.string.failed_to_load_regions);
				}

				// Runs after the dialog or error box has been shown, so the superclass hook sees
				// the finished state.
				super.onPostExecute(aVoid);
			}
		};

		task.execute();
	}

	private static void  showSelectRegionDialog(final Context context, boolean shouldUnselect, final RegionSelectedListener listener) {
		RadioGroup radioGroup = new RadioGroup(context);
		Messenger.Message message = new Messenger.MessageBuilder()
				.setTitle(R.string.select_region_dialog_title)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Finds the region whose id equals the checked button id. If none matches,
						// for example when nothing is checked and the group reports -1, the loop
						// ends without switching region or calling the listener.
						for(Region region : Region.getRegions()) {
							if(region.getId() == radioGroup.getCheckedRadioButtonId()) {
								setCurrentRegion(BaseActivity.getCurrentActivity(), region, listener);
								break;
							}
						}
					}
				})
				.setCancelable(false)
				.create();

		radioGroup.setOrientation(RadioGroup.VERTICAL);
		for(int i=0; i<Region.getRegions().size(); i++) {
			Region region = Region.getRegions().get(i);
			RadioButton radioButton = getRadioButton(context, region.getName(), region.getId());
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			radioGroup.addView(radioButton, layoutParams);
		}
		// The extra entry always goes last, below every real region.
		if(LocaleFactory.getInstance().isCustomRegionEnabled() && shouldUnselect) {
			RadioButton radioButton = getRadioButton(context, context.getResources().getString(R.string.region_not_listed_above), NOT_LISTED_ABOVE_REGION_ID);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			radioGroup.addView(radioButton, layoutParams);
		}

		ScrollView scrollView = new ScrollView(context);
		scrollView.addView(radioGroup);

		final DAlertDialog alertDialog = new DAlertDialog(context, message, scrollView);

		// The listener is attached only after all buttons are added and pre-checked, so
		// pre-checking the current region does not fire it. Any later tap dismisses the dialog and
		// acts at once, without waiting for OK.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				alertDialog.dismiss();
				if(checkedId == NOT_LISTED_ABOVE_REGION_ID){
					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
					// commit writes synchronously, so the flag is stored before the custom-region
					// screen starts.
					sharedPreferences.edit().putBoolean(SET_REGION_SHOWN, false).commit();
					Intent intent = new Intent(BaseActivity.getCurrentActivity(), SelectCustomRegionActivity.class);
					// CLEAR_TOP reuses an existing SelectCustomRegionActivity in the task and
					// closes activities above it.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					BaseActivity.getCurrentActivity().startActivity(intent);
				}else {
					for (Region region : Region.getRegions()) {
						if (region.getId() == radioGroup.getCheckedRadioButtonId()) {
							setCurrentRegion(BaseActivity.getCurrentActivity(), region, listener);
							return;
						}
					}
				}
			}
		});

		alertDialog.show();
	}

	@NonNull
	private static RadioButton getRadioButton(Context context, String name, int regionId) {
		RadioButton radioButton = new AppCompatRadioButton(context);
		radioButton.setId(regionId);
		radioButton.setText(name);
		radioButton.setTextColor(ContextCompat.getColor(context, R.color.text_dark_gray));
		radioButton.setTextSize(16);
		// Only the button whose id equals the current region's id starts checked. With no current
		// region, every button starts unchecked.
		radioButton.setChecked(Region.getCurrentRegion() != null && Region.getCurrentRegion().getId() == regionId);
		// Left and vertical padding are given in dp and converted to pixels; right padding is
		// zero.
		radioButton.setPadding(DIPConvertor.dptopx(32), DIPConvertor.dptopx(6), 0, DIPConvertor.dptopx(6));
		return radioButton;
	}

	private static void setCurrentRegion(final Context context, final Region region, final RegionSelectedListener listener) {
		// Example: if the current region id is 4 and region 4 is picked, nothing is changed and
		// only onRegionUnchanged runs, with no background work. Having no current region always
		// counts as a change.
		boolean currentRegionChanged = Region.getCurrentRegion() == null || Region.getCurrentRegion().getId() != region.getId();

		if (!currentRegionChanged) {
			if (listener != null) {
				listener.onRegionUnchanged();
			}
		} else {
			final DProgressDialog progressDialog= DProgressDialog.show(context, context.getString(R.string.please_wait), context.getString(R.string.changing_region));
			AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(Void... params) {
					// Region.setCurrentRegion runs off the main thread, and its boolean picks both
					// the listener callback and the user feedback below.
					return Region.setCurrentRegion(region);
				}

				@Override
				protected void onPostExecute(Boolean result) {
					progressDialog.dismiss();

					// The listener hears the outcome before the toast or error box is shown. A
					// null listener still gets that user feedback.
					if(listener != null) {
						if (result) {
							listener.onRegionChanged(region);
						} else {
							listener.onRegionChangeFailed();
						}
					}

					if (result) {
						// The toast uses the application instance, so it does not depend on the
						// dialog's context.
						Toast.makeText(DApplication.getInstance(), DApplication.getInstance().getString(R.string.region_was_changed, region.getName()), Toast.LENGTH_SHORT).show();
					} else {
						MessageBox.show(R.string.error, R.string.region_change_failed);
					}
				}
			};

			task.execute();
		}
	}
	public interface RegionSelectedListener {
		void onRegionChanged(Region region);

		void onRegionUnchanged();

		void onRegionChangeFailed();
	}
}
