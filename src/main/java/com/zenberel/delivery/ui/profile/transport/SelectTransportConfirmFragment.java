/*
 * Confirms one transport type chosen inside a group before the number step. It shows the group
 * description as the title, along with the type's name, image and limits. For a type equal to
 * TransportType.getAnotherType it instead shows model, volume and tonnage inputs, which must all
 * be filled and are copied into the type before moving on. The next button pushes
 * SelectTransportNumberFragment, and the back button uses the activity's back handling.
 * startFragment creates the fragment and supplies both required arguments.
 */
package com.zenberel.delivery.ui.profile.transport;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenberel.delivery.Analytics;
import com.zenberel.delivery.DApplication;
import com.zenberel.delivery.R;
import com.zenberel.delivery.model.TransportType;
import com.zenberel.utils.SuffixEditText;

public class SelectTransportConfirmFragment extends BaseTransportFragment {

	private static final String ARGS_TRANSPORT_TYPE = "ARGS_TRANSPORT_TYPE";
	private static final String ARGS_TRANSPORT_GROUP_DESCRIPTION = "ARGS_TRANSPORT_GROUP_DESCRIPTION";

	private SuffixEditText model;
	private SuffixEditText volume;
	private SuffixEditText tonnage;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.select_transport_confirm_fragment, container, false);

		// Reported through the parent activity, which drops repeats, so returning to this screen
		// does not count the event twice.
		trackEvent(Analytics.TransportEvent.COURIER_VEHICLES);

		String transportGroupDescription = getArguments().getString(ARGS_TRANSPORT_GROUP_DESCRIPTION);
		final TransportType transportType = (TransportType) getArguments().getSerializable(ARGS_TRANSPORT_TYPE);

		// Both arguments come from startFragment; if either is missing, the fragment was built
		// another way and fails at once.
		if (transportType == null)
			throw new RuntimeException("Fragment must have arg \"ARGS_TRANSPORT_TYPE\"");
		if (transportGroupDescription == null)
			throw new RuntimeException("Fragment must have arg \"ARGS_TRANSPORT_GROUP_DESCRIPTION\"");

		TextView titleView = (TextView) root.findViewById(R.id.titleView);
		// The title is upper-cased with the default locale.
		titleView.setText(transportGroupDescription.toUpperCase());

		TextView nameTextView = (TextView) root.findViewById(R.id.nameView);
		TextView volumeTextView = (TextView) root.findViewById(R.id.volumeView);
		TextView tonnageTextView = (TextView) root.findViewById(R.id.tonnageView);
		ImageView image = (ImageView) root.findViewById(R.id.imageView);
		View anotherTransportView = root.findViewById(R.id.another_transport_view);
		model = (SuffixEditText) root.findViewById(R.id.model);
		volume = (SuffixEditText) root.findViewById(R.id.volume);
		tonnage = (SuffixEditText) root.findViewById(R.id.tonnage);

		tonnage.setSuffix(getString(R.string.weight_short));
		volume.setSuffix(getString(R.string.volume_unit));

		nameTextView.setText(transportType.getName());
		// The drawable is looked up by name, "transport_" plus the type id, so an id of 3 gives
		// transport_3; getIdentifier returns 0 when no such drawable exists.
		image.setImageResource(getResources().getIdentifier("transport_" + transportType.getId(), "drawable", getActivity().getPackageName()));

		Button backButton = (Button) root.findViewById(R.id.backButton);
		Button nextButton = (Button) root.findViewById(R.id.nextButton);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		// Default next action for regular types; the custom type replaces it below.
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectTransportNumberFragment.startFragment(getActivity(), transportType);
			}
		});

		// equals decides the branch, so the custom form appears for any type equal to the one from
		// getAnotherType, not only that exact instance.
		if (transportType.equals(TransportType.getAnotherType())) {
			anotherTransportView.setVisibility(View.VISIBLE);
			volumeTextView.setText(transportType.getVolume());
			tonnageTextView.setVisibility(View.GONE);
			// Replaces the listener set above. All three fields are checked before acting, so each
			// empty field shows its error at the same time.
			nextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String errorMessage = getString(R.string.field_required);

					boolean isGood = true;
					if (model.length() == 0) {
						isGood = false;
						model.setError(errorMessage);
					}
					if (volume.length() == 0) {
						isGood = false;
						volume.setError(errorMessage);
					}
					if (tonnage.length() == 0) {
						isGood = false;
						tonnage.setError(errorMessage);
					}

					if (isGood) {
						// The entered values are written into this fragment's type object before
						// it is passed on to the number step.
						transportType.setVolume(volume.getText().toString());
						transportType.setName(model.getText().toString());
						transportType.setTonnage(tonnage.getText().toString());
						SelectTransportNumberFragment.startFragment(getActivity(), transportType);
					}
				}
			});
		} else {
			anotherTransportView.setVisibility(View.GONE);

			// Strings are built from the application context; for example, a volume of 10 renders
			// as the volume_till text, a space, 10, a space, then the unit text.
			Context context = DApplication.getInstance();
			StringBuilder tmpBuilder = new StringBuilder();
			tmpBuilder.append(context.getString(R.string.volume_till)).append(" ").append(transportType.getVolume()).append(" ")
					.append(context.getString(R.string.volume_unit));
			String volumeString = tmpBuilder.toString();

			tmpBuilder = new StringBuilder();
			tmpBuilder.append(context.getString(R.string.tonnage_till)).append(" ").append(transportType.getTonnage()).append(" ")
					.append(context.getString(R.string.weight_short));
			String tonnageString = tmpBuilder.toString();

			volumeTextView.setText(volumeString);
			tonnageTextView.setText(tonnageString);
		}

		return root;
	}

	public static void startFragment(FragmentActivity context, String transportName, TransportType transportType) {

		Fragment fragment = new SelectTransportConfirmFragment();
		Bundle arguments = new Bundle();
		arguments.putString(ARGS_TRANSPORT_GROUP_DESCRIPTION, transportName);
		arguments.putSerializable(ARGS_TRANSPORT_TYPE, transportType);
		fragment.setArguments(arguments);

		FragmentTransaction transaction = context.getSupportFragmentManager().beginTransaction();

		// Replaces whatever is in content and adds the transaction to the back stack under the
		// activity's shared name, so back returns to the previous screen.
		transaction.replace(R.id.content, fragment).addToBackStack(SelectTransportActivity.BACK_STACK).commit();
	}

}
