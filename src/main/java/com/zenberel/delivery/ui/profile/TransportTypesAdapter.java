/*
 * Spinner adapter over the transport types that the current locale offers. Each item's label comes
 * from a string resource chosen per type, not from the item's toString. The closed spinner view
 * gets extra left padding and gray 14dp text, while drop-down rows keep the layout's own styling.
 */
package com.zenberel.delivery.ui.profile;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenberel.delivery.R;
import com.zenberel.delivery.localization.LocaleFactory;
import com.zenberel.delivery.model.User;
import com.zenberel.utils.DIPConvertor;

public class TransportTypesAdapter extends ArrayAdapter<User.TransportType> {

    public TransportTypesAdapter(Context context) {
        super(context, R.layout.simple_list_item, LocaleFactory.getInstance().getAvailableTransportTypes());
        setDropDownViewResource(R.layout.simple_list_item);
    }

    /**
     * Subclasses can override this to label the types differently.
     */
    protected int getTextRes(User.TransportType type) {
        return User.TransportType.getTextRes(type);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);

        // Only the left padding changes, to 9dp converted to pixels; the other sides keep the
        // layout's values.
        view.setPadding(DIPConvertor.dptopx(9), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        view.setTextColor(getContext().getResources().getColor(R.color.gray));
        view.setText(getTextRes(getItem(position)));
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // convertView is passed as null, so every drop-down row is inflated fresh.
        TextView view = (TextView) super.getDropDownView(position, null, parent);
        view.setText(getTextRes(getItem(position)));
        return view;
    }
}
