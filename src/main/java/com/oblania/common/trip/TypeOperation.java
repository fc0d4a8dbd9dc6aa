/*
 * Thirteen operation kinds, each carrying a text label equal to its constant name and a numeric
 * code from 0 to 12, assigned in declaration order; toString returns the label.
 */
package com.oblania.common.trip;

public enum  TypeOperation {


    PENDING("PENDING", 0),
    ASSIGNEDTAXI("ASSIGNEDTAXI", 1),
    ASSIGNEDRADIOTAXI("ASSIGNEDRADIOTAXI", 2),
    INTRANSACTION("INTRANSACTION", 3),
    INTRANSACTIONRADIOTAXI("INTRANSACTIONRADIOTAXI", 4),
    HOLDINGUSER("HOLDINGUSER", 5),
    CANCELED("CANCELED", 6),
    CANCELED_EMP("CANCELED_EMP", 7),
    COMPLETED("COMPLETED", 8),
    SETAMOUNT("SETAMOUNT", 9),
    REJECTED("REJECTED", 10),
    ACCEPTTRIP("ACCEPTTRIP", 11),
    CANCELED_TAXI("CANCELED_TAXI",12);


    private String stringValue;
    /**
     * Each code here equals the constant's ordinal position, from PENDING at 0 to CANCELED_TAXI at
     * 12.
     */
    private int intValue;
    private TypeOperation(String toString, int value) {
        stringValue = toString;
        intValue = value;
    }

    @Override public String toString() {

        return stringValue;
    }
}
