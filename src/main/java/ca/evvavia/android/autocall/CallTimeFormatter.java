package ca.evvavia.android.autocall;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Singleton that formats call times as strings.
 */
public class CallTimeFormatter {
    /**
     * Created on the first call to sharedInstance().
     */
    static CallTimeFormatter sharedInstance = null;

    SimpleDateFormat formatter;

    public static CallTimeFormatter sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new CallTimeFormatter();
            // 12-hour pattern with a zero-padded hour and an AM/PM marker, so 19:05 formats as
            // "07:05 PM".
            sharedInstance.formatter = new SimpleDateFormat("MMM d, yyyy - hh:mm a");
        }
        return sharedInstance;
    }

    private CallTimeFormatter() {
    }

    /**
     * Formats a date with the shared default formatter.
     */
    public String format(Date date) {
        // Uses the shared instance's formatter, which is set only in sharedInstance().
        return format(date, sharedInstance.formatter);
    }

    /**
     * Formats a date with the given formatter.
     */
    public String format(Date date, SimpleDateFormat formatter) {
        return formatter.format(date);
    }

}
