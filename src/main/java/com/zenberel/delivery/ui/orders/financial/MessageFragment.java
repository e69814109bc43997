/*
 * Shows either the greeting page or the farewell page of a financial delivery, chosen by the int
 * "type" fragment argument. The page uses the product info, order and address read from the
 * hosting activity's intent extras. The greeting page shows the contact's name and formatted
 * phone, and its button moves the host FinancialDeliveryActivity to the next page. The farewell
 * page hides the header, and its button starts sending the signature.
 */
package com.zenberel.delivery.ui.orders.financial;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenberel.delivery.R;
import com.zenberel.delivery.localization.LocaleFactory;
import com.zenberel.delivery.model.Address;
import com.zenberel.delivery.model.Order;
import com.zenberel.delivery.model.ProductInfo;
import com.zenberel.delivery.ui.BaseActivity;
import com.zenberel.delivery.ui.orders.HandSignatureActivity;

public class MessageFragment extends Fragment {

	public static final int FRAGMENT_ARG_TYPE_GREETING = 0;
	public static final int FRAGMENT_ARG_TYPE_FAREWELL = 1;

	private ProductInfo productInfo;
	private Order order;
	private Address address;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.financial_greetings_fragment, container, false);
		getActivity().getIntent();
		productInfo = (ProductInfo) getActivity().getIntent().getSerializableExtra("product_info");
		order = (Order) getActivity().getIntent().getSerializableExtra("order");
		address = (Address) getActivity().getIntent().getSerializableExtra("address");

		TextView titleView = (TextView) root.findViewById(R.id.titleView);
		TextView productView = (TextView) root.findViewById(R.id.productView);
		TextView contentView = (TextView) root.findViewById(R.id.content);

		// A missing "type" argument reads as 0, the greeting. Any value other than the two
		// constants leaves the texts unset and the button with no effect.
		final int type = getArguments().getInt("type");

		switch (type)
		{
			case FRAGMENT_ARG_TYPE_GREETING:
				TextView contactName = (TextView) root.findViewById(R.id.contactName);
				TextView contactPhone = (TextView) root.findViewById(R.id.contactPhone);
				contactName.setText(address.getPerson());
				contactPhone.setText(LocaleFactory.getInstance().getPhoneUtils().toDecoratedForm(address.getPhone()));

				productView.setText(productInfo.getTitle());
				contentView.setText(productInfo.getGreetingText());
				titleView.setText(R.string.greeting);
				break;

			case FRAGMENT_ARG_TYPE_FAREWELL:
				root.findViewById(R.id.header).setVisibility(View.GONE);
				contentView.setText(productInfo.getFarewellText());
				((TextView) root.findViewById(R.id.departTextView)).setText(R.string.finish);
				titleView.setText(R.string.farewell);
				break;
		}

		RelativeLayout nextButton = (RelativeLayout) root.findViewById(R.id.nextButton);
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				switch (type) {
					case FRAGMENT_ARG_TYPE_GREETING:
						// The cast requires the host activity to be a FinancialDeliveryActivity.
						FinancialDeliveryActivity activity = (FinancialDeliveryActivity) getActivity();
						activity.nextPage();
						break;
					case FRAGMENT_ARG_TYPE_FAREWELL:
						// The last argument is true only when this is the order's sole remaining
						// address; for example, a remaining count of 1 gives true and 2 gives
						// false.
						HandSignatureActivity.sendSignature(BaseActivity.getCurrentActivity(), order, address, (order.getRemainingAddressesCount() == 1));
						break;
				}
			}
		});

		return root;
	}
}
