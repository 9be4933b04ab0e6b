package com.lorvirix.axon.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.TimePicker;

import com.lorvirix.cortex.model.Fault;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.koin.java.KoinJavaComponent;

/**
 * Static helpers of the study SDK, grouped by what they serve.
 */
public class AxonUtils {

    // Faults

    /**
     * The fault of a legacy key, as {@link AxonUtils2#createLegacyAxonFault} makes it; null for an
     * unknown key.
     */
    public static Fault createLegacyAxonFault(String key, String path) {
        return KoinJavaComponent.get(AxonUtils2.class).createLegacyAxonFault(key, path);
    }

    // Steps

    /** Date answers: a day, or a local date and time with its UTC offset. */
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /** Pre-Lollipop pickers follow the device's 12/24-hour setting. */
    public static void styleTimePicker(Context context, TimePicker timePicker) {
        timePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(context));
    }

    public static String padWithZero(String value) {
        return value.length() < 2 ? "0" + value : value;
    }

    /** The local time zone's offset from UTC now, in milliseconds. */
    public static long getMillisecondDiffBetweenLocalAndUTCDate() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis());
    }

    /** Inclusive; a null bound is open. */
    public static boolean isDateBetween(Date min, Date max, Date selected) {
        return (min == null || !selected.before(min)) && (max == null || !selected.after(max));
    }

    /** The day as a date answer; the month counts from 0. */
    public static String normalizeDate(int year, int month, int day) {
        return String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
    }

    /** The date answer with its time ("HH:mm"), if any. */
    public static String generateDatetime(String date, String time) {
        return time == null ? date : date + "T" + time;
    }

    /** The local date and time as a date-time answer; the month counts from 0. */
    public static String generateDatetimeStringResponse(int year, int month, int day, int hour, int minute) {
        return new SimpleDateFormat(DATETIME_FORMAT, Locale.US).format(new GregorianCalendar(year, month, day, hour, minute).getTime());
    }

    /** Parses a date answer (dateOnly) or a date-time answer, in the local time zone. */
    public static Date dateFromString(String value, boolean dateOnly) throws ParseException {
        return new SimpleDateFormat(dateOnly ? DATE_FORMAT : DATETIME_FORMAT, Locale.US).parse(value);
    }

    public static void setDayParam(Calendar calendar, int hourOfDay, int minute) {
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    public static String formatTimeForUI(int hourOfDay, int minute) {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(new GregorianCalendar(1970, 0, 1, hourOfDay, minute).getTime());
    }

    /** The date as the user reads it; "" for none. */
    public static String reformatDateForLocale(Context context, Date date) {
        return date == null ? "" : android.text.format.DateFormat.getMediumDateFormat(context).format(date);
    }

    public static String reformatDateTimeForLocale(Context context, Date date) {
        return date == null ? "" : reformatDateForLocale(context, date) + " " + android.text.format.DateFormat.getTimeFormat(context).format(date);
    }

    /** A date answer as the user reads it; any other text as it is. */
    public static String reformatDateForLocale(Context context, String date) {
        Date parsed = parseDateOrNull(date, true);
        return parsed == null ? date : reformatDateForLocale(context, parsed);
    }

    public static String reformatDateTimeForLocale(Context context, String date) {
        Date parsed = parseDateOrNull(date, false);
        return parsed == null ? date : reformatDateTimeForLocale(context, parsed);
    }

    /** {@link #dateFromString}, or null for null or text that is no such answer. */
    public static Date parseDateOrNull(String value, boolean dateOnly) {
        try {
            return value == null ? null : dateFromString(value, dateOnly);
        } catch (ParseException e) {
            return null;
        }
    }

    /** A bitmap saved in the folder; null when the file is no image. */
    public static Bitmap getBitmapFromFile(String directory, String fileName) throws FileNotFoundException {
        File file = new File(directory, fileName);
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        return BitmapFactory.decodeFile(file.getPath());
    }

    public static boolean deviceHasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /** Black or white, whichever reads better on the colour. */
    public static int getContrastColor(int color) {
        double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return luminance > 150 ? Color.BLACK : Color.WHITE;
    }

    // Uploader

    /** {@link AxonUtils2#assertDebugMode}, for Java callers. */
    public static void assertDebugMode(String errorMessage) {
        KoinJavaComponent.get(AxonUtils2.class).assertDebugMode(errorMessage);
    }

    /** Asserts as {@link #assertDebugMode} does, then gives null. */
    public static <T> T assertDebugModeOrNull(String errorMessage) {
        assertDebugMode(errorMessage);
        return null;
    }

    /** Whether this process is what the user sees now, so that it may start services. */
    public static boolean isAppInForeground(Context context) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    /** The activity a context wraps, or null when it wraps none. */
    public static Activity getActivity(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }
}
