/*
 * Two callbacks that mark the start and the end of a press that drives a broadcast.
 */
package com.oblania.common.activity;

public interface ButtonBrodcastController {
    void onStartPressBroadcast();
    void onEndPressBroadcast();

}
