/*
 * Shows transport groups as a two-column grid of tappable cells and routes a tap to the next step
 * of vehicle selection. startFragment packs the group list into the arguments and swaps this
 * fragment into the activity's content container on a shared back stack. onCreateView reads the
 * list back, builds one cell per group through createCell and wires each cell's click. The group
 * equal to TransportGroup.getAnotherModel() goes straight to SelectTransportConfirmFragment. Every
 * other group opens SelectTransportTypeFragment.
 */
package com.zenberel.delivery.ui.profile.transport;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenberel.delivery.Analytics;
import com.zenberel.delivery.R;
import com.zenberel.delivery.model.TransportGroup;
import com.zenberel.delivery.model.TransportType;

import java.util.ArrayList;

public class SelectTransportGroupFragment extends BaseTransportFragment {

    private static final String ARGS_TRANSPORT_GROUP_LIST = "ARGS_TRANSPORT_GROUP_LIST";
    private GridLayout gridLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.select_transport_group_fragment, container, false);
        gridLayout = (GridLayout) root.findViewById(R.id.content);
        trackEvent(Analytics.TransportEvent.COURIER_VEHICLE_GROUPS);
        @SuppressWarnings("unchecked")
        ArrayList<TransportGroup> transportGroups = (ArrayList<TransportGroup>) getArguments().getSerializable(ARGS_TRANSPORT_GROUP_LIST);
        // A missing argument becomes an empty list, so the grid is left empty instead of failing
        // on a null list.
        if (transportGroups == null) {
            transportGroups = new ArrayList<>();
        }
        for (int i = 0; i < transportGroups.size(); i++) {
            final TransportGroup tGroup = transportGroups.get(i);
            // Index i maps to row i / 2 and column i % 2, which gives two columns; for example the
            // fourth group (i = 3) lands at row 1, column 1.
            View cell = createCell(tGroup, i / 2, i % 2);
            gridLayout.addView(cell);
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (tGroup.equals(TransportGroup.getAnotherModel())) {
                        // This group skips the type list and confirms its first type directly, so
                        // it must carry at least one type or get(0) throws.
                        SelectTransportConfirmFragment.startFragment(getActivity(), tGroup.getDescription(), tGroup.getTypes().get(0));
                    } else {
                        SelectTransportTypeFragment.startFragment(getActivity(), tGroup);
                    }
                }
            });
        }
        return root;
    }

    public static void startFragment(FragmentActivity activity, ArrayList<TransportGroup> transportGroups) {
        Fragment fragment = new SelectTransportGroupFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARGS_TRANSPORT_GROUP_LIST, transportGroups);
        fragment.setArguments(args);
        // Replacing R.id.content and pushing onto the shared back-stack name lets the back button
        // return to the previous selection step.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, fragment)
                .addToBackStack("SELECT_TRANSPORT_ACTIVITY_BACK_STACK")
                .commit();
    }

    private View createCell(TransportGroup tGroup, int row, int col) {
        View gView = LayoutInflater.from(getActivity()).inflate(R.layout.transport_group_item, null);
        TextView name = (TextView) gView.findViewById(R.id.nameView);
        name.setText(tGroup.getDescription());
        ImageView imageView = (ImageView) gView.findViewById(R.id.imageView);
        // The drawable is looked up by name, so group id 3 resolves "transport_group_3";
        // getIdentifier returns 0 when no such drawable exists.
        imageView.setImageResource(getResources().getIdentifier("transport_group_" + tGroup.getId(), "drawable", getActivity().getPackageName()));

        GridLayout.LayoutParams param = new GridLayout.LayoutParams();
        // Converts 4 dp to pixels for the current screen density, and the result becomes the
        // margin on all four sides.
        int cellspacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        param.setMargins(cellspacing, cellspacing, cellspacing, cellspacing);
        // A weight of 1 on both the row and column spec, together with FILL gravity, makes the
        // cells share the grid's space evenly.
        param.rowSpec = GridLayout.spec(row, 1f);
        param.columnSpec = GridLayout.spec(col, 1f);
        param.setGravity(Gravity.FILL);
        gView.setLayoutParams(param);
        return gView;
    }
}
