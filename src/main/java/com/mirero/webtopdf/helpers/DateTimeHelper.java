/*
 * Formats millisecond timestamps as short readable strings, either month and day or month, day and
 * 24-hour time.
 */
package com.mirero.webtopdf.helpers;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeHelper {

    /**
     * MMM gives the abbreviated month name, dd a two-digit day, and HH:mm 24-hour hours and
     * minutes.
     */
    public static final String FORMAT_DATE_TIME = "MMM dd, HH:mm";
    public static final String FORMAT_DATE = "MMM dd";

    /**
     * A null or empty format falls back to FORMAT_DATE_TIME. A new SimpleDateFormat per call uses
     * the default locale and time zone, so month names and times follow the device settings.
     */
    private static String getReadableDate(long date, String format) {
        String pattern;
        if (TextUtils.isEmpty(format)) {
            pattern = FORMAT_DATE_TIME;
        } else {
            pattern = format;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(new Date(date));
    }

    public static String getReadableDateTime(long date) {
        return getReadableDate(date, FORMAT_DATE_TIME);
    }

    public static String getReadableDate(long date) {
        return getReadableDate(date, FORMAT_DATE);
    }
}
