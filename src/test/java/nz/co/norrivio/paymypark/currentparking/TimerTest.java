/*
 * Drives the manual countdown timer through its own screen, through the current parking list, and
 * from a free bay on the buy-parking page, after Sam signs in before each test. Each test sets
 * pickers or text fields, taps buttons or dialog buttons, and then checks what the app left
 * behind. The checks cover the LocalPurchase row that marks a manual timer, the text of the
 * drawer's Timer row, the application's countdown helper, and the alarms held by the shadow
 * AlarmManager. The timer row is read straight from the app's database by SQL, and its start and
 * end strings are turned into a whole number of minutes.
 */
package nz.co.norrivio.paymypark.currentparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import nz.co.norrivio.paymypark.PayMyParkApplication;
import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.database.DatabaseGetter;
import nz.co.norrivio.paymypark.parking.AdvancedTimedParkingFragment2;
import nz.co.norrivio.paymypark.parking.CountdownTimerDetailFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

/** Job 56: the manual timer, its drawer countdown and alarms, and "Start Timer" from a free bay. */
public class TimerTest extends SignedInTestCase {

    /**
     * Runs before each test, so every test starts with Sam logged in on region 12 and the app's
     * static database and vehicle caches cleared.
     */
    @Before
    public void signInSam() {
        signIn();
    }

    /** The manual timer rows: {start, end, expiry warning minutes}. */
    private String[] timerRow() {
        // The flag is compared as the text 'true', and only the first matching row is read; the
        // cursor closes when the block exits.
        try (Cursor c = DatabaseGetter.getDatabaseInstance(context).rawQuery(
                "SELECT startDate, endDate, manualTimerExpiryTime FROM LocalPurchase WHERE isManualTimer = 'true'", null)) {
            // Gives null when no manual timer row exists, which the stop and refusal tests assert
            // as "no timer".
            return c.moveToFirst() ? new String[]{c.getString(0), c.getString(1), c.getString(2)} : null;
        }
    }

    private static long minutesBetween(String start, String end) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        // The division truncates to whole minutes, so a start of 10:00:00 and an end of 11:30:00
        // give 5,400,000 ms / 60000 = 90.
        return (f.parse(end).getTime() - f.parse(start).getTime()) / 60000;
    }

    private String drawerTimerText() {
        ListView list = main.findViewById(R.id.nav_drawer_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Timer".equals(list.getAdapter().getItem(i))) {
                // The row view is built fresh from the adapter rather than taken from the laid-out
                // list, so it shows the adapter's current text.
                return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.timer_details)).getText().toString();
            }
        }
        // Gives null when the drawer has no Timer item.
        return null;
    }

    @Test
    public void job56_runsATimerWithAWarningAndStopsItOnConfirm() throws Exception {
        open("Timer");
        View page = fragmentView(CountdownTimerDetailFragment.class);
        ((NumberPicker) page.findViewById(R.id.time_hour_picker)).setValue(1);
        ((NumberPicker) page.findViewById(R.id.time_minute_picker)).setValue(30);
        ((Spinner) page.findViewById(R.id.spExpiryWarning)).setSelection(2);
        // Starts a timer of 1 hour 30 minutes, with spinner index 2, which the assertion below
        // expects to be stored as a 10-minute warning.
        page.findViewById(R.id.btn_start).performClick();

        String[] row = timerRow();
        assertEquals(90, minutesBetween(row[0], row[1]));
        assertEquals("10", row[2]);
        // Once any time has passed, the remaining time of a 90-minute timer is below 1:30:00, so
        // the drawer text is polled until it reads 01:29:xx.
        settle(() -> drawerTimerText().startsWith("01:29:"));
        assertTrue(((PayMyParkApplication) context).getFreeParkCountdownHelper().isRunning());

        // The warning alarm goes 10 minutes before the end, unless that falls in the quiet hours (22:00-08:00).
        Calendar warn = Calendar.getInstance();
        warn.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(row[1]));
        warn.add(Calendar.MINUTE, -10);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Example: an end time of 23:05 gives a warning at 22:55, whose hour is 22, so the alarm
        // check is skipped.
        if (warn.get(Calendar.HOUR_OF_DAY) >= 8 && warn.get(Calendar.HOUR_OF_DAY) < 22) {
            settle(() -> {
                for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
                    // Matches the trigger time to the millisecond, which works because the end is
                    // stored to whole seconds.
                    if (a.getTriggerAtMs() == warn.getTimeInMillis()) return true;
                }
                return false;
            });
        }

        page.findViewById(R.id.btn_stop).performClick();
        tap(dialogWith("Are you sure that you want stop the timer?"), "Yes");
        assertEquals(null, timerRow());
        assertEquals("Stopped", ((TextView) page.findViewById(R.id.time_remaining)).getText().toString());
        assertFalse(((PayMyParkApplication) context).getFreeParkCountdownHelper().isRunning());
        // Stopping must cancel every alarm, not only the warning.
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void job50_theRunningTimerIsListedAndOpensItsCountdown() {
        open("Timer");
        View page = fragmentView(CountdownTimerDetailFragment.class);
        ((NumberPicker) page.findViewById(R.id.time_minute_picker)).setValue(20);
        page.findViewById(R.id.btn_start).performClick();
        tapDrawer(main, "Current parking");
        View timer = row("Parking Timer");
        ListView list = fragmentView(nz.co.norrivio.paymypark.parking.CurrentParkingListFragment.class).findViewById(R.id.coupon_list);
        // The row built by row() is passed with position 0 and id 0, which is what the list's item
        // listener receives.
        list.performItemClick(timer, 0, 0);
        nz.co.norrivio.paymypark.parking.CurrentParkingDetailActivity detail =
                startedActivity(nz.co.norrivio.paymypark.parking.CurrentParkingDetailActivity.class);
        // The detail activity is built from the intent the app started, and the test passes once
        // its container holds the countdown fragment.
        settle(() -> detail.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CountdownTimerDetailFragment);
    }

    @Test
    public void job56_aZeroTimeIsRefused() {
        open("Timer");
        View page = fragmentView(CountdownTimerDetailFragment.class);
        ((NumberPicker) page.findViewById(R.id.time_hour_picker)).setValue(0);
        ((NumberPicker) page.findViewById(R.id.time_minute_picker)).setValue(0);
        page.findViewById(R.id.btn_start).performClick();
        // Zero hours and zero minutes must be refused before anything is written.
        assertEquals("Please choose a valid time", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(null, timerRow());
    }

    @Test
    public void job56_startTimerFromAFreeBay() throws Exception {
        open("Buy parking");
        AutoCompleteTextView entry = null;
        // Polls until the bay page is up and BayHelper reports a maximum bay number length above
        // zero, and only then types into the entry.
        settle(() -> find(AdvancedTimedParkingFragment2.class) != null && nz.co.norrivio.paymypark.utils.BayHelper.getMaxBayNumberLength() > 0);
        entry = find(AdvancedTimedParkingFragment2.class).findViewById(R.id.select_bay_entry);
        entry.setText("P15");
        tap(dialogWith("Free Bay"), "Start Timer");
        String[] row = timerRow();
        // The free bay's timer runs 15 minutes, with a 5-minute warning.
        assertEquals(15, minutesBetween(row[0], row[1]));
        assertEquals("5", row[2]);
        settle(() -> ((PayMyParkApplication) context).getFreeParkCountdownHelper().isRunning());
    }

    /** The bay page of Buy parking. */
    private View find(Class<? extends androidx.fragment.app.Fragment> type) {
        // Looks at the child fragments of each top-level fragment, one level down only, and takes
        // the first of the given type whose view holds the bay entry.
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            for (androidx.fragment.app.Fragment c : f.getChildFragmentManager().getFragments()) {
                if (type.isInstance(c) && c.getView() != null && c.getView().findViewById(R.id.select_bay_entry) != null) return c.getView();
            }
        }
        return null;
    }
}
