/*
 * Static helpers that convert between date-time strings, epoch milliseconds and Calendar values.
 * Each call builds its own SimpleDateFormat in the default locale and time zone, except where a
 * locale is passed.
 */
package com.ralvivo.pad.android.utils;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    public static Long parseTimeToday(String time) {

        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DATE);

        cal = Calendar.getInstance();
        // Expects "H:m" text: "08:30" yields today at 08:30:00.000 local time. Input without a
        // colon throws ArrayIndexOutOfBoundsException, and non-digit parts throw
        // NumberFormatException.
        String[] timeArr = time.split(":");
        cal.set(year, month, day, Integer.valueOf(timeArr[0]), Integer.valueOf(timeArr[1]), 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTime().getTime();
    }

    public static String formatNow(String pattern) {
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        return  formatter.format(new Date());
    }

    /**
     * Weekday name of a yyyy-MM-dd date in the context's language, e.g. "Monday"; "" when the
     * date does not parse.
     */
    public static String getWeekdayName(Context context, String date) {
        Locale locale = context.getResources().getConfiguration().locale;
        try {
            Date day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date);
            return new SimpleDateFormat("EEEE", locale).format(day);
        } catch (ParseException e) {
            return "";
        }
    }

    public static String shiftDateTime (String time, int seconds, String pattern) {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        try {
            c.setTime(formatter.parse(time));

        } catch (ParseException e) {
            e.printStackTrace();
            // Unparseable input is returned unchanged rather than shifted.
            return time;
        }
        // Moves the time back by the given seconds, or forward if the value is negative. The
        // lenient Calendar rolls negative seconds into earlier minutes, so 12:00:05 minus 10 gives
        // 11:59:55.
        c.set(Calendar.SECOND, c.get(Calendar.SECOND)-seconds);

        String dateString = new SimpleDateFormat(pattern).format(c.getTime());
        return  dateString;
    }

    public static long parseToMillis(String datetime, String pattern) {
        if (datetime == null || datetime.isEmpty()) {
            return 0;
        }

        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        try {
            return formatter.parse(datetime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A parse failure returns 0, the same as empty input, so callers cannot tell either apart
        // from a real epoch of 0.
        return 0;
    }

    public static String formatMillis(long epoch, String pattern) {
        if (epoch <= 0) {
            return "";
        }
        SimpleDateFormat formatter= new SimpleDateFormat(pattern);
        return formatter.format(epoch);
    }

    public static String formatTimestamp(String value) {
        if (value.isEmpty()) {
            return "";
        }

        // The value is epoch milliseconds as text. Any fraction after the first dot is cut off,
        // since Long.valueOf would throw on it.
        if (value.contains(".")) {
            value = value.substring(0, value.indexOf("."));
            Logger.logError("ts", value);
        }
        SimpleDateFormat formatter= new SimpleDateFormat("yyyy-MM-dd");
        return formatter.format(new Date(Long.valueOf(value)));
    }

    public static String addOneSecond(String s,String pattern) {
        SimpleDateFormat df= new SimpleDateFormat(pattern);

        try {
            Date d= df.parse(s);
            long t= d.getTime();
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(t+1000);
            // The result keeps only the pattern's precision: with pattern "HH:mm", "10:00" comes
            // back as "10:00", because the added second is not shown.
            return df.format(cal.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return s;
    }
}
