/*
 * Lists each row kind of the order detail list with the holder class, layout and optional style
 * used to build it. The five address kinds share LocationViewHolder and its layout and differ only
 * in style. Each constant looks up its holder's public (Context, ViewType, View) constructor once,
 * when the enum is initialised. A holder without that constructor makes the enum fail to load with
 * a RuntimeException.
 */
package com.zenberel.delivery.ui.orders.detail.viewholders;

import android.content.Context;
import android.view.View;

import com.zenberel.delivery.R;

import java.lang.reflect.Constructor;

/**
 * Тип view для заказа. Для каждого типа view specific рисуются точки, цвета и прочая фигня, указанная в стилях.
 */
public enum ViewType {
    ORDER_DESCRIPTION(OrderDescriptionViewHolder.class, R.layout.order_description_view_holder),
    ADDRESS(LocationViewHolder.class, R.layout.location_view_holder, R.style.LocationView),
    WHITEOUT_ADDRESS(LocationViewHolder.class, R.layout.location_view_holder, R.style.LocationView_Whiteout),
    MODIFIED_ADDRESS(LocationViewHolder.class, R.layout.location_view_holder, R.style.LocationView_Modified),
    DELETED_ADDRESS(LocationViewHolder.class, R.layout.location_view_holder, R.style.LocationView_Deleted),
    NEW_ADDRESS(LocationViewHolder.class, R.layout.location_view_holder, R.style.LocationView_New),
    SHOW_FULL_ROUTE(ShowFullRouteViewHolder.class, R.layout.show_full_route_holder),
    DISPATCHER(OrderDispatchViewHolder.class, R.layout.order_dispatcher_holder),
    ABANDON_ORDER(AbandonOrderViewHolder.class, R.layout.abandon_order_view_holder),
    ORDER_FOOTER(OrderDescriptionFooterViewHolder.class, R.layout.order_footer_view_holder);


    private Constructor<? extends AbstractViewHolder> constructor;
    private int layout;

    /**
     * 0 when the constant is declared without a style.
     */
    private int style;

    ViewType(Class<? extends AbstractViewHolder> viewHolderClass, int layout) {
        this(viewHolderClass, layout, 0);
    }

    ViewType(Class<? extends AbstractViewHolder> viewHolderClass, int layout, int style) {
        this.layout = layout;
        this.style = style;
        try {
            constructor = viewHolderClass.getConstructor(Context.class, ViewType.class, View.class);
        } catch(NoSuchMethodException e) {
            throw new RuntimeException("Failed to find one arg view holder constructor", e);
        }
    }

    /**
     * Callers can build a holder reflectively by passing a Context, this constant and the item
     * view.
     */
    public Constructor<? extends AbstractViewHolder> getConstructor() {
        return constructor;
    }

    public int getLayout() {
        return layout;
    }

    public int getStyle() {
        return style;
    }

}
