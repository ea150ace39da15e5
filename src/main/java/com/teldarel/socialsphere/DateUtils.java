/*
 * Converts between date strings in the context's locale date format, year/month/day fields and
 * Bundles. It also renders the age of a date as a compact single-unit string.
 */
package com.teldarel.socialsphere;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.Seconds;

public class DateUtils {

    /**
     * Parses with the device's locale date format. On failure it shows a long toast and returns
     * null, so it needs a thread with a Looper, usually the main thread.
     */
    public static Date formattedStringToDate(String date, Context context) {
        java.text.DateFormat format = android.text.format.DateFormat.getDateFormat(context);
        Date result = null;
        try {
            result = format.parse(date);
        } catch (ParseException e) {
            Toast.makeText(context, R.string.error_invalid_date, Toast.LENGTH_LONG).show();
        }
        return result;
    }

    /**
     * Returns null when parsing fails. Otherwise the month is zero-based as in Calendar, so a
     * parsed 5 March stores month 2.
     */
    public static Bundle formattedStringToBundle(String formattedString, Context context) {
        Calendar cal = Calendar.getInstance();
        Date date = formattedStringToDate(formattedString, context);
        if (date == null) {
            return null;
        }
        cal.setTime(date);
        Bundle bundle = new Bundle();
        bundle.putInt("year", cal.get(Calendar.YEAR));
        bundle.putInt("month", cal.get(Calendar.MONTH));
        bundle.putInt("day", cal.get(Calendar.DAY_OF_MONTH));
        return bundle;
    }

    /**
     * Takes a zero-based month, matching the Bundle from formattedStringToBundle. The time of day
     * comes from the current moment, but the date format leaves it out.
     */
    public static String fieldsToFormattedString(int year, int month, int day, Context context) {
        java.text.DateFormat format = android.text.format.DateFormat.getDateFormat(context);
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day);
        return format.format(cal.getTime());
    }

    /**
     * Applies the largest-nonzero-unit rule: 2 days 5 hours ago gives "2d", and 90 seconds ago
     * gives "1m". Returns null for a null date or when less than one second has passed.
     */
    public static String getFormattedShortDiffBetweenDateAndNow(Date compareDate) {
        String shortDiff = null;
        if (compareDate != null) {
            DateTime dateTimeCreatedAt = new DateTime(compareDate);
            DateTime dateTimeNow = new DateTime(Calendar.getInstance());
            Days days = Days.daysBetween(dateTimeCreatedAt, dateTimeNow);
            Hours hours = Hours.hoursBetween(dateTimeCreatedAt, dateTimeNow);
            Minutes minutes = Minutes.minutesBetween(dateTimeCreatedAt, dateTimeNow);
            Seconds seconds = Seconds.secondsBetween(dateTimeCreatedAt, dateTimeNow);

            if (days.getDays() != 0) {
                shortDiff = days.getDays() + "d";
            } else if (hours.getHours() != 0) {
                shortDiff = hours.getHours() + "h";
            } else if (minutes.getMinutes() != 0) {
                shortDiff = minutes.getMinutes() + "m";
            } else if (seconds.getSeconds() != 0) {
                shortDiff = seconds.getSeconds() + "s";
            }
        }
        return shortDiff;
    }
}
