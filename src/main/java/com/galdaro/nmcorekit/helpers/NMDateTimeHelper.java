/*
 * Converts between Date values and strings using a caller-supplied SimpleDateFormat pattern with
 * US locale symbols, returning null instead of throwing.
 */
package com.galdaro.nmcorekit.helpers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NMDateTimeHelper {
    /**
     * Null input, or text the pattern cannot parse, gives null. A fresh formatter is built on each
     * call, so no SimpleDateFormat state is shared between threads.
     */
    public static Date parseDate(String dateString, String format) {
        if (dateString != null && format != null) {
            try {
                SimpleDateFormat iso8601Format = new SimpleDateFormat(format, Locale.US);
                return iso8601Format.parse(dateString);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public static String formatDate(final Date date, String format) {
        if (date != null && format != null) {
            SimpleDateFormat iso8601Format = new SimpleDateFormat(format, Locale.US);
            return iso8601Format.format(date);
        }

        return null;
    }
}
