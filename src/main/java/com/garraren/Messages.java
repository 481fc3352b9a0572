/*
 * Holds an expiry date both as display text and as a Calendar whose day fields a static
 * initializer sets at class load.
 */
package com.garraren;

import java.util.Calendar;

public class Messages {

    public static String expiryDate = "31 July 2026";

    public static Calendar expiryCalendar = Calendar.getInstance();

    static {
        expiryCalendar.set(Calendar.YEAR, 2026);
        expiryCalendar.set(Calendar.MONTH, Calendar.JULY);
        expiryCalendar.set(Calendar.DAY_OF_MONTH, 31);
    }
}
