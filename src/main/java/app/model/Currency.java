/*
 * Holds a payment currency's code and display name, and turns price strings into display text
 * using the configured payment options.
 */
package app.model;

import app.common.Constants;
import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Locale;

public class Currency implements Serializable {
    private final String code;
    private final String name;
    private boolean active;

    public Currency(final String code, final String name, boolean active) {
        this.code = code;
        this.name = name;
        this.active = active;
    }

    /**
     * Checks in order: null gives "", a payment option code gives that option's name, "1.0" gives
     * the symbol plus "1", and anything else is parsed as a number. So "2.5" prints as $2.50, and
     * non-numeric text throws. Needs ConfigHolder to hold a config.
     */
    public static String formatPrice(String currencyString) {
        if (currencyString == null) {
            return "";
        }

        for (Currency currency : ConfigHolder.getConfig().getPaymentOptions()) {
            if (currency.getCode().equals(currencyString)) {
                return currency.getName();
            }
        }

        if ("1.0".equals(currencyString)) {
            return Constants.CURRENCY_SYMBOL + "1";
        }

        return NumberFormat.getCurrencyInstance(Locale.US).format(Double.parseDouble(currencyString));
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return name;
    }

}
