/*
 * String codes naming the two payment methods, credit card and cash.
 */
package com.oblania.common.payment;

public class PaymentMethods {

    public static String CREDIT_CARD = "credit";
    public static String CASH = "cash";
}
