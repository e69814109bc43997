/*
 * Fills the main order card of the detail list: the title with its date, the deny reason, payment,
 * general details, contact, backpayment, notes, buyout and receipt warnings, the queued-action
 * notice and the card hold amount. refresh sets the title-level parts and then calls
 * refreshDetails, which sets each section's visibility from the order type and the current user,
 * and then refreshDiff. In diff mode, refreshDiff compares the order with previousOrderVersion,
 * which must first be set through setPreviousOrderVersion, and highlights the changed sections.
 * Outside diff mode it clears earlier highlights.
 */
package com.zenberel.delivery.ui.orders.detail.viewholders;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.zenberel.delivery.R;
import com.zenberel.delivery.localization.BaseLocale;
import com.zenberel.delivery.localization.Locale;
import com.zenberel.delivery.localization.LocaleFactory;
import com.zenberel.delivery.localization.money.Money;
import com.zenberel.delivery.model.ActionManager;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.Order;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.ui.ViewManipulator;
import com.zenberel.delivery.ui.alerts.MessageBox;
import com.zenberel.delivery.ui.expandable.ExpandableContainer;
import com.zenberel.delivery.ui.orders.BackpaymentView;
import com.zenberel.delivery.ui.orders.ContactView;
import com.zenberel.delivery.ui.orders.CourierToDoView;
import com.zenberel.delivery.ui.orders.GeneralDetailsView;
import com.zenberel.delivery.ui.orders.PaymentCell;
import com.zenberel.utils.LinkableTextView;
import com.zenberel.utils.SharedDateFormatter;

/**
 * Основная информация о заказе
 */
public class OrderDescriptionViewHolder extends AbstractViewHolder {
    /**
     * Taken from the current user in refreshDetails and kept between refreshes. It is only
     * overwritten when a user is present, so with no user the value from an earlier refresh
     * decides the queue notice.
     */
    private ActionManager actionsManager;
    /**
     * The order version that refreshDiff compares against; it is needed whenever showDiff is true.
     */
    private Order previousOrderVersion;

    private TextView orderNameView;
    private LinkableTextView denyReasonView;
    private PaymentCell paymentCell;
    private TextView buyoutAddition;
    private TextView receiptWarning;
    private GeneralDetailsView detailsView;
    private ExpandableContainer clientDetailsContainer;
    private BackpaymentView backpaymentContainer;
    private TextView queueDescription;
    private ContactView contactView;
    private TextView creditHoldings;
    private CourierToDoView courierToDoView;
    private ExpandableContainer privateDetailsContainer;
    private TextView privateDetailsView;

    public OrderDescriptionViewHolder(Context context, ViewType viewType, View itemView) {
        super(context, viewType, itemView);

        orderNameView = (TextView)itemView.findViewById(R.id.orderNameView);
        denyReasonView = (LinkableTextView)itemView.findViewById(R.id.denyReason);
        paymentCell = (PaymentCell)itemView.findViewById(R.id.paymentCell);
        buyoutAddition = (TextView)itemView.findViewById(R.id.buyoutAddition);
        receiptWarning = (TextView)itemView.findViewById(R.id.receiptWarning);
        detailsView = (GeneralDetailsView)itemView.findViewById(R.id.generalDetails);
        clientDetailsContainer = (ExpandableContainer)itemView.findViewById(R.id.clientContainer);
        backpaymentContainer = (BackpaymentView)itemView.findViewById(R.id.backpaymentContainer);
        queueDescription = (TextView)itemView.findViewById(R.id.queueDescription);
        courierToDoView = (CourierToDoView)itemView.findViewById(R.id.courierToDoView);
        privateDetailsContainer = (ExpandableContainer)itemView.findViewById(R.id.courierNoteContainer);
        contactView = (ContactView)itemView.findViewById(R.id.contactView);
        // The notes text view is looked up inside the private details container, not directly in
        // itemView.
        privateDetailsView = (TextView)privateDetailsContainer.findViewById(R.id.clientNotes);
        creditHoldings = (TextView)itemView.findViewById(R.id.creditHoldings);

        // The to-do view is expanded once here; refreshDetails only changes its text and
        // visibility.
        courierToDoView.expand();

        privateDetailsView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Shows the cursor on long press. Returning false leaves the long click
                // unconsumed, so the view's own long-click handling still runs.
                privateDetailsView.setCursorVisible(true);
                return false;
            }
        });
    }



    @Override
    public void refresh() {
        String dateString = SharedDateFormatter.DAY_SMART.format(order.getStartDate());
        // The smart day text is lowercased only under the RU locale, before it goes into the
        // order_format string after the order name.
        if (BaseLocale.is(Locale.RU)) {
            dateString = dateString.toLowerCase();
        }
        orderNameView.setText(String.format(context.getResources().getString(R.string.order_format), order.getName(), dateString));
        // The deny reason is shown only for denied orders still of type AVAILABLE, with its links
        // drawn white.
        if (order.isDenied() && (order.getType() == Order.Type.AVAILABLE)) {
            denyReasonView.setVisibility(View.VISIBLE);
            denyReasonView.setLinkableText(order.getDenyReason());
            denyReasonView.setLinkTextColor(context.getResources().getColor(R.color.white));
        } else {
            denyReasonView.setVisibility(View.GONE);
        }

        // General details start expanded only when the order has no timer enabled.
        detailsView.setExpanded(!order.isTimerEnabled());


        refreshDetails();
        refreshDiff();
    }

    @Override
    protected void refreshDetails() {
        // Set to true only for ACTIVE and COMPLETED orders, and passed to paymentCell at the end
        // of this method.
        boolean crossPayment = false;

        User user = AuthorizationManager.getInstance().getCurrentUser();

        if (user != null) {
            actionsManager = user.getActionsManager();
        }

        // A null to-do list and an empty one both hide the view.
        if (order.getCourierToDoList() == null || order.getCourierToDoList().isEmpty()) {
            courierToDoView.setVisibility(View.GONE);
        } else {
            courierToDoView.setText(order);
            courierToDoView.setVisibility(View.VISIBLE);
        }

        // AVAILABLE hides the client, notes and backpayment sections. ACTIVE and COMPLETED show
        // the contact, and only ACTIVE shows backpayment, while its photo is required and not yet
        // complete. Any other type leaves these views as they were.
        switch (order.getType()) {
            case AVAILABLE:
                privateDetailsContainer.setVisibility(View.GONE);
                clientDetailsContainer.setVisibility(View.GONE);
                backpaymentContainer.setVisibility(View.GONE);
                break;
            case ACTIVE:
                crossPayment = true;
                clientDetailsContainer.setVisibility(View.VISIBLE);
                contactView.setContact(order.getContactPerson(), order.getContactPhone(), order.getContactPhoneAlt());
                if (order.isBackpaymentPhotoRequired() && !order.isBackpaymentCompelete()) {
                    backpaymentContainer.setVisibility(View.VISIBLE);
                    backpaymentContainer.refreshWithOrder(order);
                } else {
                    backpaymentContainer.setVisibility(View.GONE);
                }

                break;
            case COMPLETED:
                crossPayment = true;
                clientDetailsContainer.setVisibility(View.VISIBLE);
                contactView.setContact(order.getContactPerson(), order.getContactPhone(), order.getContactPhoneAlt());
                backpaymentContainer.setVisibility(View.GONE);
                break;
            default:
                break;
        }

        // Notes are built from the private note and the HTML-parsed note, joined by a newline only
        // when both exist. "A" and "<b>B</b>" give "A\nB" with B bold, while only the second gives
        // "B" with no leading newline.
        if (order.getType() == Order.Type.ACTIVE || order.getType() == Order.Type.COMPLETED) {
            CharSequence privateNote = "";
            if (!TextUtils.isEmpty(order.getPrivateNote())) {
                privateNote = TextUtils.concat(privateNote, order.getPrivateNote());
            }

            if (!TextUtils.isEmpty(order.getDostavistaNote())) {
                if (privateNote.length() > 0) {
                    privateNote = TextUtils.concat(privateNote, "\n");
                }

                privateNote = TextUtils.concat(privateNote, Html.fromHtml(order.getDostavistaNote()));
            }

            if (privateNote.length() > 0) {
                privateDetailsContainer.setVisibility(View.VISIBLE);
                // LinkMovementMethod makes links in the parsed HTML note respond to taps.
                privateDetailsView.setMovementMethod(LinkMovementMethod.getInstance());
                privateDetailsView.setText(privateNote);
            } else {
                privateDetailsContainer.setVisibility(View.GONE);
            }

        } else {
            privateDetailsContainer.setVisibility(View.GONE);
        }

        // The buyout line appears only for ACTIVE orders with a non-empty buyout amount; AVAILABLE
        // and COMPLETED both hide it.
        if (!Money.isEmpty(order.getBuyoutAmount()) && (order.getType() != Order.Type.COMPLETED)) {
            if (order.getType() == Order.Type.ACTIVE) {
                buyoutAddition.setVisibility(View.VISIBLE);
            } else {
                buyoutAddition.setVisibility(View.GONE);
            }
        } else {
            buyoutAddition.setVisibility(View.GONE);
        }

        if (order.isReceiptRequared() && (order.getType() == Order.Type.ACTIVE)) {
            receiptWarning.setVisibility(View.VISIBLE);
        } else {
            receiptWarning.setVisibility(View.GONE);
        }

        paymentCell.refreshWithOrder(order, crossPayment);
        detailsView.refreshWithOrder(order);

        // The queue notice depends on whether the action manager holds pending address actions for
        // this order.
        if (actionsManager != null && actionsManager.hasPendingAddressActions(order)) {
            queueDescription.setVisibility(View.VISIBLE);
        } else {
            queueDescription.setVisibility(View.GONE);
        }

        // Hidden first, so every path that fails the checks below leaves it hidden.
        creditHoldings.setVisibility(View.GONE);
        // Shown only for a non-null, non-zero hold amount and a logged-in user with at least one
        // masked bank card.
        if (order.getCurrencyToHold() != null && !order.getCurrencyToHold().isZero()
                && user != null && user.getMaskedBankCardNumbers().size() > 0) {
            creditHoldings.setVisibility(View.VISIBLE);
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append(itemView.getContext().getString(R.string.credit_holdings)).append(" ");
            // The money part starts right after the label and its space. With a 10-character label
            // it runs from index 11 to the end, and both the bold and the gray span cover exactly
            // that range. SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted later at either edge
            // unstyled.
            final int moneyStartIndex = ssb.length();
            ssb.append(order.getCurrencyToHold().getShortFormatString());
            ssb.setSpan(new StyleSpan(Typeface.BOLD), moneyStartIndex, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new ForegroundColorSpan(itemView.getResources().getColor(R.color.text_dark_gray)), moneyStartIndex, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            creditHoldings.setText(ssb);
        }
    }

    @Override
    protected void refreshDiff() {
        // Outside diff mode, every highlight a previous diff may have set is undone, so a holder
        // refreshed after a diff carries none over.
        if (!showDiff) {
            paymentCell.setHasHistory(false);
            detailsView.setHasHistory(false);
            clientDetailsContainer.setBackgroundColor(Color.TRANSPARENT);
            privateDetailsContainer.setBackgroundColor(Color.TRANSPARENT);
            backpaymentContainer.resetHighlight();
            return;
        }

        // In diff mode the backpayment block and the queue notice are hidden regardless of what
        // refreshDetails decided.
        backpaymentContainer.setVisibility(View.GONE);
        queueDescription.setVisibility(View.GONE);

        // Payment counts as unchanged only when the total currencies are equal and the payment
        // method is the same value. Any difference whitens the cell and marks it as having
        // history.
        if (order.getTotalCurrency().equals(previousOrderVersion.getTotalCurrency())
                && order.getPaymentMethod() == previousOrderVersion.getPaymentMethod()) {
            paymentCell.setHasHistory(false);
        } else {
            ViewManipulator.whiteout(paymentCell, false);
            paymentCell.setHasHistory(true);
        }


        if (GeneralDetailsView.hasDifferentDetails(order, previousOrderVersion)) {
            ViewManipulator.whiteout(detailsView, false);
            detailsView.setHasHistory(true);
        } else {
            detailsView.setHasHistory(false);
        }

        // TextUtils.equals treats two nulls as equal, so a contact field missing in both versions
        // counts as unchanged. A change to the name or either phone paints the container yellow
        // with dark text.
        if ((TextUtils.equals(order.getContactPerson(), previousOrderVersion.getContactPerson())
                && TextUtils.equals(order.getContactPhone(), previousOrderVersion.getContactPhone())
                && TextUtils.equals(order.getContactPhoneAlt(), previousOrderVersion.getContactPhoneAlt()))) {
            clientDetailsContainer.setBackgroundColor(Color.TRANSPARENT);
        } else {
            ViewManipulator.whiteout(clientDetailsContainer, false);
            ViewManipulator.blackoutText(clientDetailsContainer, true);
            clientDetailsContainer.setBackgroundColor(context.getResources().getColor(R.color.yellow));
        }

        // Only the private note is compared, so a change to the HTML note alone does not highlight
        // the notes container.
        if (!TextUtils.equals(order.getPrivateNote(), previousOrderVersion.getPrivateNote())) {
            ViewManipulator.whiteout(privateDetailsContainer, false);
            ViewManipulator.blackoutText(privateDetailsContainer, true);
            privateDetailsContainer.setBackgroundColor(context.getResources().getColor(R.color.yellow));
        } else {
            privateDetailsContainer.setBackgroundColor(Color.TRANSPARENT);
        }

        // The backpayment view does its own comparison against the previous version.
        backpaymentContainer.highlightHistory(order, previousOrderVersion);
    }

    public void setPreviousOrderVersion(Order previousOrderVersion) {
        this.previousOrderVersion = previousOrderVersion;
    }

    private void callPhone(String phone) {
        // Dials through the locale's phone utilities and shows an unknown-error message when that
        // call returns false.
        if (!LocaleFactory.getInstance().getPhoneUtils().call(context, phone)) {
            MessageBox.show(R.string.error, R.string.error_unknown);
        }
    }
}
