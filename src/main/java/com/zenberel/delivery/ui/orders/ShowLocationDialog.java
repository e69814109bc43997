/*
 * Lets the user choose how to view an order address on a map, in two steps. show offers either a
 * route from the current position or just the point, and the choice is passed to showOnMap.
 * showOnMap lists the available map providers as tappable rows. External providers from
 * LocaleFactory are listed only when the display type is not ORDER_DIRECTIONS, and internal
 * providers are always appended after them. Every provider row first dismisses its dialog and then
 * hands the request to its provider.
 */
package com.zenberel.delivery.ui.orders;

import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenberel.delivery.R;
import com.zenberel.delivery.localization.LocaleFactory;
import com.zenberel.delivery.maps.DirectionPoint;
import com.zenberel.delivery.maps.DisplayType;
import com.zenberel.delivery.maps.external.ExternalMapsManager;
import com.zenberel.delivery.maps.internal.InternalMapsManager;
import com.zenberel.delivery.model.Address;
import com.zenberel.delivery.model.Order;
import com.zenberel.delivery.ui.alerts.DAlertDialog;
import com.zenberel.delivery.ui.alerts.Icon;
import com.zenberel.delivery.ui.alerts.Messenger;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.Locator;

import java.util.ArrayList;
import java.util.List;

public class ShowLocationDialog {
    public static void show(Context context, final Order order, final Address address) {
        Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
        builder.setTitle(R.string.select_action);

        // Rows are stacked vertically as the dialog's content below the title, each at least 48dp
        // high with 8dp side padding and the list selector as background.
        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.VERTICAL);

        TextView buttonDirection = new TextView(context);
        buttonDirection.setText(R.string.map_show_route);
        buttonDirection.setMinHeight(DIPConvertor.dptopx(48));
        buttonDirection.setPadding(DIPConvertor.dptopx(8), 0, DIPConvertor.dptopx(8), 0);
        buttonDirection.setTextSize(16);
        buttonDirection.setGravity(Gravity.CENTER_VERTICAL);
        buttonDirection.setBackgroundResource(R.drawable.list_selector);
        buttons.addView(buttonDirection);

        TextView buttonLocation = new TextView(context);
        buttonLocation.setText(R.string.map_show_point);
        buttonLocation.setMinHeight(DIPConvertor.dptopx(48));
        buttonLocation.setTextSize(16);
        buttonLocation.setPadding(DIPConvertor.dptopx(8), 0, DIPConvertor.dptopx(8), 0);
        buttonLocation.setGravity(Gravity.CENTER_VERTICAL);
        buttonLocation.setBackgroundResource(R.drawable.list_selector);
        buttons.addView(buttonLocation);

        builder.setNegativeButton(R.string.cancel, null);

        // DAlertDialog combines the builder's title and Cancel button with the row layout; the row
        // listeners below capture alert so a tap can close the chooser.
        final DAlertDialog alert = new DAlertDialog(context, builder.create(), buttons);
        alert.show();

        buttonDirection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The route choice goes through the location check in showOnMap, which may show
                // the fallback prompt instead of the provider list.
                showOnMap(context, order, address, DisplayType.DIRECTION_FROM_CURRENT);
                alert.dismiss();
            }
        });
        buttonLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOnMap(context, order, address, DisplayType.POINT);
                alert.dismiss();
            }
        });
    }


    /**
     * Reads the current location once, up front. When it is null and a route from it was
     * requested, asks whether to show just the point instead; otherwise builds a list dialog of
     * providers for displayType, which holds only Cancel when no providers exist.
     */
    public static void showOnMap(Context context, final Order order, final Address address, final DisplayType displayType) {
        final Location location = Locator.getInstance().getCurrentLocation();

        if (location == null && displayType == DisplayType.DIRECTION_FROM_CURRENT) {
            Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
            builder.setTitle(R.string.error);
            builder.setMessage(R.string.map_cannot_determine_location);
            builder.setIcon(Icon.WARNING);
            // Yes retries with POINT, and the null-location check only fires for
            // DIRECTION_FROM_CURRENT, so the retry always reaches the provider list and cannot
            // loop back here.
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    showOnMap(context, order, address, DisplayType.POINT);
                }
            });
            builder.setNegativeButton(R.string.no, null);
            builder.create().show();
            return;
        }

        Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
        builder.setTitle(R.string.map_type_select);

        LinearLayout buttons = new LinearLayout(context);

        builder.setNegativeButton(R.string.cancel, null);
        buttons.setOrientation(LinearLayout.VERTICAL);
        // Built before the rows exist so that every row listener can capture alert for dismissal;
        // the rows are then added to this same buttons layout.
        final DAlertDialog alert = new DAlertDialog(context, builder.create(), buttons);


        // ORDER_DIRECTIONS skips external providers entirely, so the whole-order route is offered
        // only through internal managers.
        if (displayType != DisplayType.ORDER_DIRECTIONS) {
            List<ExternalMapsManager> externalMapsManagers = LocaleFactory.getInstance().getExternalMapsManagers();

            for (final ExternalMapsManager manager : externalMapsManagers) {
                final TextView button = getTextView(context, manager.getName(context));
                buttons.addView(button);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alert.dismiss();
                        // location is non-null whenever the type is DIRECTION_FROM_CURRENT here,
                        // because the null case returned earlier and location is final.
                        if (displayType == DisplayType.DIRECTION_FROM_CURRENT)
                            manager.showDirection(context, new DirectionPoint(location), new DirectionPoint(address));
                        else if (displayType == DisplayType.POINT)
                            manager.showPoint(context, new DirectionPoint(address));
                        else if (displayType == DisplayType.ORDER_DIRECTIONS) {
                            List<DirectionPoint> directionPoints = new ArrayList<>();

                            // The location is read again at click time; when present it becomes
                            // the first route point, ahead of the order's addresses in their
                            // listed order.
                            Location currentLocation = Locator.getInstance().getCurrentLocation();

                            if (currentLocation != null) {
                                directionPoints.add(new DirectionPoint(currentLocation));
                            }

                            for (Address addr : order.getAddresses()) {
                                directionPoints.add(new DirectionPoint(addr));
                            }

                            manager.showFullRoute(context, directionPoints);
                        }
                    }
                });
            }
        }

        List<InternalMapsManager> internalMapsManager = LocaleFactory.getInstance().getInternalMapsManagers();
        for (final InternalMapsManager manager : internalMapsManager) {
            final TextView button = getTextView(context, manager.getName(context));
            buttons.addView(button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alert.dismiss();
                    // Internal managers receive the raw display type, order and address and decide
                    // for themselves how to render each type.
                    manager.display(context, displayType, order, address);
                }
            });
        }

        alert.show();
    }

    /**
     * Styles a provider row like the rows in show, with 48dp minimum height, 8dp side padding and
     * the list selector, but with dark gray text and the default text size; always returns a new
     * view.
     */
    @NonNull
    private static TextView getTextView(Context context, String title) {
        final TextView button = new TextView(context);
        button.setText(title);
        button.setMinHeight(DIPConvertor.dptopx(48));
        button.setPadding(DIPConvertor.dptopx(8), 0, DIPConvertor.dptopx(8), 0);
        button.setGravity(Gravity.CENTER_VERTICAL);
        button.setTextColor(context.getResources().getColor(R.color.text_dark_gray));
        button.setBackgroundResource(R.drawable.list_selector);
        return button;
    }
}
