/*
 * Stand-in for the Baidu map SDK's SDKInitializer, which can't be had here. The app shows no map,
 * so there is nothing to initialise.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    public static void initialize(Context applicationContext) {
    }
}
