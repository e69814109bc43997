/*
 * Builds the Money subclass that matches the current locale reported by LocaleFactory, either from
 * a decimal string or from whole and bargain parts; copying goes through the parts path. A locale
 * without a branch is logged and raised as IllegalStateException, so callers in that locale never
 * get a Money. Points are created the same way whatever the locale.
 */
package com.zenberel.delivery.localization.money;

import com.zenberel.delivery.localization.Locale;
import com.zenberel.delivery.localization.LocaleFactory;
import com.zenberel.utils.Log;

public class MoneyFactory {

    public static Money createMoney(String value) {
        Money money;
        Locale locale = LocaleFactory.getInstance().getCurrentLocale();
        // The chosen subclass parses the string, so its ratio decides how many fractional digits
        // are kept.
        if (locale == Locale.RU) {
            money = new RuMoney(value);
        } else if (locale == Locale.UK) {
            money = new UkMoney(value);
        } else if (locale == Locale.IN) {
            money = new InMoney(value);
        }else if (locale == Locale.CH) {
            money = new ChMoney(value);
        } else if (locale == Locale.TR) {
            money = new TrMoney(value);
        } else if(locale == Locale.KO) {
			money = new KoMoney(value);
		}else if(locale == Locale.BR) {
            money = new BrMoney(value);
        } else if (locale == Locale.MX) {
			money = new MxMoney(value);
		} else if(locale == Locale.ID) {
            money = new IdMoney(value);
        } else {
            Log.e("Can`t create Money for locale: " + locale);
            throw new IllegalStateException("Can`t create Money for locale: " + locale);
        }

        return money;
    }

    /**
     * The parts are stored as given, without normalizing a bargain value at or above the ratio.
     */
    public static Money createMoney(int baseValue, int bargainValue) {
        Money money;
        Locale locale = LocaleFactory.getInstance().getCurrentLocale();
        if (locale == Locale.RU) {
            money = new RuMoney(baseValue, bargainValue);
        } else if (locale == Locale.UK) {
            money = new UkMoney(baseValue, bargainValue);
        } else if (locale == Locale.IN) {
            money = new InMoney(baseValue, bargainValue);
        } else if (locale == Locale.CH) {
            money = new ChMoney(baseValue, bargainValue);
        } else if (locale == Locale.TR) {
            money = new TrMoney(baseValue, bargainValue);
        } else if(locale == Locale.KO) {
            money = new KoMoney(baseValue, bargainValue);
        } else if(locale == Locale.BR) {
            money = new BrMoney(baseValue, bargainValue);
        }  else if (locale == Locale.MX) {
            money = new MxMoney(baseValue, bargainValue);
        } else if(locale == Locale.ID) {
            money = new IdMoney(baseValue, bargainValue);
        } else {
            Log.e("Can`t create Money for locale: " + locale);
            throw new IllegalStateException("Can`t create Money for locale: " + locale);
        }
        
        return money;
    }

    public static Money createMoney(Money copy) {
        // The copy takes the current locale's currencies, not those of copy. Only the two amounts
        // carry over, so a copy made after the locale changes may differ from the original in
        // currency.
        return createMoney(copy.getBaseValue().getAmount(), copy.getBargainValue().getAmount());
    }

    public static Points createPoints(String value) {
        return new Points(value);
    }

}
