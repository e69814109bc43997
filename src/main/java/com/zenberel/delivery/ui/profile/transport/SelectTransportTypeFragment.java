/*
 * Lists the transport types of one group in a vertical RecyclerView and moves to the confirmation
 * step when a type is tapped. startFragment stores the group in the arguments and swaps this
 * fragment into the activity's content container on the shared back stack. onCreateView reads the
 * group back and titles the screen with its description in upper case. It then feeds a copy of the
 * group's types to TransportTypeAdapter, which binds each row and its click.
 */
package com.zenberel.delivery.ui.profile.transport;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenberel.delivery.Analytics;
import com.zenberel.delivery.DApplication;
import com.zenberel.delivery.R;
import com.zenberel.delivery.model.TransportGroup;
import com.zenberel.delivery.model.TransportType;

import java.util.ArrayList;
import java.util.List;

public class SelectTransportTypeFragment extends BaseTransportFragment {

    /**
     * The key text says list, but the value stored under it is a single TransportGroup.
     */
    private static final String ARGS_TRANSPORT_GROUP = "ARGS_TRANSPORT_TYPE_LIST";
    private TransportGroup group;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.select_transport_type_fragment, container, false);
        trackEvent(Analytics.TransportEvent.COURIER_VEHICLE_TYPES);
        group = (TransportGroup) getArguments().getSerializable(ARGS_TRANSPORT_GROUP);
        if(group == null){
            // The group is required because both the title and the adapter's click handler read
            // it.
            throw new RuntimeException("Fragment must have arg \"ARGS_TRANSPORT_TYPE_LIST\"");
        }
        TextView title = (TextView) root.findViewById(R.id.titleView);
        title.setText(group.getDescription().toUpperCase());
        RecyclerView typeListView = (RecyclerView)root.findViewById(R.id.recyclerView);
        typeListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Copies the group's type list so the adapter holds its own list.
        List<TransportType> transportTypes = new ArrayList<>(group.getTypes());
        TransportTypeAdapter adapter = new TransportTypeAdapter(transportTypes);
        typeListView.setAdapter(adapter);
        return root;
    }

    public static void startFragment(FragmentActivity activity, TransportGroup group) {
        Fragment fragment = new SelectTransportTypeFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARGS_TRANSPORT_GROUP, group);
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, fragment)
                .addToBackStack("SELECT_TRANSPORT_ACTIVITY_BACK_STACK")
                .commit();
    }

    /**
     * Adapter over a fixed list: getItemCount is the list's size, and nothing changes the list
     * after construction.
     */
    private class TransportTypeAdapter extends RecyclerView.Adapter<TransportTypeAdapter.ViewHolder>{
        private List<TransportType> items;

        public TransportTypeAdapter(List<TransportType> items) {
            this.items = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.transport_type_item, parent,false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final TransportType type = items.get(position);
            holder.name.setText(type.getName());
            // The drawable is found by name, so type id 7 resolves "transport_7".
            holder.image.setImageResource(getResources().getIdentifier("transport_" + type.getId(), "drawable", getActivity().getPackageName()));
            // The listener is set on every bind, so a recycled row opens the confirmation for the
            // type it now shows. The group's description is passed alongside that type.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SelectTransportConfirmFragment.startFragment(getActivity(), group.getDescription(), type);
                }
            });
            Context context =  DApplication.getInstance();
            StringBuilder volumeBuilder = new StringBuilder();
            // For a volume of 12 this builds the volume_till text, a space, 12, a space and the
            // volume_unit text; the tonnage text below follows the same pattern with weight_short.
            volumeBuilder.append(context.getString(R.string.volume_till)).append(" ").append(type.getVolume()).append(" ").append(context.getString(R.string.volume_unit));
            StringBuilder tonnageBuilder = new StringBuilder();
            tonnageBuilder.append(context.getString(R.string.tonnage_till)).append(" ").append(type.getTonnage()).append(" ").append(context.getString(R.string.weight_short));
            holder.volume.setText(volumeBuilder.toString());
            holder.tonnage.setText(tonnageBuilder.toString());
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Looks up the row's views once, when the holder is created, so each bind only sets
         * values.
         */
        class ViewHolder extends RecyclerView.ViewHolder{
            TextView name, volume, tonnage;
            ImageView image;

            public ViewHolder(View itemView) {
                super(itemView);
                name = (TextView) itemView.findViewById(R.id.nameView);
                volume = (TextView) itemView.findViewById(R.id.volumeView);
                tonnage = (TextView) itemView.findViewById(R.id.tonnageView);
                image = (ImageView) itemView.findViewById(R.id.imageView);
            }
        }
    }
}
