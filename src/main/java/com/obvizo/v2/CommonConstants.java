/*
 * Holds the custom link scheme that notification deep links begin with.
 */
package com.obvizo.v2;

public class CommonConstants {

    // The app's own link scheme; the notification appends "#!section=<id>&item=<id>".
    public static final String DEEP_LINKING_CUSTOM_SCHEME = "notalone1://";
}
