/*
 * Static helpers that format Dates as text and parse ISO-8601 text back. Each call builds its own
 * SimpleDateFormat with a UTC calendar, so output never depends on the device time zone and no
 * formatter is shared between calls.
 */
package app.api;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public abstract class DateUtils {

    private static final Map countryNames;

    static {
        countryNames = new HashMap();
        countryNames.put("usa", "USA");
        countryNames.put("uk", "UK");
        countryNames.put("south africa", "South Africa");
    }

    public static String formatIso8601(Date date) {
        DateFormat df;

        // The quoted Z is written as a literal letter rather than a zone, so the UTC calendar set
        // next is what makes the digits actually UTC.
        df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        df.getCalendar().setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(date);
    }

    public static String formatDate(Date date) {
        DateFormat df;

        df = new SimpleDateFormat("MM/dd/yyyy");
        df.getCalendar().setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(date);
    }

    public static String formatMonthYear(Date date) {
        DateFormat df;

        df = new SimpleDateFormat("MM/yyyy");
        df.getCalendar().setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(date);
    }

    /**
     * Reads text of the formatIso8601 shape with the fields taken as UTC; text whose start does
     * not fit the pattern throws ParseException.
     */
    public static Date parseIso8601(String s) throws ParseException {
        DateFormat df;

        df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        df.getCalendar().setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.parse(s);
    }

}
