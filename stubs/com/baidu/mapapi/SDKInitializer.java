/*
 * Stand-in for the Baidu map SDK's SDKInitializer, which can't be had here. The app shows no map,
 * so initialising only keeps the application context.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static Context context;

    public static void initialize(Context applicationContext) {
        context = applicationContext;
    }
}
