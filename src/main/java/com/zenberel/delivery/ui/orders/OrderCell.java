/*
 * A list row view that shows one delivery order: its cost, bonus points, shortened address list,
 * arrival window, buyout and card-hold amounts, bid count, package summary and feature icons.
 * After inflation, onFinishInflate looks up the child views once; setOrder then rebuilds every
 * child's content from the Order and locale settings, and ends with refreshCellColor. Two fields
 * are shared state: order and hasHistory. setOrder and setHasHistory both read them through
 * refreshCellColor, so an order must be set before setHasHistory runs. The selection methods only
 * show, hide or tick a checkbox, and Icon maps order flags to drawables.
 */
package com.zenberel.delivery.ui.orders;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenberel.delivery.Analytics;
import com.zenberel.delivery.R;
import com.zenberel.delivery.localization.BaseLocale;
import com.zenberel.delivery.localization.CurrencyFormatterUtils;
import com.zenberel.delivery.localization.Locale;
import com.zenberel.delivery.localization.LocaleFactory;
import com.zenberel.delivery.localization.money.Money;
import com.zenberel.delivery.model.Address;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.Order;
import com.zenberel.delivery.model.User;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.SharedDateFormatter;

import java.util.ArrayList;
import java.util.List;

public class OrderCell extends RelativeLayout {

    /**
     * Child views are cached once in onFinishInflate, so every later setter writes to them without
     * looking them up again.
     */
    private TextView totalMoneyView;
    private TextView negativeBonusSign;
    private TextView bonusView;
    private View delimeter;

    private TextView orderIdView;
    private TextView addressCountView;
    private TextView startTimeView;
    private TextView bidsCountView;
    private TextView packageSummaryView;
    private TextView buyoutValueTextView;
    private TextView creditHoldingsTextView;
    private CheckBox selectedCheckbox;
    private LinearLayout addressesContainer;
    private LinearLayout iconsContainer;
    private View dimView;

    private ViewGroup packageContainer;
    private ViewGroup bidsCountContainer;

    /**
     * The order last passed to setOrder; refreshCellColor and getOrder read it.
     */
    private Order order;
    /**
     * Set by setHasHistory and read both by refreshCellColor and by setOrder when it builds metro
     * address rows.
     */
    private boolean hasHistory;

    public OrderCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // In the layout editor the lookups are skipped, so all cached view fields stay null there.
        if (!isInEditMode()) {
            totalMoneyView = (TextView) findViewById(R.id.totalMoneyView);
            negativeBonusSign = (TextView) findViewById(R.id.negativeBonusSign);
            bonusView = (TextView) findViewById(R.id.bonusView);
            delimeter = findViewById(R.id.delimeter);
            orderIdView = (TextView) findViewById(R.id.orderIdView);
            addressCountView = (TextView) findViewById(R.id.addressCountView);
            startTimeView = (TextView) findViewById(R.id.startTimeView);
            bidsCountContainer = (ViewGroup) findViewById(R.id.bidsCountContainer);
            bidsCountView = (TextView) findViewById(R.id.bidsCountView);
            packageContainer = (ViewGroup) findViewById(R.id.packageContainer);
            packageSummaryView = (TextView) findViewById(R.id.packageSummaryView);
            iconsContainer = (LinearLayout) findViewById(R.id.iconsContainer);
            addressesContainer = (LinearLayout) findViewById(R.id.addressesContainer);
            buyoutValueTextView = (TextView) findViewById(R.id.buyoutValue);
            creditHoldingsTextView = (TextView) findViewById(R.id.creditHoldings);
            selectedCheckbox = (CheckBox) findViewById(R.id.selectedCheckbox);
            dimView = findViewById(R.id.dimView);
        }
    }

    /**
     * Picks a black text and divider pair when history is on, and the default text and gray
     * divider pair when it is off. It then recolours the background through refreshCellColor,
     * which dereferences order. Metro rows built earlier by setOrder keep the hasHistory value
     * they were given, until setOrder runs again.
     */
    public void setHasHistory(boolean hasHistory) {
        this.hasHistory = hasHistory;
        int textColor, dividerColor;
        if (hasHistory) {
            textColor = getResources().getColor(R.color.black);
            dividerColor = getResources().getColor(R.color.black);
        } else {
            textColor = getResources().getColor(R.color.text_primary_dark);
            dividerColor = getResources().getColor(R.color.divider_gray);
        }
        totalMoneyView.setTextColor(textColor);
        negativeBonusSign.setTextColor(textColor);
        delimeter.setBackgroundColor(dividerColor);
        refreshCellColor();
    }

    /**
     * Rebuilds the whole cell from the order. Every section either sets its view visible with
     * fresh text or hides it, so a recycled cell carries nothing over from its last order. The one
     * exception is the address rows, which are rebuilt from scratch. The analytics event fires on
     * every call with a non-null order, so binding the same order twice logs it twice.
     */
    public void setOrder(Order order) {
        this.order = order;
        if (order != null) {
            Analytics.trackOrderFunnelEvent(Analytics.OrderFunnelEvent.APPEAR_IN_LIST, order
                    .getId());
        }

        CurrencyFormatterUtils currencyFormatterUtils = LocaleFactory.getInstance()
                .getCurrencyFormatterUtils();
        Spannable totalCostSpannable = currencyFormatterUtils.formatOrderCellTotalCost(order
                .getTotalCost());
        totalMoneyView.setText(totalCostSpannable);

        // Zero or null points hide both the sign and the value. INVISIBLE keeps their space, so
        // the layout does not shift between rows.
        if (order.getTotalPoints() != null && !order.getTotalPoints().isZero()) {
            negativeBonusSign.setVisibility(VISIBLE);
            bonusView.setVisibility(VISIBLE);
            // The sign is chosen here from isNegative; the number next to it comes from
            // getShortFormatString.
            if (order.getTotalPoints().isNegative()) {
                negativeBonusSign.setText("-");
            } else {
                negativeBonusSign.setText("+");
            }
            bonusView.setText(order.getTotalPoints().getShortFormatString());
        } else {
            negativeBonusSign.setVisibility(INVISIBLE);
            bonusView.setVisibility(INVISIBLE);
        }

        orderIdView.setText(order.getName());

        // Address rows are rebuilt from scratch each call; without this they would pile up on
        // recycled cells.
        addressesContainer.removeAllViews();
        int addressesCount = order.getAddresses().size();

        List<Address> addressesToShow = new ArrayList<Address>();

        int addressThreashold = LocaleFactory.getInstance().getAddressThresholdValue();

        // Up to the locale threshold, every address is shown. Above it the list collapses to
        // positions 0, 1, a null placeholder and the last one. For example, with a threshold of 3
        // and 5 addresses, the rows are address 1, address 2, three dots, address 5.
        if (addressesCount <= addressThreashold) {
            for (int i = 0; i < order.getAddresses().size(); i++) {
                addressesToShow.add(order.getAddresses().get(i));
            }
        } else {
            addressesToShow.add(order.getAddresses().get(0));
            addressesToShow.add(order.getAddresses().get(1));
            addressesToShow.add(null);
            addressesToShow.add(order.getAddresses().get(addressesCount - 1));
        }

        // On the RU locale, orders needing a car or a van get the detailed distance rows even when
        // the locale flag for distances is off.
        boolean showDetailDistanceForRussia = BaseLocale.is(Locale.RU) &&
                (order.isCarRequared() || order.isGazelRequired());

        for (int i = 0; i < addressesToShow.size(); i++) {

            Address address = addressesToShow.get(i);

            if (address != null && (LocaleFactory.getInstance()
                    .shouldShowDistanceFromCourierOrPreviousPoint() || showDetailDistanceForRussia)) {

                // indexOf returns the first equal element, so if two addresses are equal, both are
                // numbered by the first one's position.
                AddressTextView addressView = new AddressTextView(getContext());
                // The index passed is the address's position in the order, so the collapsed list
                // still numbers the last address by its real number.
                addressView.setText(address, order.getAddresses().indexOf(address), true);
                // The left padding is forced to zero and the other three sides are kept.
                addressView.setPadding(DIPConvertor.dptopx(0), addressView.getPaddingTop(), addressView.getPaddingRight(), addressView.getPaddingBottom());
                addressesContainer.addView(addressView);

            } else if (address != null) {
                MetroTextView metroTextView = new MetroTextView(getContext());
                metroTextView.setTextColor(getResources().getColor(R.color.black));
                metroTextView.setAddress(address, hasHistory, true);
                addressesContainer.addView(metroTextView);
            } else {
                TextView threeDotsView = new TextView(getContext());
                threeDotsView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                threeDotsView.setText(getContext().getResources().getString(R.string.three_dots));
                threeDotsView.setPadding(DIPConvertor.dptopx(24), threeDotsView.getPaddingTop(), threeDotsView.getPaddingRight(), threeDotsView.getPaddingBottom());
                addressesContainer.addView(threeDotsView);
            }
        }

        SpannableStringBuilder addressCountText = new SpannableStringBuilder();
        addressCountText.append(getContext().getString(R.string.order_address_count)).append(" ");
        // The number span starts after the label and its space. With a label "Addresses" and 3
        // addresses, only "3" is bold and black.
        int numberStart = addressCountText.length();
        addressCountText.append(Integer.toString(order.getAddresses().size()));

        addressCountText.setSpan(new StyleSpan(Typeface.BOLD), numberStart, addressCountText
                .length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        addressCountText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black)),
                numberStart, addressCountText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        addressCountView.setText(addressCountText);

        SpannableStringBuilder startTimeText = new SpannableStringBuilder();
        // A single arrival time is shown when there is a start but no end, or when the order is
        // timed. A timed order with both ends still shows only its start time.
        if ((order.getStartAdress().getDateStart() != null && order.getStartAdress()
                .getDateEnd() == null)
                || (order.getStartAdress().getDateStart() != null && order.isTimed())) {
            startTimeText.append(getContext().getString(R.string.order_arrival_time_single));
            // On the CH locale no space is put between the label and the time.
            if (BaseLocale.not(Locale.CH)) {
                startTimeText.append(" ");
            }
            numberStart = startTimeText.length();
            startTimeText.append(SharedDateFormatter.TIME.format(order.getStartAdress()
                    .getDateStart()));
            startTimeText.setSpan(new StyleSpan(Typeface.BOLD), numberStart, startTimeText.length
                    (), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            startTimeText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black)),
                    numberStart,
                    startTimeText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (order.getStartAdress().getDateStart() != null && order.getStartAdress()
                .getDateEnd() != null) {
            startTimeText.append(getContext().getString(R.string.order_arrival_time_period_1));
            if (BaseLocale.not(Locale.CH)) {
                startTimeText.append(" ");
            }

            // If the window crosses at least one day boundary, both ends use the format that
            // includes the day; otherwise both show only the time.
            boolean isAnotherDay = SharedDateFormatter.daysBetween(order.getStartAdress()
                    .getDateStart(), order.getStartAdress().getDateEnd()) > 0;
            numberStart = startTimeText.length();
            startTimeText.append(isAnotherDay ? SharedDateFormatter.TIME_DAY_SHORT.format(order
                    .getStartAdress().getDateStart())
                    : SharedDateFormatter.TIME.format(order.getStartAdress().getDateStart()));
            startTimeText.setSpan(new StyleSpan(Typeface.BOLD), numberStart, startTimeText.length
                    (), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            startTimeText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black)),
                    numberStart,
                    startTimeText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The spans are EXCLUSIVE_EXCLUSIVE, so this appended text does not pick up the bold
            // and black styling of the start time before it.
            startTimeText.append(" ").append(getContext().getString(R.string
                    .order_arrival_time_period_2));
            if (BaseLocale.not(Locale.CH)) {
                startTimeText.append(" ");
            }
            numberStart = startTimeText.length();
            startTimeText.append(isAnotherDay ? SharedDateFormatter.TIME_DAY_SHORT.format(order
                    .getStartAdress().getDateEnd())
                    : SharedDateFormatter.TIME.format(order.getStartAdress().getDateEnd()));
            startTimeText.setSpan(new StyleSpan(Typeface.BOLD), numberStart, startTimeText.length
                    (), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            startTimeText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black)),
                    numberStart,
                    startTimeText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            startTimeText.append(getContext().getString(R.string.time_unknown));
        }
        startTimeView.setText(startTimeText);

        // Completed orders hide the buyout line even when an amount exists.
        if (!Money.isEmpty(order.getBuyoutAmount())
                && order.getType() != Order.Type.COMPLETED) {
            buyoutValueTextView.setVisibility(VISIBLE);
            SpannableStringBuilder buyoutValueText = new SpannableStringBuilder();
            buyoutValueText.append(getContext().getString(R.string.order_buyout_value)).append(" ");
            numberStart = buyoutValueText.length();
            buyoutValueText.append(String.valueOf(order.getBuyoutAmount().getShortFormatString()));
            buyoutValueText.setSpan(new StyleSpan(Typeface.BOLD), numberStart, buyoutValueText
                    .length
                            (), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            buyoutValueText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black)),
                    numberStart,
                    buyoutValueText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            buyoutValueTextView.setText(buyoutValueText);
        } else {
            buyoutValueTextView.setVisibility(GONE);
        }

        // The view is hidden first, so it stays hidden unless the order holds a non-zero amount
        // and the current user has at least one masked bank card saved.
        creditHoldingsTextView.setVisibility(View.GONE);
        if (order.getCurrencyToHold() != null && !order.getCurrencyToHold().isZero()) {
            User currentUser = AuthorizationManager.getInstance().getCurrentUser();
            if (currentUser != null && currentUser.getMaskedBankCardNumbers().size() > 0) {
                creditHoldingsTextView.setVisibility(View.VISIBLE);

                SpannableStringBuilder creditHoldingsText = new SpannableStringBuilder();
                creditHoldingsText.append(getContext().getString(R.string.credit_holdings)).append
                        (" ");
                numberStart = creditHoldingsText.length();
                creditHoldingsText.append(order.getCurrencyToHold().getShortFormatString());
                creditHoldingsText.setSpan(new StyleSpan(Typeface.BOLD), numberStart,
                        creditHoldingsText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                creditHoldingsText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color
                        .black)), numberStart, creditHoldingsText.length(), Spannable
                        .SPAN_EXCLUSIVE_EXCLUSIVE);
                creditHoldingsTextView.setText(creditHoldingsText);
            }
        }

        // The bid count is shown only for available orders that carry a count, and only when the
        // locale allows it.
        if (order.getBidsCount() != null && order.getType() == Order.Type.AVAILABLE &&
                LocaleFactory.getInstance().shouldShowBidCountForOrder()) {
            bidsCountContainer.setVisibility(VISIBLE);
            SpannableStringBuilder bidsCountText = new SpannableStringBuilder();
            bidsCountText.append(getContext().getString(R.string.order_bids_count)).append(" ");
            numberStart = bidsCountText.length();
            bidsCountText.append(Integer.toString(order.getBidsCount()));
            bidsCountText.setSpan(new StyleSpan(Typeface.BOLD), numberStart, bidsCountText.length
                    (), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            bidsCountText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black)),
                    numberStart,
                    bidsCountText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            bidsCountView.setText(bidsCountText);
        } else {
            // The background is cleared here, but refreshCellColor at the end of setOrder sets the
            // final background anyway.
            setBackgroundColor(Color.TRANSPARENT);
            bidsCountContainer.setVisibility(GONE);
        }

        StringBuilder summary = new StringBuilder();
        // A weight label takes precedence over the numeric weight. The numeric weight is used only
        // when it is positive, as the number, a space, the short unit string and ". ". The matter
        // text then follows.
        if (!TextUtils.isEmpty(order.getTotalWeightLabel())) {
            summary.append(order.getTotalWeightLabel());
            summary.append(". ");
        } else if (order.getTotalWeight() > 0) {
            summary.append(order.getTotalWeight());
            summary.append(" ");
            summary.append(getContext().getString(R.string.weight_short));
            summary.append(". ");
        }

        if (!TextUtils.isEmpty(order.getMatter())) {
            summary.append(order.getMatter());
        }

        // If there is no weight and no matter, the whole package block is hidden.
        if (summary.length() > 0) {
            packageContainer.setVisibility(VISIBLE);
            packageSummaryView.setText(summary.toString());
        } else {
            packageContainer.setVisibility(GONE);
        }

        // Icons are cleared and re-added in Icon declaration order, one image for each flag the
        // order matches.
        iconsContainer.removeAllViews();
        for (Icon icon : Icon.values()) {
            if (icon.isApplicable(order)) {
                icon.addToContainer(iconsContainer);
            }
        }

        refreshCellColor();
    }

    /**
     * Later steps override earlier ones. An available, denied order gets a transparent background
     * plus the dim overlay. Otherwise, history gives yellow. Without history, an available order
     * with zero bids gets the selected colour, and recruiting then overrides it. Last, active or
     * completed orders without history are forced transparent. For example, an available order
     * with no history, 0 bids and recruiting ends with the recruiting colour.
     */
    private void refreshCellColor() {
        // Despite the name, this is true only for a denied available order; it does not reflect
        // the checkbox.
        boolean selected = order.getType() == Order.Type.AVAILABLE && order.isDenied();
        if (selected) {
            setBackgroundColor(Color.TRANSPARENT);
            dimView.setVisibility(View.VISIBLE);
        } else {
            dimView.setVisibility(View.GONE);

            if (hasHistory) {
                setBackgroundColor(getResources().getColor(R.color.yellow));
            } else {

                if (order.getBidsCount() != null && order.getType() == Order.Type.AVAILABLE &&
                        order.getBidsCount() == 0) {
                    setBackgroundColor(getContext().getResources().getColor(R.color.list_selected));
                } else {
                    setBackgroundColor(Color.TRANSPARENT);
                }

                if (order.isRecruiting()) {
                    setBackgroundColor(getContext().getResources().getColor(R.color.list_recruiting));
                }
            }
        }
        // This check runs after both branches, so it overrides the recruiting colour too. A denied
        // order is AVAILABLE, so it never reaches this override.
        if ((order.getType() == Order.Type.ACTIVE || order.getType() == Order.Type.COMPLETED) &&
                !hasHistory) {
            setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Toggles the dim overlay directly; the next refreshCellColor call resets it from the order
     * state.
     */
    public void setWhitout(boolean val) {
        dimView.setVisibility(val ? View.VISIBLE : View.GONE);
    }

    public Order getOrder() {
        return order;
    }

    /**
     * Selection mode only changes checkbox visibility. The checked state is set separately through
     * setOrderSelected.
     */
    public void startSelectionMode() {
        selectedCheckbox.setVisibility(VISIBLE);
    }

    public void setOrderSelected(boolean selected) {
        selectedCheckbox.setChecked(selected);
    }

    public void endSelectionMode() {
        selectedCheckbox.setVisibility(GONE);
    }

    /**
     * Each constant pairs a drawable with its own test on the order. addToContainer is shared, so
     * a new flag only needs a new constant with its isApplicable.
     */
    private enum Icon {
        ACCEPTED(R.drawable.mark_accepted) {
            @Override
            public boolean isApplicable(Order order) {
                return order.getBid() != null;
            }
        },
        AUTO(R.drawable.mark_auto) {
            @Override
            public boolean isApplicable(Order order) {
                return order.isCarRequared();
            }
        },
        GAZEL(R.drawable.mark_van) {
            @Override
            public boolean isApplicable(Order order) {
                return order.isGazelRequired();
            }
        },
        PAYMENT_ON_ACCOUNT(R.drawable.mark_on_account) {
            @Override
            public boolean isApplicable(Order order) {
                return order.getPaymentMethod() == Order.PaymentMethod.ON_ACCOUNT;
            }
        },
        TIMED(R.drawable.mark_fork) {
            @Override
            public boolean isApplicable(Order order) {
                return order.isTimed();
            }
        },
        BUYOUT(R.drawable.mark_buyout) {
            @Override
            public boolean isApplicable(Order order) {
                return order.isBuyout();
            }
        },
        FINIANCIAL(R.drawable.mark_finance) {
            @Override
            public boolean isApplicable(Order order) {
                return order.isFinancialDelivery();
            }
        },
        MOTO(R.drawable.mark_moto) {
            @Override
            public boolean isApplicable(Order order) {
                return order.isRequaresMoto();
            }
        };

        /**
         * The drawable id given to the constructor; each ImageView created in addToContainer shows
         * it.
         */
        private int resourceId;

        Icon(int resId) {
            this.resourceId = resId;
        }

        public abstract boolean isApplicable(Order order);

        /**
         * Each call adds a new wrap-content ImageView, so callers clear the container first to
         * avoid duplicates.
         */
        public void addToContainer(ViewGroup container) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setImageResource(resourceId);
            container.addView(imageView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup
                    .LayoutParams.WRAP_CONTENT);
        }
    }
}
