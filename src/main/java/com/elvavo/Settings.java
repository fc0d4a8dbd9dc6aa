/*
 * Compile-time switch that WebClient copies into its DEBUG constant.
 */
package com.elvavo;

public interface Settings {
    static final boolean DEBUG_WEB_CLIENT = false;
}
