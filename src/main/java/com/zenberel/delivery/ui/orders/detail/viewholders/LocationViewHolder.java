/*
 * Binds one delivery point (an Address of an Order) to an expandable card in the order details
 * list and routes the card's check-in actions to OrderDetailsActivity. The constructor looks up
 * the views once and attaches listeners that read the current order and address fields when they
 * fire, so a rebound holder acts on its new point. refresh asks the ActionManager whether the
 * point has queued actions and passes that to setData, which decides every text, visibility and
 * button listener. refreshDiff re-renders the card through setData and marks it as new, modified
 * or deleted against previousOrderVersion. setAddress, setActionManager, setActiveAddress and
 * setPreviousOrderVersion only store fields, so they are called before refresh or refreshDiff
 * reads them.
 */
package com.zenberel.delivery.ui.orders.detail.viewholders;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenberel.delivery.R;
import com.zenberel.delivery.localization.BaseLocale;
import com.zenberel.delivery.localization.Locale;
import com.zenberel.delivery.localization.LocaleFactory;
import com.zenberel.delivery.localization.money.Money;
import com.zenberel.delivery.model.ActionManager;
import com.zenberel.delivery.model.Address;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.Order;
import com.zenberel.delivery.model.ProductInfo;
import com.zenberel.delivery.model.RecipientIssuesList;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.Response;
import com.zenberel.delivery.model.server.Server;
import com.zenberel.delivery.ui.BaseActivity;
import com.zenberel.delivery.ui.ViewManipulator;
import com.zenberel.delivery.ui.alerts.DAlertDialog;
import com.zenberel.delivery.ui.alerts.DProgressDialog;
import com.zenberel.delivery.ui.alerts.Icon;
import com.zenberel.delivery.ui.alerts.MessageBox;
import com.zenberel.delivery.ui.alerts.Messenger;
import com.zenberel.delivery.ui.expandable.ExpandableContainer;
import com.zenberel.delivery.ui.orders.ContactView;
import com.zenberel.delivery.ui.orders.DepartButton;
import com.zenberel.delivery.ui.orders.HandSignatureActivity;
import com.zenberel.delivery.ui.orders.MetroTextView;
import com.zenberel.delivery.ui.orders.OrderDetailsActivity;
import com.zenberel.delivery.ui.orders.ShowLocationDialog;
import com.zenberel.delivery.ui.orders.financial.FinancialDeliveryActivity;
import com.zenberel.delivery.ui.orders.financial.IssueSelectActivity;
import com.zenberel.utils.CountableTitle;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.FormatUtils;
import com.zenberel.utils.Geo;
import com.zenberel.utils.Locator;
import com.zenberel.utils.Log;
import com.zenberel.utils.SharedDateFormatter;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;

/**
 * Card view holder for one address of an order, used both for normal display and for showing
 * differences against an earlier order version.
 */
public class LocationViewHolder extends AbstractViewHolder {

    private ViewGroup root;
    private ExpandableContainer expandableContainer;

    private ViewGroup header;
    private TextView pointIndexView;
    private MetroTextView metroName;
    private TextView metroDistance;
    private TextView addressTitleView;
    private View inQueueView;
    private TextView actionButtonsDescriptionTextView;
    private TextView roomNumberTextView;
    private DepartButton departButton;
    private ViewGroup dateTimeContainer;
    private TextView dateAndTimeView;
    private ViewGroup addressContainer;
    private TextView addressView;
    private ViewGroup weightContainer;
    private TextView weightView;
    private ContactView contactView;
    private View specifiedDateTimeContainer;
    private TextView specifiedDateTime;
    private View headerDividerTop;
    private ViewGroup noteContainer;
    private TextView noteView;
    private ViewGroup moneyForPackageContainer;
    private TextView takingAmountTextView;
    private TextView buyoutAmountTextView;
    private TextView clientOrderIdCaption;
    private TextView clientOrderIdValue;
    private ViewGroup isClientContainer;
    private LinearLayout actionButtonsContainer;
    private TextView pointCheckinDescription;
    private Button takePhotoButton;
    private Button sendSignatureButton;
    private Button giveButton;
    private Button codeButton;
    private TextView timerButton;
    private Button verifyPacksButton;
    private View paymentHereView;

    /**
     * Source of queued offline actions; may be null, and every read of it in setData and refresh
     * is guarded or follows a guarded check.
     */
    private ActionManager actionManager;
    /**
     * Point shown by this card; the listeners in the constructor read this field when clicked, not
     * when attached.
     */
    private Address address;
    /**
     * Point the courier should handle next; refresh compares it by reference with address to mark
     * this card as selected.
     */
    private Address activeAddress;
    /**
     * Earlier version of the order, read only by the MODIFIED_ADDRESS branch of refreshDiff to
     * find what changed.
     */
    private Order previousOrderVersion;

    /**
     * Resolves all child views, then attaches the listeners; context is used as an
     * OrderDetailsActivity by several of them, so the holder only works inside that activity.
     */
    public LocationViewHolder(final Context context, ViewType viewType, View view) {
        super(context, viewType, view);
        root = (ViewGroup) view.findViewById(R.id.root);
        expandableContainer = (ExpandableContainer) view.findViewById(R.id.expandableContainer);
        header = (ViewGroup) view.findViewById(R.id.header);
        pointIndexView = (TextView) view.findViewById(R.id.pointIndex);
        metroName = (MetroTextView) view.findViewById(R.id.metroName);
        metroDistance = (TextView) view.findViewById(R.id.metroDistance);
        addressTitleView = (TextView) view.findViewById(R.id.addressTitle);
        inQueueView = view.findViewById(R.id.inQueueView);
        actionButtonsDescriptionTextView = (TextView) view.findViewById(R.id.actionButtonsDescriptionTextView);
        roomNumberTextView = (TextView) view.findViewById(R.id.roomNumberTextView);
        departButton = (DepartButton) view.findViewById(R.id.departButton);
        dateTimeContainer = (ViewGroup) view.findViewById(R.id.dateTimeContainer);
        dateAndTimeView = (TextView) view.findViewById(R.id.dateAndTime);
        addressContainer = (ViewGroup) view.findViewById(R.id.addressContainer);
        addressView = (TextView) view.findViewById(R.id.address);
        weightContainer = (ViewGroup) view.findViewById(R.id.weightContainer);
        weightView = (TextView) view.findViewById(R.id.weightView);
        contactView = (ContactView) view.findViewById(R.id.contactView);
        specifiedDateTimeContainer = view.findViewById(R.id.specifiedDateTimeContainer);
        specifiedDateTime = (TextView) view.findViewById(R.id.specifiedDateAndTime);
        headerDividerTop = view.findViewById(R.id.headerDividerTop);
        noteContainer = (ViewGroup) view.findViewById(R.id.noteContainer);
        noteView = (TextView) view.findViewById(R.id.note);
        moneyForPackageContainer = (ViewGroup) view.findViewById(R.id.moneyForPackageContainer);
        takingAmountTextView = (TextView) view.findViewById(R.id.takingAmount);
        buyoutAmountTextView = (TextView) view.findViewById(R.id.buyoutAmount);
        clientOrderIdCaption = (TextView) view.findViewById(R.id.clientOrderIdCaption);
        clientOrderIdValue = (TextView) view.findViewById(R.id.clientOrderIdValue);
        isClientContainer = (ViewGroup) view.findViewById(R.id.isClientContainer);
        actionButtonsContainer = (LinearLayout) view.findViewById(R.id.actionButtonsContainer);
        pointCheckinDescription = (TextView) view.findViewById(R.id.pointCheckinDescription);
        takePhotoButton = (Button) actionButtonsContainer.findViewById(R.id.takePhotoButton);
        sendSignatureButton = (Button) actionButtonsContainer.findViewById(R.id.sendSignatureButton);
        giveButton = (Button) actionButtonsContainer.findViewById(R.id.giveButton);
        codeButton = (Button) actionButtonsContainer.findViewById(R.id.sendCodeButton);
        timerButton = (TextView) view.findViewById(R.id.timerButton);
        verifyPacksButton = (Button) view.findViewById(R.id.verifyPacksButton);
        paymentHereView = view.findViewById(R.id.paymentHereView);

        // A tap opens the location dialog for the current order and point.
        addressContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowLocationDialog.show(context, order, address);
            }
        });

        // A long press copies the full address text, not the title, and returns true so the tap
        // listener below does not also toggle the card.
        addressTitleView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(addressView.getText());
                Toast.makeText(context, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        // A plain tap on the title expands or collapses the card.
        addressTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandableContainer.toggle();
            }
        });

        // A long press on the address body opens a small dialog whose single row copies the
        // address; unlike the title's long press, it shows no toast.
        addressContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
                builder.setTitle(R.string.select_action);

                TextView copyButton = new TextView(context);
                copyButton.setText(R.string.copy);

                copyButton.setMinHeight(DIPConvertor.dptopx(48));
                copyButton.setTextSize(16);
                copyButton.setPadding(DIPConvertor.dptopx(8), 0, DIPConvertor.dptopx(8), 0);
                copyButton.setGravity(Gravity.CENTER_VERTICAL);
                copyButton.setTextColor(context.getResources().getColor(R.color.text_dark_gray));
                copyButton.setBackgroundResource(R.drawable.list_selector);

                // The dialog is shown before the copy row gets its listener; the listener needs
                // the final alert reference to dismiss it.
                final DAlertDialog alert = new DAlertDialog(context,
                        builder.create(),
                        copyButton);
                alert.show();

                // The copy row copies and then closes the chooser dialog.
                copyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(addressView.getText());
                        alert.dismiss();
                    }
                });

                return true;
            }
        });

        // Photo check-in is gated by the location check; in financial deliveries setData may
        // replace this listener.
        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                executeAfterLocationConfirmed(new Runnable() {
                    @Override
                    public void run() {
                        checkin();
                    }
                });
            }
        });
        sendSignatureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                executeAfterLocationConfirmed(new Runnable() {
                    @Override
                    public void run() {
                        sendSignature();
                    }
                });
            }
        });
        // Default code button action, starting QR check-in after the location check; setData
        // replaces it whenever the point allows CODE or QR_CODE.
        codeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id is captured at click time so a later rebind of the holder cannot change
                // which point the delayed action checks in.
                final String addressId = address.getId();
                executeAfterLocationConfirmed(new Runnable() {
                    @Override
                    public void run() {
                        codeCheckin(addressId, true, null);
                    }
                });
            }
        });
        // Hands pack verification to the hosting activity; no location check is done here.
        verifyPacksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyPacks();
            }
        });
        // Loads the product info for this point in the background and, on success, opens the
        // financial delivery screen with the product, order and address.
        giveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // onPreExecute and onPostExecute run on the UI thread, so the progress dialog is
                // shown and dismissed there while the request runs in doInBackground.
                new AsyncTask<Void, Void, Response>() {
                    DProgressDialog progressDialog;

                    @Override
                    protected void onPreExecute() {
                        progressDialog = DProgressDialog.show(context,
                                context.getString(R.string.please_wait),
                                context.getString(R.string.loading));
                    }

                    @Override
                    protected Response doInBackground(Void... params) {
                        // The point id is taken from the order's own copy of the address found by
                        // id, not from the address object held by this card.
                        return Server.sendRequest(Consts.Methods.GET_PRODUCT_INFO,
                                true,
                                new String[]{"point_id", order.getAddress(address.getId()).getId()});
                    }

                    @Override
                    protected void onPostExecute(Response response) {
                        // The progress dialog is closed before either outcome so it never stays up
                        // after an error.
                        progressDialog.dismiss();

                        // Success opens the activity and returns early; a failed response or any
                        // exception while parsing the product JSON falls through to the generic
                        // error box.
                        if (response.isSuccessful()) {
                            try {
                                ProductInfo productInfo = new ProductInfo(response.getJsonObject().getJSONObject("product"));
                                Intent intent = new Intent(context, FinancialDeliveryActivity.class);
                                intent.putExtra("product_info", productInfo);
                                intent.putExtra("order", order);
                                intent.putExtra("address", address);
                                context.startActivity(intent);
                                return;
                            } catch (Exception e) {
                                Log.e("Cannot update messages list", e);
                                Log.sendException("SERVER: Cannot parse " + getClass().getSimpleName(), e);
                            }
                        }

                        MessageBox.show(R.string.error, R.string.error_unknown, Icon.WARNING);
                    }
                }.execute();
            }
        });

        // Returns false so the default long-press handling, such as text selection, still runs
        // after the cursor is made visible.
        noteView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                noteView.setCursorVisible(true);
                return false;
            }
        });

        // Opens the order timer in the hosting activity, which is cast from context.
        timerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OrderDetailsActivity) context).showTimer();
            }
        });

        // Station name text is set to 12dp bold once here; setData only changes its content and
        // visibility.
        metroName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        metroName.setTypeface(null, Typeface.BOLD);
    }

    /**
     * Re-renders the card for the current order and point. A point counts as queued only for
     * active orders with an action manager. The selection highlight is updated only while the
     * order timer is off, and the timer button appears only on the start address of an active
     * timed order whose timer is not running.
     */
    @Override
    public void refresh() {
        boolean addressInQueue = false;
        if (order.getType() == Order.Type.ACTIVE && actionManager != null) {
            addressInQueue = actionManager.hasPendingAddressActions(order, address);
        }
        setData(order, address, addressInQueue);

        if (order.getType() == Order.Type.ACTIVE && !order.isTimerEnabled()) {
            setNextAddress(address == activeAddress);
        }
        if (order.getType() == Order.Type.AVAILABLE) {
            hideContacts();
        }

        // The start address is matched with equals, while the next-address check above uses
        // reference identity.
        boolean showTimerButton = address.equals(order.getStartAdress()) &&
                order.getType() == Order.Type.ACTIVE &&
                order.isTimed() &&
                !order.isTimerEnabled();
        setTimerButtonVisible(showTimerButton);

        // Finished points are folded away; the setExpanded call below settles the final state.
        if (address.isFinished()) {
            expandableContainer.collapse();
        }

        if (address.isOrderPaymentHere()) {
            paymentHereView.setVisibility(View.VISIBLE);
        } else {
            paymentHereView.setVisibility(View.GONE);
        }

        // The expanded state follows the timer: collapsed while the order timer runs or the point
        // is finished, expanded otherwise.
        expandableContainer.setExpanded(order.isTimerEnabled() || address.isFinished() ? false : true);

        // Runs last so a diff view can override what refresh just set; it returns at once unless
        // diff mode is on.
        refreshDiff();
    }

    @Override
    protected void refreshDetails() {
        // do nothing
    }


    /**
     * Only stores the reference; the selection highlight changes on the next refresh.
     */
    public void setActiveAddress(Address activeAddress) {
        this.activeAddress = activeAddress;
    }

    /**
     * Renders the card for the order comparison screen: data without a queue marker, contacts
     * hidden for available orders, and action and timer buttons hidden so the card is read-only.
     * The view type then decides the marking.
     */
    @Override
    protected void refreshDiff() {
        if (!showDiff) return;

        // Passing false means the in-queue marker never shows in diff mode.
        setData(order, address, false);
        if (order.getType() == Order.Type.AVAILABLE) {
            hideContacts();
        }
        setActionButtonsVisible(false);
        setTimerButtonVisible(false);

        // NEW_ADDRESS marks every section, MODIFIED_ADDRESS marks only changed sections,
        // DELETED_ADDRESS covers the card with an overlay, and WHITEOUT_ADDRESS only dims it.
        switch (viewType) {
            case NEW_ADDRESS:
                highlightAll();
                break;
            // The point is looked up by id in both order versions, so it is compared with its own
            // earlier state even if the list order changed.
            case MODIFIED_ADDRESS:
                ViewManipulator.whiteout(expandableContainer, true);
                highlightHistory(order.getAddress(address.getId()), previousOrderVersion.getAddress(address.getId()));
                break;
            case DELETED_ADDRESS:

                // Clears root and puts the collapsed container back so the overlay can be added as
                // its sibling.
                root.removeAllViews();

                expandableContainer.setExpanded(false);
                // The container needs an id so the overlay's align rules can refer to it; a new id
                // is generated for each deleted card.
                int containerViewId = generateViewId();
                expandableContainer.setId(containerViewId);
                root.addView(expandableContainer);

                // Tinted overlay holding the delete mark image, centered and scaled to fit inside.
                FrameLayout imageContainer = new FrameLayout(context);
                imageContainer.setBackgroundColor(0x997B7B7B);
                ImageView deletedMark = new ImageView(context);
                deletedMark.setImageResource(R.drawable.delete_over);
                deletedMark.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageContainer.addView(deletedMark);
                // Aligning the overlay's top and bottom to the container makes it cover exactly
                // the card; these rules only take effect if root lays out its children as a
                // RelativeLayout.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                layoutParams.addRule(RelativeLayout.ALIGN_TOP, containerViewId);
                layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, containerViewId);
                imageContainer.setLayoutParams(layoutParams);
                root.addView(imageContainer);
                break;
            case WHITEOUT_ADDRESS:
                ViewManipulator.whiteout(expandableContainer, true);
                break;
        }
    }

    /**
     * Runs action only after the courier's position is checked. With location off, the no-location
     * message gets the action to run. Within range, it runs at once. Out of range or with no fix,
     * an alert lets the courier cancel or force it.
     */
    private void executeAfterLocationConfirmed(final Runnable action) {
        if (Locator.isLocationEnabled(context)) {
            if (checkUserLocation()) {
                action.run();
            } else {
                showInvalidLocationAlert(new Runnable() {
                    @Override
                    public void run() {
                        action.run();
                    }
                });
            }
        } else {
            Locator.showNoLocationMessage(context, action);
        }
    }

    /**
     * Fills every section of the card from order and address and picks which check-in buttons and
     * listeners apply. Later blocks override earlier ones, so the order of the blocks decides the
     * final visibility of the action area. Also stores order and address, so listeners act on this
     * data.
     */
    public void setData(Order order, Address address, boolean addressInQueue) {
        User currentUser = AuthorizationManager.getInstance().getCurrentUser();

        this.order = order;
        this.address = address;

        if (addressInQueue) {
            inQueueView.setVisibility(View.VISIBLE);
        } else {
            inQueueView.setVisibility(View.GONE);
        }

        // Car orders in the RU locale show the distance detail even when the locale factory does
        // not ask for it.
        boolean isCary = order.isCarRequared() || order.isGazelRequired();
        boolean shouldShowDetailDistance = BaseLocale.is(Locale.RU) && isCary;

        List<Address.CheckinMethod> methods = address.getCheckinMethods();

        // The depart button depends on whether the start address has queued actions, not this
        // point.
        boolean startAddressInQueue = false;
        if (order.getType() == Order.Type.ACTIVE && actionManager != null) {
            startAddressInQueue = actionManager.hasPendingAddressActions(order, order.getStartAdress());
        }

        departButton.setAddress(order, address, startAddressInQueue);

        // The shown index is one-based, so the first point shows 1; a point missing from the
        // order's list shows a blank.
        int position = order.getAddresses().indexOf(address);
        String pointIndex;
        if (position == -1) {
            pointIndex = " ";
        } else {
            pointIndex = String.valueOf(position + 1);
        }
        pointIndexView.setText(pointIndex.toUpperCase());

        // Points with station data show the station name and walk distance instead of the plain
        // title.
        if (address.hasSubwayInformation()) {
            addressTitleView.setVisibility(View.GONE);
            metroName.setVisibility(View.VISIBLE);
            metroName.setAddressUppercase(address);
            String distanceTemplate = "";
            // The distance template depends on station type; an unlisted type keeps the empty
            // template.
            switch (address.getTrainStationType()) {
                case SUBWAY:
                    distanceTemplate = context.getString(R.string.distance_from_subway);
                    break;
                case RAILWAY:
                    distanceTemplate = context.getString(R.string.distance_from_railway);
                    break;
                case OVERGROUND:
                    distanceTemplate = context.getString(R.string.distance_from_overground);
                    break;
            }
            // A walk distance of zero or less leaves the distance text as it was.
            if (address.getSubwayWalkDistance() > 0) {
                metroDistance.setText(String.format(distanceTemplate,
                        LocaleFactory.getInstance().getDistanceFormat().metersToString(context, address.getSubwayWalkDistance())));
            }
        } else {
            metroName.setVisibility(View.GONE);

            // Without station data the distance line is hidden unless the locale or the car rule
            // will fill it at the end of setData.
            if (!LocaleFactory.getInstance().shouldShowDistanceFromCourierOrPreviousPoint() && !shouldShowDetailDistance) {
                metroDistance.setVisibility(View.GONE);
            }
            addressTitleView.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(address.getName())) {
                addressTitleView.setText(context.getString(R.string.unknown_address));
            } else {
                // In the ID locale the title shows the point index in bold instead of the address
                // name, and the name appears only in the address body.
                if (BaseLocale.is(Locale.ID)) {
                    addressTitleView.setText(context.getString(R.string.address_format, pointIndex));
                    addressTitleView.setTypeface(addressTitleView.getTypeface(), Typeface.BOLD);
                } else {
                    addressTitleView.setText(address.getName());
                    addressTitleView.setTypeface(addressTitleView.getTypeface(), Typeface.NORMAL);
                }
            }
        }

        // Both ends missing hides the time row; from here on at least one of the dates is set.
        if (address.getDateStart() == null && address.getDateEnd() == null) {
            dateTimeContainer.setVisibility(View.GONE);
        } else {
            dateTimeContainer.setVisibility(View.VISIBLE);
            boolean hasDifferentDates = false;
            // The dates count as different only when both exist and daysBetween is positive, so
            // start and end on separate days get the long format with day and time for each.
            if (address.getDateStart() != null && address.getDateEnd() != null) {
                hasDifferentDates = SharedDateFormatter.daysBetween(address.getDateStart(), address.getDateEnd()) > 0;
            }
            if (hasDifferentDates) {
                dateAndTimeView.setText(String.format(context.getString(R.string.time_interval_complex),
                        SharedDateFormatter.TIME.format(address.getDateStart()),
                        SharedDateFormatter.DAY_SMART.format(address.getDateStart()),
                        SharedDateFormatter.TIME.format(address.getDateEnd()),
                        SharedDateFormatter.DAY_SMART.format(address.getDateEnd())));
            } else {
                // Same-day or one-sided window: the text is built as a day followed by a time
                // part.
                StringBuilder sb = new StringBuilder();
                boolean isEmptyTimeStart = address.isEmptyTimeStart();
                // The day shown comes from the start when it has a real time or there is no end,
                // otherwise from the end. Both being null was ruled out above.
                sb.append(address.getDateStart() != null && (!isEmptyTimeStart || address.getDateEnd() == null)
                        ? SharedDateFormatter.DAY_SMART.format(address.getDateStart())
                        : SharedDateFormatter.DAY_SMART.format(address.getDateEnd()));
                // In the CH locale day and time are joined without a space.
                if (BaseLocale.not(Locale.CH)) {
                    sb.append(" ");
                }
                // Start without end shows the exact start time, or the day alone when the start
                // has no real time.
                if (address.getDateStart() != null && address.getDateEnd() == null) {
                    if (!isEmptyTimeStart) {
                        sb.append(String.format(context.getString(R.string.time_exact), SharedDateFormatter.TIME.format(address.getDateStart())));
                    }
                } else if (address.getDateStart() != null && !isEmptyTimeStart || address.getDateEnd() == null) {
                    // Reached when both dates exist and the start has a real time, for example
                    // start 10:00 and end 12:00 on one day fill time_interval with both times.
                    sb.append(String.format(context.getString(R.string.time_interval),
                            SharedDateFormatter.TIME.format(address.getDateStart()),
                            SharedDateFormatter.TIME.format(address.getDateEnd())));
                } else {
                    // Reached when only an end is set or the start has no real time, so the text
                    // shows the end time alone.
                    sb.append(String.format(context.getString(R.string.time_until), SharedDateFormatter.TIME.format(address.getDateEnd())));
                }
                dateAndTimeView.setText(sb);
            }
        }

        // Floor and apartment are joined with a comma when both exist, for example floor 3 and
        // apartment 12 give "3" plus floor_number, ", ", then "12" plus apartment_number.
        if (TextUtils.isEmpty(address.getApartmentNumber()) && TextUtils.isEmpty(address.getFloorNumber())) {
            roomNumberTextView.setVisibility(View.GONE);
        } else {
            roomNumberTextView.setVisibility(View.VISIBLE);
            StringBuilder numbers = new StringBuilder();
            if (!TextUtils.isEmpty(address.getFloorNumber())) {
                numbers.append(address.getFloorNumber());
                numbers.append(context.getString(R.string.floor_number));
            }
            if (!TextUtils.isEmpty(address.getApartmentNumber())) {
                if (numbers.length() != 0) {
                    numbers.append(", ");
                }
                numbers.append(address.getApartmentNumber());
                numbers.append(context.getString(R.string.apartment_number));
            }
            roomNumberTextView.setText(numbers.toString());
        }

        // A locked point hides its check-in buttons and shows an explanation instead; either
        // locale rule locks it.
        boolean shouldLockAddress = false;

        boolean isRu = BaseLocale.is(Locale.RU);
        boolean isCn = BaseLocale.is(Locale.CH);

        // RU locks an active point that is not queued and whose execution has not started.
        boolean addressLockRU = isRu &&
                !addressInQueue &&
                order.getType() == Order.Type.ACTIVE &&
                !address.isExecutionStarted();

        // CN locks every point of an active order other than the start address while the start
        // address is unfinished and this point is not queued.
        boolean addressLockCN = isCn &&
                order.getType() == Order.Type.ACTIVE &&
                !addressInQueue &&
                !order.getStartAdress().getId().equals(address.getId()) &&
                !order.getStartAdress().isFinished();

        shouldLockAddress = shouldLockAddress || addressLockCN || addressLockRU;

        // The body is hidden for an empty name, while the title shows the unknown-address text.
        if (TextUtils.isEmpty(address.getName())) {
            addressContainer.setVisibility(View.GONE);
        } else {
            addressContainer.setVisibility(View.VISIBLE);
        }
        addressView.setText(address.getName());
        // Without a logged-in user the body ignores taps and long presses.
        if (currentUser == null) {
            addressContainer.setEnabled(false);
        } else {
            addressContainer.setEnabled(true);
        }

        // Locked points explain the lock, with a separate text when code check-in is allowed.
        if (shouldLockAddress) {
            actionButtonsContainer.setVisibility(View.GONE);
            actionButtonsDescriptionTextView.setVisibility(View.VISIBLE);
            if (address.getCheckinMethods().contains(Address.CheckinMethod.CODE)) {
                actionButtonsDescriptionTextView.setText(Html.fromHtml(context.getString(R.string.address_with_code_lock_description)));
            } else {
                actionButtonsDescriptionTextView.setText(Html.fromHtml(context.getString(R.string.address_lock_description)));
            }
        } else {
            // An unlocked point shows its buttons only in active orders and explains the check-in
            // method only while it is neither finished nor queued; photo or signature wins over
            // code.
            if (order.getType() == Order.Type.ACTIVE) {
                actionButtonsContainer.setVisibility(View.VISIBLE);
            }
            actionButtonsDescriptionTextView.setVisibility(View.GONE);
            if (!address.isFinished() && !addressInQueue) {
                actionButtonsDescriptionTextView.setVisibility(View.VISIBLE);
                if (methods.contains(Address.CheckinMethod.SIGNATURE) || methods.contains(Address.CheckinMethod.PHOTO)) {
                    actionButtonsDescriptionTextView.setText(Html.fromHtml(context.getString(R.string.address_photo_signature_description)));
                } else if (methods.contains(Address.CheckinMethod.CODE) || methods.contains(Address.CheckinMethod.QR_CODE)) {
                    actionButtonsDescriptionTextView.setText(Html.fromHtml(context.getString(R.string.address_code_description)));
                }
            }
        }

        // Timed active orders hide the whole action area, and non-active orders never show it.
        if (order.getType() == Order.Type.ACTIVE) {
            if (order.isTimed()) {
                actionButtonsContainer.setVisibility(View.GONE);
                actionButtonsDescriptionTextView.setVisibility(View.GONE);
            }
        } else {
            actionButtonsContainer.setVisibility(View.GONE);
        }

        // Weight is shown as a whole number with the short unit; zero or less hides the row.
        if (address.getWeight() > 0) {
            weightContainer.setVisibility(View.VISIBLE);
            weightView.setText(Integer.toString(address.getWeight()) + " " + context.getString(R.string.weight_short));
        } else {
            weightContainer.setVisibility(View.GONE);
        }

        contactView.setContact(address);

        if (!TextUtils.isEmpty(address.getNote())) {
            noteContainer.setVisibility(View.VISIBLE);
            noteView.setText(address.getNote());
        } else {
            noteContainer.setVisibility(View.GONE);
        }

        // For unfinished points with an arrival due time, shows the due date and how long is left
        // or how late the courier is; zero means no due time.
        if (!address.isFinished()) {
            long dueDate = 0;
            if (dueDate == 0) {
                dueDate = address.getArrivalDueDate();
            }
            if (dueDate != 0) {
                long currentDate = DateTime.now().getMillis();
                // PeriodType.time keeps days inside the hours field, so 26 hours stays 26 hours
                // rather than becoming one day and 2 hours.
                Period period = new Period(currentDate, dueDate, PeriodType.time());
                // The period is negative once the due time has passed; abs lets the counts be
                // formatted the same way, for example 90 minutes late gives 1 hour and 30 minutes.
                int hours = Math.abs(period.getHours());
                int minutes = Math.abs(period.getMinutes());
                String formattedDate = context.getResources().getString(R.string.specified_date_time,
                        SharedDateFormatter.FULL_REVERSE.format(dueDate));
                // The delay or time-left text is chosen by comparing now with the due time;
                // CountableTitle picks one of three resources by each count.
                String delay = context.getResources().getString(currentDate > dueDate ? R.string.specified_date_time_delay : R.string.specified_date_time_left,
                        CountableTitle.getTitle(hours, R.string.hours_1, R.string.hours_2_4, R.string.hours_5_0),
                        CountableTitle.getTitle(minutes, R.string.minutes_1, R.string.minutes_2_4, R.string.minutes_5_0));
                specifiedDateTimeContainer.setVisibility(View.VISIBLE);
                specifiedDateTime.setText(formattedDate + "\n" + delay);
            } else {
                specifiedDateTimeContainer.setVisibility(View.GONE);
            }
        } else {
            specifiedDateTimeContainer.setVisibility(View.GONE);
        }


        // The money block starts hidden and is shown by any of taking money, buyout money or a
        // client order id.
        moneyForPackageContainer.setVisibility(View.GONE);
        if (!Money.isEmpty(address.getTakingMoney())) {
            moneyForPackageContainer.setVisibility(View.VISIBLE);
            takingAmountTextView.setVisibility(View.VISIBLE);
            SpannableString takingString = FormatUtils.getSpannableBoldText(context.getString(R.string.taking_amount),
                    address.getTakingMoney().getShortFormatString());
            takingAmountTextView.setText(takingString);
        } else {
            takingAmountTextView.setVisibility(View.GONE);
        }
        if (!Money.isEmpty(address.getBuyoutMoney())) {
            moneyForPackageContainer.setVisibility(View.VISIBLE);
            buyoutAmountTextView.setVisibility(View.VISIBLE);
            SpannableString buyoutString = FormatUtils.getSpannableBoldText(context.getString(R.string.buyout_amount),
                    address.getBuyoutMoney().getShortFormatString());
            buyoutAmountTextView.setText(buyoutString);
        } else {
            buyoutAmountTextView.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(address.getClientOrderId())) {
            clientOrderIdCaption.setVisibility(View.GONE);
            clientOrderIdValue.setVisibility(View.GONE);
        } else {
            moneyForPackageContainer.setVisibility(View.VISIBLE);
            clientOrderIdCaption.setVisibility(View.VISIBLE);
            clientOrderIdValue.setVisibility(View.VISIBLE);
            clientOrderIdValue.setText(address.getClientOrderId());
        }

        // Client points show an extra marker block.
        if (address.isClient()) {
            isClientContainer.setVisibility(View.VISIBLE);
        } else {
            isClientContainer.setVisibility(View.GONE);
        }

        //CHECKIN BUTTONS
        if (methods.contains(Address.CheckinMethod.SIGNATURE)) {
            // The check-in buttons are only turned on here; the finished or queued branch and the
            // blocks below can turn them off again.
            sendSignatureButton.setVisibility(View.VISIBLE);
        }
        // The order of these listener assignments decides what the single code button does. CODE
        // alone opens the digit input, and QR_CODE alone starts the QR check-in because its
        // listener replaces the CODE one. When both are present, the block below replaces both
        // with a chooser dialog. These replace the listener set in the constructor.
        if (methods.contains(Address.CheckinMethod.CODE)) {
            codeButton.setVisibility(View.VISIBLE);
            codeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCodeInputDialog();
                }
            });
        }
        if (methods.contains(Address.CheckinMethod.QR_CODE)) {
            final String addressId = address.getId();
            codeButton.setVisibility(View.VISIBLE);
            codeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    codeCheckin(addressId, true, null);
                }
            });
        }
        if (methods.contains(Address.CheckinMethod.PHOTO)) {
            takePhotoButton.setVisibility(View.VISIBLE);
        }
        if (methods.contains(Address.CheckinMethod.QR_CODE) && methods.contains(Address.CheckinMethod.CODE)) {
            codeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCodeDialog();
                }
            });
        }

        // Financial points that need a recipient document or worksheet show the give button
        // instead of signature, and their photo check-in first asks for a recipient issue if none
        // is set.
        if (order.isFinancialDelivery()) {
            if (!address.isRecipientDocumentRequired() && !address.isWorksheetRequired()) {
                giveButton.setVisibility(View.GONE);
            } else {
                giveButton.setVisibility(View.VISIBLE);
                sendSignatureButton.setVisibility(View.GONE);
                // Replaces the constructor's photo listener; the issue id is read when the action
                // runs, after the location check.
                takePhotoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        executeAfterLocationConfirmed(new Runnable() {
                            @Override
                            public void run() {
                                if (address.getRecipientIssueId() == null) {
                                    setRecipientProblem();
                                } else {
                                    checkin();
                                }
                            }
                        });
                    }
                });
            }
        }

        // Each flag stays false without an action manager, so the status below then reads as point
        // complete.
        boolean hasCodeAction = false;
        boolean lastCodeSentWasIncorrect = false;
        boolean codeSentForThisAdress = false;
        if (actionManager != null) {
            hasCodeAction = actionManager.hasPendingCodeAction(order, address);
        }
        if (actionManager != null) {
            lastCodeSentWasIncorrect = actionManager.isCodeSentWasIncorrect(order, address);
        }
        if (actionManager != null) {
            codeSentForThisAdress = actionManager.isCodeSentForAddress(address.getId());
        }
        // A queued code is shown in green, or in red as invalid when the last sent code was
        // rejected.
        if (hasCodeAction) {
            String pendingCode = actionManager.getPendingCode(order, address);
            pointCheckinDescription.setText(context.getString(R.string.code_sent_format, pendingCode));
            pointCheckinDescription.setTextColor(context.getResources().getColor(R.color.grass));
            if (lastCodeSentWasIncorrect) {
                pointCheckinDescription.setText(context.getString(R.string.code_sent_invalid_format, pendingCode));
                pointCheckinDescription.setTextColor(context.getResources().getColor(R.color.light_red));
            }
        } else {
            pointCheckinDescription.setText(R.string.point_complete);
            pointCheckinDescription.setTextColor(context.getResources().getColor(R.color.grass));
        }


        Log.e("Has pending code action: " + String.valueOf(hasCodeAction));
        Log.e("Last code sent was incorrect: " + String.valueOf(lastCodeSentWasIncorrect));

       // Finished or queued points hide all check-in buttons and show the status line; a rejected
       // code brings back the code button and its container so the courier can retry.
       if (address.isFinished() || addressInQueue) {    // This is checked points
           actionButtonsContainer.setVisibility(View.GONE);
           pointCheckinDescription.setVisibility(View.VISIBLE);
           takePhotoButton.setVisibility(View.GONE);
           giveButton.setVisibility(View.GONE);
           sendSignatureButton.setVisibility(View.GONE);

           if (lastCodeSentWasIncorrect) {
               codeButton.setVisibility(View.VISIBLE);
               actionButtonsContainer.setVisibility(View.VISIBLE);
           } else {
               codeButton.setVisibility(View.GONE);
           }
        } else {    // this is current or undone point
            pointCheckinDescription.setVisibility(View.GONE);
           // A locked point or a non-active order keeps the action area hidden.
           if (!shouldLockAddress && order.getType() == Order.Type.ACTIVE) {
               actionButtonsContainer.setVisibility(View.VISIBLE);
           }
           // Financial points that need documents always show the photo button while unfinished.
           if (order.isFinancialDelivery() && (address.isRecipientDocumentRequired() || address.isWorksheetRequired())) {
               takePhotoButton.setVisibility(View.VISIBLE);
           }
        }

        // A code already sent for this point overrides the state above and shows the point as
        // complete.
        if (codeSentForThisAdress) {
            codeButton.setVisibility(View.GONE);
            actionButtonsContainer.setVisibility(View.GONE);
            pointCheckinDescription.setVisibility(View.VISIBLE);
            pointCheckinDescription.setText(R.string.point_complete);
            pointCheckinDescription.setTextColor(context.getResources().getColor(R.color.grass));
        }

        // Pack verification wins over every check-in button. The whole action container is hidden
        // and only the verify button shows; a rebound holder drops it once the packs are checked.
        if (order.isFinancialDelivery() && address.isPackIdVerificationRequired()) {
            verifyPacksButton.setVisibility(View.VISIBLE);
            actionButtonsContainer.setVisibility(View.GONE);
        } else {
            verifyPacksButton.setVisibility(View.GONE);
        }

        // The distance line prefers the courier's distance over the distance from the previous
        // point, and can overwrite the station walk text set earlier.
        String prefix;
        int distance;
        if (LocaleFactory.getInstance().shouldShowDistanceFromCourierOrPreviousPoint() || shouldShowDetailDistance) {
            if (address.getCourierDistance() != null) {
                prefix = context.getString(R.string.from_person_to_address);
                distance = address.getCourierDistance();
            } else if (address.getPointDistance() != null) {
                prefix = context.getString(R.string.from_prev_address_to_address);
                distance = address.getPointDistance();
            } else {
                // Neither distance known: the line is hidden and setData ends here, as this is its
                // last block.
                metroDistance.setVisibility(View.GONE);
                return;
            }
            // A distance of zero or less leaves the previous text in place.
            if (distance > 0) {
                metroDistance.setText(String.format(prefix,
                        LocaleFactory.getInstance().getDistanceFormat().metersToString(context, distance)));
            }
        }
    }

    /**
     * Chooser used when a point accepts both a typed code and a QR code; picking either option
     * closes the dialog and starts that method.
     */
    private void showCodeDialog() {
        final String addressId = address.getId();

        RadioGroup rg = new RadioGroup(context);
        Button buttonCode = buildButton(context, context.getResources().getString(R.string.code_type_digits), R.id.radioButtonCode);
        Button buttonQr = buildButton(context, context.getResources().getString(R.string.code_type_qr), R.id.radioButtonQRCode);
        rg.addView(buttonCode);
        rg.addView(buttonQr);

        Messenger.Message message = new Messenger.MessageBuilder().setTitle(R.string.title_choose_code_type).create();
        final DAlertDialog dAlertDialog = new DAlertDialog(context, message, rg);
        dAlertDialog.show();

        buttonQr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dAlertDialog.dismiss();
                codeCheckin(addressId, true, null);
            }
        });

        buttonCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dAlertDialog.dismiss();
                openCodeInputDialog();
            }
        });
    }

    /**
     * Shows a numeric entry dialog whose send button submits the typed code for this point, with
     * the id fixed when the dialog opens.
     */
    private void openCodeInputDialog() {
        final EditText editText = getEditText(context);

        final String addressId = address.getId();
        Messenger.Message message = new Messenger.MessageBuilder()
                .setTitle(R.string.message_input_code)
                .setPositiveButton(R.string.send,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // An empty entry is not sent and the dialog is not dismissed from
                                // here.
                                if (!TextUtils.isEmpty(editText.getText().toString())) {
                                    codeCheckin(addressId, false, editText.getText().toString());
                                    dialogInterface.dismiss();
                                }
                            }
                        })
                .create();

        final DAlertDialog dAlertDialog = new DAlertDialog(context, message, editText);
        dAlertDialog.show();
        // Let the dialog take focus so the soft keyboard can be shown
        dAlertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    /**
     * Builds the code field: digits only, at most four characters, centered and four ems wide.
     */
    private EditText getEditText(Context context) {
        EditText editText = new EditText(context);
        editText.setId(R.id.editText);
        editText.setHint(R.string.message_input_code);
        editText.setPadding(DIPConvertor.dptopx(40),
                DIPConvertor.dptopx(10),
                DIPConvertor.dptopx(40),
                DIPConvertor.dptopx(10));
        editText.setTextColor(ContextCompat.getColor(context, R.color.text_dark_gray));
        editText.setHighlightColor(ContextCompat.getColor(context, R.color.grass));
        // Focus is requested before the field is attached so it starts focused when the dialog
        // appears.
        editText.requestFocus();
        editText.setEms(4);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);

        // The length filter replaces any existing filters and cuts input at four characters.
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(4);
        editText.setFilters(filters);
        editText.setGravity(Gravity.CENTER);
        return editText;
    }

    /**
     * Creates a RadioButton typed as Button; the id lets the RadioGroup track which option is
     * checked.
     */
    @NonNull
    private static Button buildButton(Context context, String text, int id) {
        Button button = new RadioButton(context);
        button.setText(text);
        button.setId(id);
        button.setTextColor(ContextCompat.getColor(context, R.color.text_dark_gray));
        button.setPadding(DIPConvertor.dptopx(16), DIPConvertor.dptopx(10), 0, DIPConvertor.dptopx(10));
        return button;
    }

    public void setHeaderDividerTopVisible(boolean visible) {
        headerDividerTop.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Marks the card as the courier's next point through the container's selected state.
     */
    public void setNextAddress(boolean select) {
        expandableContainer.setSelected(select);
    }

    /**
     * Shows or hides the whole check-in action area at once.
     */
    public void setActionButtonsVisible(boolean visible) {
        if (visible) {
            actionButtonsContainer.setVisibility(View.VISIBLE);
        } else {
            actionButtonsContainer.setVisibility(View.GONE);
        }
    }

    public void setTimerButtonVisible(boolean visible) {
        if (visible) {
            timerButton.setVisibility(View.VISIBLE);
        } else {
            timerButton.setVisibility(View.GONE);
        }
    }

    public void hideContacts() {
        contactView.setVisibility(View.GONE);
    }


    /**
     * Hands photo check-in to the hosting activity; context must be an OrderDetailsActivity.
     */
    private void checkin() {
        OrderDetailsActivity a = (OrderDetailsActivity) context;
        a.checkin(order, address);
    }

    /**
     * With useQr the code is always null and QR scanning is started. Otherwise the typed code is
     * sent. The id is the one captured when the action was started.
     */
    private void codeCheckin(String addressId, boolean useQr, String code) {
        // The QR path passes no code and the typed path passes the entered digits, always with the
        // id given by the caller.
        OrderDetailsActivity a = (OrderDetailsActivity) context;
        if (useQr) {
            a.startCodeCheckIn(null, addressId, true);
        } else {
            a.startCodeCheckIn(code, addressId, false);
        }
    }

    /**
     * Pack verification is handled by the hosting activity, which is cast from context.
     */
    private void verifyPacks() {
        OrderDetailsActivity a = (OrderDetailsActivity) context;
        a.verifyPacks();
    }

    /**
     * Opens issue selection with the cached recipient issue list of the logged-in user, whose
     * result returns to the hosting activity.
     */
    private void setRecipientProblem() {
        OrderDetailsActivity a = (OrderDetailsActivity) context;
        RecipientIssuesList list = AuthorizationManager.getInstance().getCurrentUser().getCache().getRecipientIssuesList();
        IssueSelectActivity.startActivityForResult(a, list.getIssues(), order, address);
    }

    /**
     * The last flag is true when this is the only point still remaining in the order.
     */
    private void sendSignature() {
        HandSignatureActivity.sendSignature(BaseActivity.getCurrentActivity(), order, address, order.getRemainingAddressesCount() == 1);
    }

    /**
     * Returns true only when a current fix exists and the point lies within 500 of it after the
     * fix's accuracy radius (in meters for Android locations) is taken off.
     */
    private boolean checkUserLocation() {
        Location loc = Locator.getInstance().getCurrentLocation();
        if (loc != null) {
            double d = Geo.distance(loc.getLatitude(), loc.getLongitude(), address.getLat(), address.getLon());
            // Subtracting the accuracy gives the courier the benefit of a poor fix, for example
            // distance 650 with accuracy 200 leaves 450 and passes, while distance 300 with
            // accuracy 400 clamps to 0.
            d = Math.max(0, d - loc.getAccuracy());

            // Points too far away are logged with both coordinates and the point's station or name
            // before failing.
            if (d > 500.0) {
                Log.w(String.format(java.util.Locale.US, "User is too far from the designated location: user: %2.5f, %2.5f; address: %2.5f, %2.5f (%s); distance: %4.2f",
                        loc.getLatitude(), loc.getLongitude(), address.getLat(), address.getLon(),
                        address.getSubwayStationName() != null ? address.getSubwayStationName() : address.getName(), d));
                return false;
            }
        } else {
            Log.w("Cannot confirm user location: no last known location");
            return false;
        }
        return true;
    }

    /**
     * Explains that the courier is too far; cancel does nothing and the force button runs
     * continueRunnable.
     */
    private void showInvalidLocationAlert(final Runnable continueRunnable) {
        Location location = Locator.getInstance().getCurrentLocation();
        Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
        builder.setTitle(R.string.too_far_title);
        if (location != null) {
            // The message shows the raw distance rounded to a whole number, without the accuracy
            // reduction used by checkUserLocation.
            int distance = (int) Math.round(Geo.distance(location.getLatitude(), location.getLongitude(),
                    address.getLat(), address.getLon()));
            builder.setMessage(String.format(context.getString(R.string.too_far_message), distance));
        } else {
            builder.setMessage(R.string.too_far_message_distance_unknown);
        }
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.too_far_force_send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                continueRunnable.run(); //Do as user wishes
            }
        });
        builder.create().show();
    }

    /**
     * Sets an image on a child of itemView found by id; that child must be an ImageView or the
     * cast fails.
     */
    private void setIcon(int viewId, int drawableResourceId) {
        ((ImageView) itemView.findViewById(viewId)).setImageResource(drawableResourceId);
    }

    /**
     * Stores the earlier order version read by refreshDiff's modified case.
     */
    public void setPreviousOrderVersion(Order order) {
        this.previousOrderVersion = order;
    }

    /**
     * Only replaces the point; nothing is redrawn until refresh runs.
     */
    public void setAddress(Address address) {
        this.address = address;
    }

    /**
     * Stores the queue source; setData and refresh read it on their next run.
     */
    public void setActionManager(ActionManager actionManager) {
        this.actionManager = actionManager;
    }

    /**
     * Paints changed sections yellow by comparing each field of the two versions. With both
     * arguments null, isAllYellow is true and short-circuits every comparison, so every section is
     * painted without touching either address.
     */
    public void highlightHistory(Address address, Address previousAddress) {
        int yellow = context.getResources().getColor(R.color.yellow);

        // hasDifference starts true for the all-yellow case so the header is always painted then.
        boolean isAllYellow = address == null && previousAddress == null;
        boolean hasDifference = isAllYellow;

        // The start date counts as changed when it differs, or when only the earlier version had
        // one.
        if (isAllYellow || (address.getDateStart() != null && !address.getDateStart().equals(previousAddress.getDateStart()) || address.getDateStart() == null && previousAddress.getDateStart() != null)) {
            hasDifference = true;
            dateTimeContainer.setBackgroundColor(yellow);
        }
        if (isAllYellow || !TextUtils.equals(address.getName(), previousAddress.getName())) {
            hasDifference = true;
            addressContainer.setBackgroundColor(yellow);
        }
        if (isAllYellow || address.getWeight() != previousAddress.getWeight()) {
            hasDifference = true;
            weightContainer.setBackgroundColor(yellow);
        }
        if (isAllYellow || !TextUtils.equals(address.getPerson(), previousAddress.getPerson()) || !TextUtils.equals(address.getPhone(), previousAddress.getPhone())) {
            hasDifference = true;
            contactView.setBackgroundColor(yellow);
        }
        if (isAllYellow || !TextUtils.equals(address.getNote(), previousAddress.getNote())) {
            hasDifference = true;
            noteContainer.setBackgroundColor(yellow);
        }
        // A change in the paying flag has no section of its own and only marks the header.
        if (isAllYellow || address.isPaying() != previousAddress.isPaying()) {
            hasDifference = true;
        }
        if (isAllYellow || !address.getTakingMoney().equals(previousAddress.getTakingMoney())) {
            hasDifference = true;
            moneyForPackageContainer.setBackgroundColor(yellow);
        }
        if (isAllYellow || address.isClient() != previousAddress.isClient()) {
            hasDifference = true;
            isClientContainer.setBackgroundColor(yellow);
        }
        // The header is painted when any section changed or when the station data or name changed.
        if (hasDifference || address.hasSubwayInformation() != previousAddress.hasSubwayInformation()
                || !TextUtils.equals(address.getSubwayStationName(), previousAddress.getSubwayStationName())
                || !TextUtils.equals(address.getName(), previousAddress.getName())
                || address.getSubwayWalkDistance() != previousAddress.getSubwayWalkDistance()) {
            header.setBackgroundColor(yellow);
        }
    }

    /**
     * Marks the whole card as new by comparing nothing.
     */
    public void highlightAll() {
        highlightHistory(null, null);
    }

    /**
     * Shared counter for generated view ids, starting at 1.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Returns the current counter value and advances it, wrapping from the top value back to 1,
     * for example a counter at 0x00FFFFFF returns that value and becomes 1.
     */
    private static int generateViewId() {
        for (; ; ) {
            final int result = sNextGeneratedId.get();
            // Keep generated IDs within 0x00FFFFFF.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            // compareAndSet fails if another thread moved the counter first, and the loop then
            // retries with the new value so no id is handed out twice.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }
}
