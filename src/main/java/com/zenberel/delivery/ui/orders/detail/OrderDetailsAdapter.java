/*
 * Feeds a RecyclerView with the rows of one order's detail screen. buildModel flattens the order
 * into a list of ViewType entries, one per row: a description row, one row per address, a
 * full-route row, an optional abandon row and a dispatcher row. A parallel addresses list supplies
 * the address for each address row. getItemViewType gives the RecyclerView each entry's ordinal,
 * onCreateViewHolder turns it back into a ViewType and builds the holder by reflection, and
 * onBindViewHolder pushes the order, the diff flag and the address data into the holder before
 * asking it to refresh. The setters only store state; refresh() rebuilds the rows and redraws.
 */
package com.zenberel.delivery.ui.orders.detail;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenberel.delivery.localization.LocaleFactory;
import com.zenberel.delivery.model.ActionManager;
import com.zenberel.delivery.model.Address;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.Order;
import com.zenberel.delivery.model.OrderAbandonMethod;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.ui.orders.detail.viewholders.AbstractViewHolder;
import com.zenberel.delivery.ui.orders.detail.viewholders.LocationViewHolder;
import com.zenberel.delivery.ui.orders.detail.viewholders.OrderDescriptionFooterViewHolder;
import com.zenberel.delivery.ui.orders.detail.viewholders.OrderDescriptionViewHolder;
import com.zenberel.delivery.ui.orders.detail.viewholders.OrderDispatchViewHolder;
import com.zenberel.delivery.ui.orders.detail.viewholders.ShowFullRouteViewHolder;
import com.zenberel.delivery.ui.orders.detail.viewholders.ViewType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OrderDetailsAdapter extends RecyclerView.Adapter<AbstractViewHolder> {
    protected Context context;
    private List<ViewType> viewTypes;
    private Order order;
    /**
     * Older version of the same order, used to compare addresses when showDiff is true; buildModel
     * reads its address list then, so it must be non-null whenever the diff is shown.
     */
    private Order previousOrderVersion;
    // признак для определения надо ли показывать изменения заказа относительно предыдущей версии
    private boolean showDiff = false;
    // набор адресов из заказа
    private List<Address> addresses = new ArrayList<Address>();

    /**
     * Taken from the current user on each buildModel call and left unchanged when nobody is signed
     * in; while it is null, getCurrentActiveAddress treats the next address itself as active.
     */
    private ActionManager actionsManager;
    private boolean[] pointsExpanded = new boolean[256];

    public OrderDetailsAdapter(Context context, Order order, Order previousOrderVersion) {
        this.context = context;
        viewTypes = new ArrayList<ViewType>();
        this.order = order;
        this.previousOrderVersion = previousOrderVersion;
        for (int i = 0; i < pointsExpanded.length; i++) {
            pointsExpanded[i] = true;
        }
        // Runs while showDiff is still false, so the first model always has plain address rows;
        // call setShowDiff and then refresh to get diff rows.
        buildModel();
    }

    /**
     * Обновить информацию об заказе
     */
    public void refresh() {
        // Rebuilding before notifyDataSetChanged keeps getItemCount and getItemViewType in step
        // with the new rows when the RecyclerView queries them again.
        buildModel();
        this.notifyDataSetChanged();
    }

    @Override
    public AbstractViewHolder onCreateViewHolder(ViewGroup parent, int viewTypeOrdinal) {
        // The int is the ordinal that getItemViewType returned, so it maps straight back to the
        // enum constant.
        ViewType viewType = ViewType.values()[viewTypeOrdinal];

        LayoutInflater inflater = LayoutInflater.from(context);
        try {
            View view = inflater.inflate(viewType.getLayout(), parent, false);
            // Each ViewType carries the constructor of its holder class, which is called with
            // (Context, ViewType, View); any inflation or reflection failure is rethrown
            // unchecked, with the type name in the message.
            return (AbstractViewHolder) viewType.getConstructor().newInstance(context, viewType, view);
        } catch (Exception e) {
            throw new RuntimeException("Failed to create view holder " + viewType.toString(), e);
        }
    }

    @Override
    public void onBindViewHolder(AbstractViewHolder holder, int position) {
        ViewType type = viewTypes.get(position);
        holder.setOrder(order);
        holder.setShowDiff(showDiff);

        switch (type) {
            case MODIFIED_ADDRESS:
            case NEW_ADDRESS:
            case DELETED_ADDRESS:
            case ADDRESS:
            case WHITEOUT_ADDRESS:
                // Row 0 is always ORDER_DESCRIPTION, so address rows start at position 1 and the
                // address at index i sits at position i + 1.
                Address address = addresses.get(position - 1);
                LocationViewHolder locationHolder = (LocationViewHolder) holder;
                // Computed on each bind, so every address row is compared against the active
                // address as it stands at that moment.
                Address activeAddress = getCurrentActiveAddress();
                locationHolder.setActiveAddress(activeAddress);
                locationHolder.setAddress(address);
                locationHolder.setActionManager(actionsManager);
                locationHolder.setPreviousOrderVersion(previousOrderVersion);
                // Only the first address row, at position 1, shows the top divider.
                locationHolder.setHeaderDividerTopVisible(position == 1);
                break;

            case ORDER_DESCRIPTION:
                OrderDescriptionViewHolder descriptionViewHolder = (OrderDescriptionViewHolder) holder;
                descriptionViewHolder.setPreviousOrderVersion(previousOrderVersion);
                break;

            case SHOW_FULL_ROUTE:
                ShowFullRouteViewHolder showFullRouteViewHolder = (ShowFullRouteViewHolder) holder;
                break;

            case DISPATCHER:
                OrderDispatchViewHolder orderDispatchViewHolder = (OrderDispatchViewHolder) holder;

                break;

            case ORDER_FOOTER:
                OrderDescriptionFooterViewHolder orderDescriptionFooterViewHolder = (OrderDescriptionFooterViewHolder) holder;

                break;
            default:
                break;
        }

        // Called last so the holder draws from the values set above.
        holder.refresh();
    }

    /**
     * Walks the order's addresses from the next address onward, matching it by reference rather
     * than equals, and returns the first one with no pending address actions; without an action
     * manager that is the next address itself. It falls back to the finish address when there is
     * no next address or every address from it onward has pending actions. Example: with addresses
     * A, B, C and next address B, where B has pending actions and C has none, the result is C.
     */
    private Address getCurrentActiveAddress() {
        Address nextAddress = order.getNextAddress();
        Address currentAddress = null;
        if (nextAddress != null) {
            boolean iterFound = false;
            for (Address a : order.getAddresses()) {
                if (a == nextAddress) {
                    iterFound = true;
                }

                if (iterFound && (actionsManager == null || !actionsManager.hasPendingAddressActions(order, a))) {
                    currentAddress = a;
                    break;
                }
            }
        }
        if (currentAddress == null) {
            currentAddress = order.getFinishAddress();
        }

        return currentAddress;
    }

    @Override
    public int getItemCount() {
        return viewTypes.size();
    }

    @Override
    public int getItemViewType(int pos) {
        return viewTypes.get(pos).ordinal();
    }

    /**
     * Does nothing when the order is null, so the previous rows stay in place; before the first
     * build there are none.
     */
    private void buildModel() {
        if (order != null) {
            viewTypes.clear();
            addresses.clear();

            User currentUser = AuthorizationManager.getInstance().getCurrentUser();
            if (currentUser != null) {
                actionsManager = currentUser.getActionsManager();
            }

            viewTypes.add(ViewType.ORDER_DESCRIPTION);

            addresses.addAll(order.getAddresses());

            if (showDiff) {
                // строим лист удаленных адресов
                List<Address> deletedAddresses = new ArrayList<Address>();
                List<Address> prevAddresses = previousOrderVersion.getAddresses();
                // Puts each previous address that is missing from the current order back at its
                // old index, or at the end when the list is shorter. Example: current A, C and
                // previous A, B, C; B is missing at i = 1, the list has 2 entries, so B goes to
                // index 1 and the list becomes A, B, C.
                for (int i = 0; i < prevAddresses.size(); i++) {
                    Address address = prevAddresses.get(i);
                    if (order.getAddress(address.getId()) == null) {
                        deletedAddresses.add(address);

                        if (addresses.size() > i) {
                            addresses.add(i, address);
                        } else {
                            addresses.add(address);
                        }
                    }
                }

                // Absent from the previous version means new. Removed from the current order means
                // deleted. Anything else is in both versions and is compared field by field, so
                // only its changed fields are highlighted.
                for (Address a : addresses) {
                    // Deleted addresses come from the previous version, so this test never marks
                    // them as new.
                    if (previousOrderVersion.getAddress(a.getId()) == null) {
                        viewTypes.add(ViewType.NEW_ADDRESS);
                    } else if (deletedAddresses.contains(a)) {
                        viewTypes.add(ViewType.DELETED_ADDRESS);
                    } else {
                        viewTypes.add(ViewType.MODIFIED_ADDRESS);
                    }
                }
            } else {
                for (Address address : addresses) {
                    viewTypes.add(ViewType.ADDRESS);
                }
            }

            // The full-route row always follows the last address row, so the address rows fill
            // positions 1 to addresses.size().
            viewTypes.add(ViewType.SHOW_FULL_ROUTE);

            // check if we need to show abandonOrder button
            if (LocaleFactory.getInstance().isOrderAbandonEnabled() && order.getAbandonMethods() != null && (order.getAbandonMethods().contains(OrderAbandonMethod.AUTO) || order.getAbandonMethods().contains(OrderAbandonMethod.AUTO_FEE_FREE))) {
                viewTypes.add(ViewType.ABANDON_ORDER);
            }

            // The dispatcher row is always the last row.
            viewTypes.add(ViewType.DISPATCHER);
        }
    }

    /**
     * Takes effect only on the next buildModel, which refresh triggers.
     */
    public void setShowDiff(boolean diff) {
        showDiff = diff;
    }

    public void setPreviousOrderVersion(Order previousOrderVersion) {
        this.previousOrderVersion = previousOrderVersion;
    }

    /**
     * Neither this setter nor setPreviousOrderVersion rebuilds the rows; call refresh afterwards.
     */
    public void setOrder(Order order) {
        this.order = order;
    }
}
