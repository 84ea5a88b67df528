/*
 * Checks email text against Android's EMAIL_ADDRESS pattern and turns a minute count into short
 * hours-and-minutes text for display.
 */
package nz.co.norrivio.paymypark.utils;

import android.util.Patterns;

import java.util.regex.Pattern;

public class FormHelper {

    public static boolean isValidEmail(String email){
        Pattern pattern = Patterns.EMAIL_ADDRESS;
        // matches() requires the whole string to fit the pattern, not just a part of it.
        return pattern.matcher(email).matches();
    }

    /**
     * For example, 90 gives "1 hr 30 mins", 120 gives "2 hours", 45 gives "45 mins", and 0 gives
     * "Not available".
     */
    public static String getTimeString(int totalMinutes) {
        int hours = totalMinutes / 60;
        int mins = totalMinutes % 60;
        String timeString;
        if (hours == 0 && mins == 0) {
            return "Not available";
        }
        if (hours == 1) {
            if (mins == 0) {
                timeString = "" + hours + " hour";
            } else {
                timeString = "" + hours + " hr ";
            }
        } else if (hours > 1) {
            if (mins == 0) {
                timeString = "" + hours + " hours";
            } else {
                timeString = "" + hours + " hrs ";
            }
        } else {
            timeString = "";
        }

        if (mins != 0) {
            timeString = timeString + mins + " mins";
        }

        return timeString;
    }
}
