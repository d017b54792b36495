package com.dorbevex.android.internal.utils;

import androidx.annotation.Nullable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the backend exchanges them: in UTC, a date as yyyy-MM-dd, a date-time as ISO 8601.
 */
public final class DateUtils {

    private static final Ln logger = new Ln(DateUtils.class);

    private DateUtils() {
    }

    private static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    @Nullable
    public static String convertDateTimeToString(@Nullable Date date) {
        return date == null ? null : utc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(date);
    }

    @Nullable
    public static String convertDateToString(@Nullable Date date) {
        return date == null ? null : utc("yyyy-MM-dd").format(date);
    }

    /**
     * Reads a date-time given without a time zone ("2020-01-31T10:00:00", seconds optional) as UTC.
     *
     * @return the date, or null when the text is not one
     */
    @Nullable
    public static Date parseDateTimeWithoutTimezone(@Nullable String value) {
        if (value == null) {
            return null;
        }
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm"}) {
            try {
                return utc(pattern).parse(value);
            } catch (ParseException ignored) {
            }
        }
        logger.e("Cannot parse the date " + value);
        return null;
    }
}
