/*
 * Static helpers for local-time days and for dd.MM.yyyy text, using the device's default time zone
 * and locale. Day bounds come from rebuilding a Calendar with the hour fields set, and shifting by
 * days adds fixed 24-hour blocks.
 */
package ru.telroria.metals;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateAdapter {
    /**
     * Returns the first millisecond of the local day that holds the given instant: the year, month
     * and day are kept, and the time is reset to 00:00:00.000.
     */
    public static long GetBeginningOfTheDate(long date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        calendar.set(calendar.get(Calendar.YEAR), month, day, 0, 0, 0);
        // Clearing the milliseconds field makes it count as 0, because set() above leaves it
        // unchanged.
        calendar.clear(Calendar.MILLISECOND);
        return calendar.getTimeInMillis();
    }

    /**
     * Returns the last millisecond of the same local day, 23:59:59.999, so a range from the
     * beginning of the day to this value takes in every instant of that day.
     */
    public static long GetEndingOfTheDate(long date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        calendar.set(calendar.get(Calendar.YEAR), month, day, 23, 59, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTimeInMillis();
    }

    /**
     * @param curData This time in milliseconds
     * @param addData Number of days requires add
     */

    public static long GetDate(long curData, long addData) {
        Calendar calendar = Calendar.getInstance();
        // Days are added as 86,400,000 ms each, not as calendar days; for example, addData -1 goes
        // back exactly 24 hours, so across a clock change the local time of day moves by the
        // shift.
        calendar.setTimeInMillis(curData + (addData) * 86400000L);
        return calendar.getTimeInMillis();
    }


    public static String GetCurrentDateInFormat() {
        return (new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()))
                .format(System.currentTimeMillis());
    }

    /**
     * Same pattern as the other formatters: a two-digit day, a two-digit month and a four-digit
     * year, separated by dots, for the instant 24 hours ago.
     */
    public static String GetYesterdayDateInFormat() {
        return (new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()))
                .format(GetDate(System.currentTimeMillis(), -1));
    }

    public static String GetDateInFormat(long date) {
        return (new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()))
                .format(date);
    }

    public static String GetTomorrowDateInFormat() {
        return (new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()))
                .format(GetDate(System.currentTimeMillis(), 1));
    }

    /**
     * The parsed value is local midnight of that day. A string that does not match the pattern
     * throws ParseException, and because SimpleDateFormat is lenient by default, an out-of-range
     * day rolls over into the next month.
     */
    public static long ParsDateFromFormat(String date) throws ParseException {
        return (new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()))
                .parse(date).getTime();
    }
}
