/*
 * Shows how an order is paid: a header with the payment type, icon and amount, and below it a
 * table of PaymentLine rows rebuilt on each call to refreshWithOrder. The payment method chooses
 * the header amount, and together with the timed flag, order type and showDetails it chooses which
 * rows are added. Amounts that are null or empty produce no row. A spacer and the buyout, taking
 * and backpayment rows close every rebuild. setHasHistory restyles the cell afterwards and reads
 * the order stored by refreshWithOrder, so refreshWithOrder must be called first.
 */
package com.zenberel.delivery.ui.orders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zenberel.delivery.R;
import com.zenberel.delivery.localization.money.Money;
import com.zenberel.delivery.localization.money.MoneyFactory;
import com.zenberel.delivery.localization.money.Points;
import com.zenberel.delivery.model.Address;
import com.zenberel.delivery.model.Order;
import com.zenberel.delivery.ui.ViewManipulator;
import com.zenberel.utils.DIPConvertor;

import java.util.Locale;

/**
 * Ячейка заказа
 */
public class PaymentCell extends RelativeLayout{

	/**
	 * Bound in onFinishInflate and left null in edit mode, so refreshWithOrder and setHasHistory
	 * work only on an inflated cell.
	 */
	private ViewGroup simpleCell;
	private TextView valueView;
	private TextView paymentTypeView;
	private ImageView iconView;
	private TableLayout extendedInfo;
	
	/**
	 * Stored by refreshWithOrder so that setHasHistory can pick the dark icon for the same payment
	 * method.
	 */
	private Order order;
	
	public PaymentCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The layout editor preview skips the view lookups.
		if (!isInEditMode()) {
			simpleCell = (ViewGroup)findViewById(R.id.simpleCell);
			valueView = (TextView)findViewById(R.id.valueView);
			paymentTypeView = (TextView)findViewById(R.id.paymentTypeView);
			iconView = (ImageView)findViewById(R.id.iconView);
			extendedInfo = (TableLayout)findViewById(R.id.extendedInfo);
		}
	}
	
	/**
	 * Inflates a row against extendedInfo so its layout params suit the table, but does not attach
	 * it; each caller sets the row's data and then adds it with addView.
	 */
	private  PaymentLine createLine(){
		LayoutInflater inflater = LayoutInflater.from(getContext());
		return (PaymentLine)inflater.inflate(R.layout.payment_line, extendedInfo, false);
	}
	
	public void refreshWithOrder(Order order, boolean showDetails) {
		this.order = order;
		String strAmountText = null;
		// Starts at zero so an unmatched payment method still leaves a value for the timed-order
		// text below; strAmountText stays null in that case unless the order is timed.
		Money amountMoney = MoneyFactory.createMoney(0,0);

		// Each method sets its own label, icon and source amount, with a null amount replaced by
		// zero. ON_ACCOUNT formats with getShortString, while CASH and QIWI use
		// getShortFormatString.
		switch (order.getPaymentMethod()) {
			case CASH:
				paymentTypeView.setText(R.string.payment_type_cash);
				iconView.setImageResource(R.drawable.icon_cash);
				amountMoney = (order.getCurrencyEarnings() != null) ? order.getCurrencyEarnings() : MoneyFactory.createMoney(0, 0);
				strAmountText = amountMoney.getShortFormatString();
				break;
			case QIWI:
				paymentTypeView.setText(R.string.payment_type_qiwi);
				iconView.setImageResource(R.drawable.icon_qiwi);
				amountMoney = (order.getCurrencyToBalance() != null) ? order.getCurrencyToBalance() : MoneyFactory.createMoney(0, 0);
				strAmountText = amountMoney.getShortFormatString();
				break;
			case ON_ACCOUNT:
                paymentTypeView.setText(R.string.payment_type_on_account);
                iconView.setImageResource(R.drawable.icon_balance);
				amountMoney = (order.getTotalCurrency() != null) ? order.getTotalCurrency() : MoneyFactory.createMoney(0, 0);
				strAmountText = amountMoney.getShortString();
                break;
			default:
				break;
		}
		// An open timed order replaces the header text with getShortMoreFormatString of the amount
		// picked above, whatever the payment method.
		if(order.isTimed() && order.getType() != Order.Type.COMPLETED){
			strAmountText = amountMoney.getShortMoreFormatString();
		}
		valueView.setText(strAmountText);
		
		// Rows from an earlier call are removed first, so refreshing the same cell again does not
		// stack duplicates.
		extendedInfo.removeAllViews();
		// ищем номер адреса, на котором принимается оплата заказа
		int addressQueueNumberInOrderWithPayment = -1;
		// Keeps a 1-based position: if the third address takes payment, i is 2 and the number is
		// 3. The first match wins, and -1 means no address takes payment.
		for (int i = 0; i < order.getAddresses().size(); ++i) {
			if (order.getAddresses().get(i).isOrderPaymentHere()) {
				addressQueueNumberInOrderWithPayment = i + 1;
				break;
			}
		}
		
		// Timed orders
		if ((order.isTimed()) && 
			(order.getPaymentMethod() != Order.PaymentMethod.ON_ACCOUNT) && order.getType() != Order.Type.COMPLETED) {
				// This branch runs only for timed orders that are not ON_ACCOUNT and not
				// COMPLETED. Without showDetails it adds no rows, and the else-branches below are
				// skipped as well.
				if (showDetails) {
				// Оплата почасовых заказов - детализированная информация
				if (order.getTimedHourPrice().isPositive()) {
					PaymentLine viewRow = createLine();
					viewRow.setData(order.getTimedHourPrice(),
								getContext().getString(R.string.timer_per_hour));
					extendedInfo.addView(viewRow);
				}
				if (order.getTimedDropoffPrice().isPositive()) {
					PaymentLine viewRow = createLine();
					viewRow.setData(order.getTimedDropoffPrice(),
								getContext().getString(R.string.timer_per_address));
					extendedInfo.addView(viewRow);
				}
				// The commission is a fraction shown as a whole percent: 0.125 × 100 = 12.5, which
				// rounds to 13 and prints "13% ". Values up to 0.005 produce no row.
				if (order.getCommisionPercent()>0.005) {
					PaymentLine viewRow = createLine();
					viewRow.setData(String.format(Locale.US, "%d%% ", Math.round(order.getCommisionPercent()*100)),
								getContext().getString(R.string.timer_service_share));
					extendedInfo.addView(viewRow);
				}
			}
		}
		// Backpayment (on the account)
		else if (order.getPaymentMethod() == Order.PaymentMethod.ON_ACCOUNT) {
			// Timed ON_ACCOUNT orders also come here. The balance amount is bold with no title,
			// and the bonus row is indented by addMargin.
			if (!Money.isEmpty(order.getCurrencyToBalance())) {
				PaymentLine viewRow = createLine();
				viewRow.setData(order.getCurrencyToBalance(), "");
				viewRow.setBold(true);
				extendedInfo.addView(viewRow);
			}
			if (!Points.isEmpty(order.getPointsToBalance())) {
				PaymentLine viewRow = createLine();			
				String strTitle = getContext().getString(R.string.service_bonus);
				viewRow.setBonusData(order.getPointsToBalance(), strTitle);
				viewRow.addMargin();
				extendedInfo.addView(viewRow);
			}
		}
		// Backpayment (cash and qiwi)
		else if (order.getPaymentMethod() == Order.PaymentMethod.CASH || order.getPaymentMethod() == Order.PaymentMethod.QIWI) {
			// Cash and QIWI orders: the amount from the client is shown only in detail mode, but
			// the payment-address and bonus rows are always shown.
			if (showDetails) {
				if (!Money.isEmpty(order.getCurrencyFromClient())) {
					PaymentLine viewRow = createLine();
					viewRow.setBold(true);
					viewRow.setData(order.getCurrencyFromClient(),
							getContext().getString(R.string.from_client));
					extendedInfo.addView(viewRow);
				}
			}
				
			// точка, на которой нужно принять платеж от клиента
			if (addressQueueNumberInOrderWithPayment != -1) {
				PaymentLine viewRow = createLine();
				viewRow.setBold(true);
				// The row has no amount; the title is formatted with the 1-based address number
				// found above.
				viewRow.setData("",
						getContext().getString(
				R.string.payment_on_address_format, String.valueOf(addressQueueNumberInOrderWithPayment)));
				extendedInfo.addView(viewRow);
			}					
			
			if (!Points.isEmpty(order.getPointsToBalance())) {
				PaymentLine viewRow = createLine();
				String strTitle = getContext().getString(R.string.service_bonus);
				viewRow.setBonusData(order.getPointsToBalance(), strTitle);
				extendedInfo.addView(viewRow);
			}

			if (showDetails) {
				if (!Money.isEmpty(order.getCurrencyFromClientForService())) {
					// The delivery part is listed only when a service part also exists. The
					// service row follows it, and both rows are indented.
					if (!Money.isEmpty(order.getCurrencyFromClientForDelivery())) {
						PaymentLine viewRow = createLine();
						viewRow.setData(order.getCurrencyFromClientForDelivery(), 
									getContext().getString(R.string.from_client_for_delivery));
						extendedInfo.addView(viewRow);
						viewRow.addMargin();
					}
					PaymentLine viewRow = createLine();
					viewRow.setData(order.getCurrencyFromClientForService(), 
							getContext().getString(R.string.from_client_for_service));
					extendedInfo.addView(viewRow);
					viewRow.addMargin();
				}
			}
			if (showDetails) {
				// Inserts an empty 8dp-high view to split client amounts from the commission rows.
				extendedInfo.addView(buildSpaceView(), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, DIPConvertor.dptopx(8)));
				boolean hasCurrencyCommissionToPay = 
					((order.getCurrencyCommissionToPay() != null) && (!order.getCurrencyCommissionToPay().isZero())); 	
				boolean hasCommissionFromBalance = 
					(order.getCurrencyCommissionFromBalance() != null ) && (!order.getCurrencyCommissionFromBalance().isZero());
				// True only when both the commission to pay and the commission from balance are
				// non-null and non-zero; it controls the balance row below.
				boolean hasCommissionToPay = hasCurrencyCommissionToPay && hasCommissionFromBalance;
		
				if (!Money.isEmpty(order.getCurrencyCommission())) {
					PaymentLine viewRow = createLine();
					String strTitle = "";
					strTitle += getContext().getString(R.string.service_share);
					// The percent suffix appears only with a non-zero percent and a known delivery
					// amount. The percent is printed with one decimal and grouping, for example
					// 12.5 gives "12.5".
					if ((order.getCurrencyCommissionPercent() != 0) && (order.getCurrencyFromClientForDelivery() != null) ) {
						strTitle += " ";
						strTitle += String.format(
							getResources().getString(R.string.percent_commision_from), 
							String.format("%1$,.1f", order.getCurrencyCommissionPercent()),
							order.getCurrencyFromClientForDelivery().getShortFormatString());
					}
					viewRow.setData(order.getCurrencyCommission(), strTitle);
					viewRow.setBold(true);			
					extendedInfo.addView(viewRow);
				}

				if (!Money.isEmpty(order.getCurrencyCommissionToPay())) {
						PaymentLine viewRow = createLine();
						viewRow.setData(order.getCurrencyCommissionToPay(),
									getContext().getString(R.string.service_share_pay));
						extendedInfo.addView(viewRow);
						viewRow.addMargin();
					}

				if ((!Money.isEmpty(order.getCurrencyCommissionFromBalance())) && hasCommissionToPay) {
						PaymentLine viewRow = createLine();
						String strTitle = getContext().getString(R.string.service_share_balance);
						viewRow.setData(order.getCurrencyCommissionFromBalance(), strTitle);
						extendedInfo.addView(viewRow);
						viewRow.addMargin();
					}
				// Points are shown as plain text with the short currency label rather than through
				// setBonusData, so no sign handling or colon is applied.
				if (!Points.isEmpty(order.getPointsCommissionFromBalance())) {
						PaymentLine viewRow = createLine();
						String strTitle = getContext().getString(R.string.service_substract);
						String strValue = order.getPointsCommissionFromBalance().getValueString() + " " 
								+ getContext().getResources().getString(R.string.currency_short);
						viewRow.setTextData(strValue, strTitle);
						extendedInfo.addView(viewRow);
						viewRow.addMargin();
					}
			}
		}

		// This spacer is added on every call, whichever branch ran above.
		extendedInfo.addView(buildSpaceView(), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, DIPConvertor.dptopx(8)));
		
		// Buyout, taking and backpayment rows are added in this order for every method and
		// regardless of showDetails, each in bold orange.
		if (!Money.isEmpty(order.getBuyoutAmount())) {
			PaymentLine viewRow = createLine();
			viewRow.setColor(getResources().getColor(R.color.text_orange));
			viewRow.setData(order.getBuyoutAmount(), getContext().getString(R.string.backpayment_buyout));
			viewRow.setBold(true);			
			extendedInfo.addView(viewRow);
		}
		if (!Money.isEmpty(order.getTakingAmount())) {
			PaymentLine viewRow = createLine();
			viewRow.setColor(getResources().getColor(R.color.text_orange));
			viewRow.setData(order.getTakingAmount(), getContext().getString(R.string.get_for_goods_while_delivery));
			viewRow.setBold(true);			
			extendedInfo.addView(viewRow);
		}
		if (!Money.isEmpty(order.getBackpaymentAmount())) {
			PaymentLine viewRow = createLine();
			viewRow.setColor(getResources().getColor(R.color.text_orange));
			viewRow.setData(order.getBackpaymentAmount(), getContext().getString(R.string.transfer_share));
			viewRow.setBold(true);			
			extendedInfo.addView(viewRow);
		}
	}
	
	public View buildSpaceView() {
		return new View(getContext());
	}

	/**
	 * Switches between the highlighted look, with yellow background, padding and darkened text and
	 * icon, and the normal look with a rounded brown cell. Reads order, so it must follow
	 * refreshWithOrder.
	 */
	public void setHasHistory(boolean hasHistory){
		int eightDpx = DIPConvertor.dptopx(8);
		if(hasHistory){
			setPadding(eightDpx, eightDpx, eightDpx, eightDpx);
			setBackgroundColor(getResources().getColor(R.color.yellow));
			simpleCell.setBackgroundDrawable(null);
			
			ViewManipulator.blackoutText(this, true);
			
			// Dark icons go through setRevertableDrawable so the else-branch can restore the
			// original with resetRevertableDrawable.
			switch (order.getPaymentMethod()) {
				case CASH:
					ViewManipulator.setRevertableDrawable(iconView, R.drawable.icon_black_cash);
					break;
				case QIWI:
					ViewManipulator.setRevertableDrawable(iconView, R.drawable.icon_black_qiwi);
					break;
				case ON_ACCOUNT:
					ViewManipulator.setRevertableDrawable(iconView, R.drawable.icon_black_balance);
					break;
				default:
					break;
			}
		}else{
			// Restores the normal look: no outer padding or background, and the rounded background
			// with 8dp side padding moves to the inner cell.
			setPadding(0, 0, 0, 0);
			setBackgroundDrawable(null);
			simpleCell.setBackgroundResource(R.drawable.brown_rounded_rect);
			simpleCell.setPadding(eightDpx, 0, eightDpx, 0);
			
			ViewManipulator.blackoutText(this, false);
			ViewManipulator.resetRevertableDrawable(iconView);
		}
	}

}
