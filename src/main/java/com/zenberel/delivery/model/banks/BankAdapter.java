/*
 * Adapts a list of banks to a spinner in which position 0 holds a null placeholder. The closed
 * spinner shows the bank's local name, or blank text for the placeholder. The drop-down list
 * shrinks position 0 to zero height, so only real banks can be picked.
 */
package com.zenberel.delivery.model.banks;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenberel.delivery.R;
import com.zenberel.utils.DIPConvertor;

import java.util.List;

public class BankAdapter extends ArrayAdapter<Bank> {

    public BankAdapter(Context context, List<Bank> objects) {
        super(context, R.layout.simple_list_item, objects);

        setDropDownViewResource(R.layout.simple_list_item);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final TextView view;

        // A null item gets a fresh TextView instead of the layout row, so the styling below
        // applies in both cases.
        if (getItem(position) != null) {
            view = (TextView) super.getView(position, convertView, parent);
        } else {
            view = new TextView(getContext());
        }

        // Only the left padding is replaced, with 9 dp converted to pixels; the other sides keep
        // the values the row already has.
        view.setPadding(DIPConvertor.dptopx(9), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        view.setTextColor(getContext().getResources().getColor(R.color.gray));
        view.setBackgroundColor(getContext().getResources().getColor(R.color.white));

        Bank bank = getItem(position);
        if (bank == null) {
            view.setText("");
        } else {
            view.setText(bank.getLocalName());
        }
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        parent.setVerticalScrollBarEnabled(false);

        View view = null;

        if (position == 0) {
            // the empty first item is hidden in the drop-down list
            TextView emptyView = new TextView(getContext());
            view = emptyView;
            // Height 0 keeps the row in the list, so drop-down positions still match adapter
            // positions while the placeholder stays invisible.
            emptyView.setHeight(0);
        } else {
            // Real rows reuse getView with a null convertView, so each drop-down row is built
            // fresh and styled like the closed spinner.
            view = getView(position, null, parent);
        }

        return view;
    }
}
