/*
 * Four named message kinds, with no extra data or behavior.
 */
package com.oblania.common.trip;

public enum SmsType {

    OK,
    WAIT,
    ON_MY_WAY,
    WAITING;
}
