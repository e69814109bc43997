/*
 * Stores an amount as a whole part in a base currency plus a remainder in a smaller bargain
 * currency, with convertRatio bargain units per base unit and both parts carrying one sign.
 * Arithmetic, comparison and equality all go through toCountable, which flattens the pair into one
 * int of bargain units. setFromBargain splits such a total back into the two parts. Subclasses fix
 * the currencies, ratio and display formats. getAbsoluteValue and inverse build their results
 * through MoneyFactory, so the results take the current locale's subclass.
 */
package com.zenberel.delivery.localization.money;

import android.text.TextUtils;

import java.io.Serializable;
import java.math.BigDecimal;

abstract public class Money extends EstimatedValue implements Serializable {
	private static final long serialVersionUID = -173366701135427703L;

	private Value baseValue;
	private Value bargainValue;

	private Currency baseCurrency;
	private Currency bargainCurrency;

	private int convertRatio;

	public Money(Currency baseCurrency, Currency bargainCurrency, int convertRatio) {
		this.baseCurrency = baseCurrency;
		this.bargainCurrency = bargainCurrency;
		this.convertRatio = convertRatio;
	}

	public Money(int baseValue, int bargainValue, Currency baseCurrency, Currency bargainCurrency, int convertRatio) {
		this(baseCurrency, bargainCurrency, convertRatio);
		this.baseValue = new Value(baseValue, baseCurrency);
		this.bargainValue = new Value(bargainValue, bargainCurrency);

	}

	public Money(String jsonValue, Currency baseCurrency, Currency bargainCurrency, int convertRatio) {
		this(baseCurrency, bargainCurrency, convertRatio);
		if(TextUtils.isEmpty(jsonValue) == false) {


			// The fraction keeps its sign and is truncated to the ratio: at 100, "12.34" gives 12
			// and 34, "-1.5" gives -1 and -50, and "1.239" gives 1 and 23. A non-numeric string
			// throws NumberFormatException.
			BigDecimal decimal = new BigDecimal(jsonValue);
			int bargainValue = decimal.remainder(BigDecimal.ONE).multiply(new BigDecimal(convertRatio)).intValue();
			this.baseValue = new Value(decimal.intValue(), baseCurrency);
			this.bargainValue = new Value(bargainValue, bargainCurrency);
		}
		else {
			this.baseValue = new Value(0, baseCurrency);
			this.bargainValue = new Value(0, bargainCurrency);

		}
	}
	/**
	 * Mutates this instance in place, and both operands must share base and bargain currencies. At
	 * ratio 100, 1.50 plus 2.70 gives 150 + 270 = 420, stored as 4 and 20.
	 */
	public void add(Money with) {
		if (isSameCurrency(with) == false) {
			throw new IllegalArgumentException("Cannot add values with different currency");
		}

		int thisCountable = toCountable(this);
		int withCountable = toCountable(with);
		int sum = thisCountable + withCountable;

		this.setFromBargain(sum);
	}
	
	public void subtract(Money with) {
		if (isSameCurrency(with) == false) {
			throw new IllegalArgumentException("Cannot subtract values with different currency");
		}
		int thisCountable = toCountable(this);
		int withCountable = toCountable(with);
		int res = thisCountable - withCountable;

		this.setFromBargain(res);
	}
	
	private void setFromBargain(int valueBargain) {
		baseValue.setAmount(getBaseValue(valueBargain, convertRatio));
		bargainValue.setAmount(getBargainValue(valueBargain, convertRatio));
		
	}

	// Whole amount expressed in bargain currency units
	private static int toCountable(Money value) {
		// The total is an int, so at ratio 100 totals beyond about 21 million base units wrap
		// around.
		return value.getBaseValue().getAmount() * value.getConvertRatio() + value.getBargainValue().getAmount();
	}
	
	private static int getBaseValue(int convertValue, int convertRatio) {
		return convertValue / convertRatio;
	}
	
	private static int getBargainValue(int convertValue, int convertRatio) {
		// Working on the absolute value keeps the remainder's sign equal to the total's: -250 at
		// ratio 100 gives base -250 / 100 = -2 and bargain -50.
		int sign = (int)Math.signum(convertValue);
		convertValue = Math.abs(convertValue);
		int baseValue = convertValue / convertRatio;
		int bargainValue = convertValue - baseValue * convertRatio;
		
		return bargainValue * sign;
	}
	
	public static Money getAbsoluteValue(Money value) {
		// Each part is made non-negative separately, which matches the absolute total because both
		// parts share one sign.
		return MoneyFactory.createMoney(Math.abs(value.baseValue.getAmount()), Math.abs(value.bargainValue.getAmount()));
	}
	
	public static Money inverse(Money value) {
		int bargainSum = toCountable(value);
		bargainSum = -bargainSum;
		return MoneyFactory.createMoney(
				getBaseValue(bargainSum, value.getConvertRatio()),
				getBargainValue(bargainSum, value.getConvertRatio()));
	}
	
	private boolean isSameCurrency(Money with) {
		return (with.getBargainCurrency() == bargainCurrency &&
				with.getBaseCurrency() == baseCurrency);
	}
	
	public int getConvertRatio() {
		return convertRatio;
	}
	
	public boolean isNegative() {
		int thisCountable = toCountable(this);
		return thisCountable < 0;
	}

    public boolean isPositive() {
        // A zero amount counts as positive.
        return !isNegative();
    }

	@Override
	public boolean isZero() {
		int thisCountable = toCountable(this);
		return thisCountable == 0;
	}
	
	public Value getBaseValue() {
		return baseValue;
	}

	
	public Value getBargainValue() {
		return bargainValue;
	}

	
	public Currency getBaseCurrency() {
		return baseCurrency;
	}

	
	public Currency getBargainCurrency() {
		return bargainCurrency;
	}

    /**
     * The fractional digit is truncated, not rounded. At ratio 100, 3 units and 75 give 750 / 100
     * = 7, so "3.7", while 5 bargain units give 0, so no fraction is shown.
     */
    public String getShortString() {
        // Only the first digit of the fractional part is shown
        int convertedValue = Math.abs(bargainValue.getAmount()) * 10 / convertRatio;

        StringBuilder amountBuilder = new StringBuilder();
        // A base of 0 prints without a sign, so a negative remainder needs an explicit minus:
        // -0.50 becomes "-0.5", whereas -1.50 prints its own sign as "-1.5".
        if (baseValue.getAmount() == 0 && convertedValue != 0 && bargainValue.getAmount() < 0) {
            amountBuilder.append('-');
        }
        amountBuilder.append(baseValue.getAmount());

        if (convertedValue != 0) {
            String separator = getSeparator();
            amountBuilder.append(separator).append(convertedValue);
        }
        
        return amountBuilder.toString();
    }

	@Override
    public String getShortFormatString() {
        return getShortCurrencyFormat().format(getShortString(), baseCurrency.getSymbol());
    }

    public String getShortMoreFormatString() {
        return getShortCurrencyMoreFormat().format(getShortString(), baseCurrency.getSymbol());
    }

	/**
	 * Equality compares totals in bargain units only, so instances of different subclasses or
	 * currencies with equal totals are equal. hashCode returns that same total.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null) return false;
		if (!(o instanceof Money)) return false;
		Money that = (Money) o;
		int thisCountable = toCountable(this);
		int thatCountable = toCountable(that);
		
		if(thisCountable != thatCountable) return false;
		
		return true;
	}

	@Override
	public int hashCode() {
		return toCountable(this);
	}
	
	public static boolean isEmpty(Money m) {
		return m == null || m.isZero();
	}

    protected abstract String getSeparator();

    protected abstract CurrencyFormat getShortCurrencyFormat();

    protected abstract CurrencyFormat getShortCurrencyMoreFormat();

	public static class Value implements Serializable{
		private static final long serialVersionUID = -675565377221630109L;
		private int amount;
		private Currency currency;

		public Value(int amount, Currency currency) {
			this.amount = amount;
			this.currency = currency;
		}

		public int getAmount() {
			return amount;
		}

		public Currency getCurrency() {
			return currency;
		}

		public void setAmount(int amount) {
			this.amount = amount;
		}

		
	}
}
