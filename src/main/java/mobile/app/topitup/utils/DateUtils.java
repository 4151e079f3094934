package mobile.app.topitup.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import mobile.app.topitup.R;

/**
 * Date helpers for the screens. Server and database dates are ISO 8601 strings in UTC with
 * milliseconds, as JavaScript's Date.toISOString() writes them, e.g. "2016-03-01T09:30:00.000Z";
 * TopitupUtils.getMillsFromTimeStamp reads them back.
 */
public class DateUtils {

    private static final String JAVASCRIPT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final long MINUTE_MILLIS = 60 * 1000;

    /**
     * The current time in the JavaScript ISO form, in UTC.
     */
    public static String getJavaScriptFriendlyDateString() {
        return getJavaScriptFriendlyDateString(System.currentTimeMillis());
    }

    /**
     * The given time in the JavaScript ISO form, in UTC. For example 0 gives
     * "1970-01-01T00:00:00.000Z".
     */
    public static String getJavaScriptFriendlyDateString(long timeMillis) {
        SimpleDateFormat sdf = new SimpleDateFormat(JAVASCRIPT_DATE_FORMAT, Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(timeMillis));
    }

    /**
     * Formats a history entry's time in the device's zone the way chat histories do: only the time
     * for today, day and month for this year, the full date for older entries. A negative value
     * (an unreadable timestamp) gives "".
     */
    public static String getTimestampChatHistory(long timeMillis) {
        if (timeMillis < 0) {
            return "";
        }
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(timeMillis);

        String pattern;
        if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)) {
            pattern = "HH:mm";
        } else if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
            pattern = "d MMM, HH:mm";
        } else {
            pattern = "d MMM yyyy, HH:mm";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(then.getTime());
    }

    /**
     * Time left until the given moment (milliseconds since the epoch), as hours and minutes, e.g.
     * "5h 07m". A moment already passed, or -1 (not set), gives zero.
     */
    public static String getRemainingTime(Context context, long availableAtMillis) {
        long remaining = Math.max(0, availableAtMillis - System.currentTimeMillis());
        // Rounded up to the next minute, so a wait of a few seconds does not read as zero.
        long minutesTotal = (remaining + MINUTE_MILLIS - 1) / MINUTE_MILLIS;
        long hours = minutesTotal / 60;
        long minutes = minutesTotal % 60;
        return context.getResources().getString(R.string.date_remaining_time_hours_minutes, hours, minutes);
    }
}
