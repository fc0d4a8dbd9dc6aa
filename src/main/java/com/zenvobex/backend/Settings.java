/*
 * Constants shared through an interface, so both fields are implicitly public static final.
 */
package com.zenvobex.backend;

public interface Settings{

    public static boolean DEBUG = false;

    public static int INTERVAL_TIME_PULLING = 10000;
}
