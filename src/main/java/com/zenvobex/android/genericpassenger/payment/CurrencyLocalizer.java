package com.zenvobex.android.genericpassenger.payment;

import java.util.HashMap;
import java.util.Locale;

/**
 * The Class CurrencyLocalizer.
 */
public class CurrencyLocalizer {
    
    /** Maps currency codes to locales. */
    private static final HashMap<String, Locale> mCurrencyToLocale = new HashMap<String, Locale>();
    
    static {
        mCurrencyToLocale.put("USD", Locale.US);
        mCurrencyToLocale.put("CAD", Locale.CANADA);
    }
    
    /**
     * Gets the locale.
     * 
     * @param currency
     *            the currency code
     * @return the locale for the currency, or the default locale if unknown
     */
    public static Locale getLocale(String currency) {
        Locale currencyLocale = mCurrencyToLocale.get(currency);
        return currencyLocale == null ? Locale.getDefault() : currencyLocale;
    }
    
}
