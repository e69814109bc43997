/*
 * Order list view for available orders that also reports a manual-update event to analytics after
 * each completed update.
 */
package com.zenberel.delivery.ui.orders;

import android.content.Context;

import com.zenberel.delivery.Analytics;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.Updatable;

/**
 * Список доступных заказов.
 * Дополнительно отправляет информацию в аналитику.
 */
public class AvailableOrdersListView extends OrdersListView {
	public AvailableOrdersListView(Context context) {
		super(context);
	}

	@Override
	public void onUpdateComplete(Updatable updatable) {
		super.onUpdateComplete(updatable);

		// Reported only while isVisible() is true, after the parent class has handled the update.
		if (isVisible()) {
			Analytics.trackOrdersEnable(Analytics.OrdersListEvent.MANUAL_UPDATE,
					AuthorizationManager.getInstance().getCurrentUser());
		}
	}
}
