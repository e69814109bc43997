package com.zenberel.delivery.ui.orders.financial;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;

import com.zenberel.delivery.R;
import com.zenberel.delivery.model.ProductInfo;
import com.zenberel.delivery.ui.ActivityBar;
import com.zenberel.delivery.ui.BaseActivity;
import com.zenberel.delivery.ui.orders.OrderDetailsActivity;
import com.zenberel.utils.MyViewPager;

/**
 * Hands a financial product to its recipient: a greeting page with the recipient's contact, then
 * a farewell page whose next button opens the hand signature. The pages read the extras
 * "product_info", "order" and "address" from this activity's intent. Pages move only through
 * nextPage, not by swiping.
 */
public class FinancialDeliveryActivity extends BaseActivity {
	private static final int[] PAGES = {
			MessageFragment.FRAGMENT_ARG_TYPE_GREETING,
			MessageFragment.FRAGMENT_ARG_TYPE_FAREWELL
	};

	private MyViewPager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.financial_delivery_activity);

		ActivityBar activityBar = (ActivityBar) findViewById(R.id.activityBar);
		ProductInfo productInfo = (ProductInfo) getIntent().getSerializableExtra("product_info");
		if (productInfo != null) {
			activityBar.setTitle(productInfo.getTitle());
		}

		pager = (MyViewPager) findViewById(R.id.pager);
		pager.setPagingEnabled(false);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				Bundle args = new Bundle();
				args.putInt("type", PAGES[position]);
				MessageFragment fragment = new MessageFragment();
				fragment.setArguments(args);
				return fragment;
			}

			@Override
			public int getCount() {
				return PAGES.length;
			}
		});
	}

	/**
	 * Moves to the following page; does nothing on the last one.
	 */
	public void nextPage() {
		int next = pager.getCurrentItem() + 1;
		if (next < PAGES.length) {
			pager.setCurrentItem(next, true);
		}
	}

	@Override
	public void onBackPressed() {
		if (pager.getCurrentItem() > 0) {
			pager.setCurrentItem(pager.getCurrentItem() - 1, true);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * The farewell page starts the hand signature from this activity, so its result comes here.
	 * RESULT_OK means the last point of the order was signed: the handover is over and the screen
	 * closes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == OrderDetailsActivity.REQUEST_LAST_ADDRESS_FINISH && resultCode == RESULT_OK) {
			finish();
		}
	}
}
