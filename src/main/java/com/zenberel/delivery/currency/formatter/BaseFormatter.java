/*
 * Base for currency formatters: setters store the symbol, both separators, the plus flag and a
 * DecimalFormat pattern, and build() turns them into the shared decimalFormat. Subclasses read
 * decimalFormat and the separator fields to lay out the value and symbol. Each setter returns the
 * formatter itself so calls can be chained, and build() must run after the setters, since it alone
 * reads the pattern and separators into decimalFormat.
 */
package com.zenberel.delivery.currency.formatter;

import com.zenberel.delivery.currency.view.View;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class BaseFormatter implements Formatter {
    /**
     * The symbol is placed by subclasses next to the formatted number.
     */
    protected String currencySymbol;
    /**
     * Created only by build(); stays null until then.
     */
    protected DecimalFormat decimalFormat;
    /**
     * Besides feeding decimalFormat, subclasses search the output for this character to report its
     * position.
     */
    protected char groupingSeparator;
    protected char decimalSeparator;
    protected boolean plusVisible = false;
    /**
     * Флаг инициализации. Не позволяет воспользоваться текущим Formatter'ом, если у него не была вызвана build функция
     */
    private boolean initComplete = false;
    /**
     * Pattern read only by build(); changing it afterwards has no effect until build() runs again.
     */
    private String decimalFormatString;

    @Override
    public Formatter setDecimalFormatString(String decimalFormatString) {
        this.decimalFormatString = decimalFormatString;
        return this;
    }

    @Override
    public String getCurrencySymbol() {
        return currencySymbol;
    }

    @Override
    public Formatter setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
        return this;
    }

    @Override
    public View getView(BigDecimal value) {
        // Throws until build() has run, so a formatter must be built before this method is used.
        checkInit();
        return null;
    }

    @Override
    public Formatter setGroupingSeparator(char groupingSeparator) {
        this.groupingSeparator = groupingSeparator;
        return this;
    }

    @Override
    public Formatter setDecimalSeparator(char decimalSeparator) {
        this.decimalSeparator = decimalSeparator;
        return this;
    }

    @Override
    public Formatter setPlusVisibility(boolean visibility) {
        plusVisible = visibility;
        return this;
    }

    private void checkInit() {
        if (!initComplete) {
            // The exception message is the concrete subclass name, which shows which formatter was
            // used unbuilt.
            throw new RuntimeException("" + getClass().getSimpleName());
        }
    }


    /**
     * Функция сборки объекта форматирования
     */
    @Override
    public void build() {
        // Starts from the default-locale symbols and then overrides only the two separators, so
        // other symbols such as minus stay locale-dependent.
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
        decimalFormatSymbols.setDecimalSeparator(decimalSeparator);
        decimalFormatSymbols.setGroupingSeparator(groupingSeparator);

        this.decimalFormat = new DecimalFormat(decimalFormatString, decimalFormatSymbols);
        // Set last, so a failure in the DecimalFormat constructor leaves the formatter marked as
        // not built.
        initComplete = true;
    }
}
