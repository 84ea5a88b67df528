/*
 * Tests parking history and top-up history against the test server, including their period and
 * filter dialogs, a top-up's detail screen, and the PDF receipts both tabs write. Before each
 * test, Sam signs in and buys three parkings from the balance. Two are 15-minute parkings for
 * ABC123 on bay 1, bought 20 days and 40 minutes ago; the third is a start-stop for TRD456 on bay
 * 7, bought 30 minutes ago. Setup then points external storage at one temp folder and grants write
 * permission, so the receipts land where the tests look for them. The tests drive the toolbar
 * menu, the dialogs, the calendar and the view pager, and compare the lists' laid-out rows. The
 * PDF tests check the file in Downloads by scanning its raw bytes.
 */
package nz.co.norrivio.paymypark.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.archit.calendardaterangepicker.customviews.DateView;
import com.google.gson.internal.LinkedTreeMap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.app.BaseActivity;
import nz.co.norrivio.paymypark.communications.CommsWrapper;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.currentparking.SignedInTestCase;
import nz.co.norrivio.paymypark.models.CardReference;
import nz.co.norrivio.paymypark.parking.history.ParkingHistoryFragment;
import nz.co.norrivio.paymypark.purchases.TopupHistoryDetailActivity;
import nz.co.norrivio.paymypark.purchases.TopupHistoryFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Jobs 59-62: parking history (Sam's parking 40 minutes, 30 minutes and 20 days ago), its periods and
 * filter, the parking receipt PDF, top-up history with a transaction's details, the top-up receipt PDF.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h2000dp")
public class HistoryTest extends SignedInTestCase {
    /**
     * Set in park(); the folder that stands in for external storage.
     */
    private File downloads;
    /**
     * JUnit makes a new instance for each test, so this holds the default time zone from before
     * the test, which restoreZone puts back after job60 changes it.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void park() throws Exception {
        signIn();
        // 20 * 24 * 60 = 28,800 minutes, which is 20 days back: outside the default seven days but
        // inside one month.
        buy(1, 15, false, "ABC123", 20 * 24 * 60);
        buy(1, 15, false, "ABC123", 40);
        // A start-stop parking for TRD456, bought with 0 minutes.
        buy(7, 0, true, "TRD456", 30);
        // One folder for every test: FileProvider keeps the roots it first finds for the life of the process.
        downloads = new File(System.getProperty("java.io.tmpdir"), "paymypark-external");
        // Clears files from earlier tests, so the isFile checks see only this test's receipts.
        org.apache.commons.io.FileUtils.deleteDirectory(downloads);
        ShadowEnvironment.setExternalStorageDirectory(downloads.toPath());
        // Both the storage root and the public folders map to the same folder, so a receipt saved
        // to Downloads is found under downloads/Download.
        ShadowEnvironment.setExternalStoragePublicDirectory(downloads.toPath());
        shadowOf((android.app.Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private RecyclerView parkingList() {
        // fragmentView polls until the history fragment's view exists.
        return fragmentView(ParkingHistoryFragment.class).findViewById(R.id.parking_history_list);
    }

    /** The shown rows of a list: each row's texts. */
    private List<List<String>> rows(RecyclerView list) {
        List<List<String>> out = new ArrayList<>();
        // Only laid-out children are read, so the count depends on how many rows fit the tall
        // screen set by @Config.
        for (int i = 0; i < list.getChildCount(); i++) out.add(texts(list.getChildAt(i)));
        return out;
    }

    private List<String> plates() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < parkingList().getChildCount(); i++) {
            out.add(((TextView) parkingList().getChildAt(i).findViewById(R.id.tv_rego)).getText().toString());
        }
        return out;
    }

    private void menu(int id) {
        // Runs the toolbar item by its id, as a tap would.
        BaseActivity.mToolbar.getMenu().performIdentifierAction(id, 0);
        settle(() -> true);
    }

    private void choose(Dialog d, String item) {
        // The cast requires the dialog to be an android.app.AlertDialog.
        android.widget.ListView items = ((android.app.AlertDialog) d).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (item.equals(items.getItemAtPosition(i))) {
                // The child at index i is passed for position i, which lines up while the list
                // shows from its first item.
                items.performItemClick(items.getChildAt(i), i, i);
                settle(() -> true);
                return;
            }
        }
        // Throws an AssertionError when no item equals the given text.
        throw new AssertionError("no item " + item);
    }

    /** The calendar's cell of a day (its tag is the day's yyyyMMddHHmm). */
    private static View dayCell(View v, long yyyyMMdd) {
        // Dividing a tag of the form yyyyMMddHHmm by 10000 drops the HHmm and leaves yyyyMMdd;
        // isShown skips cells that are hidden.
        if (v.getTag() instanceof Long && (Long) v.getTag() / 10000 == yyyyMMdd && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = dayCell(((ViewGroup) v).getChildAt(i), yyyyMMdd);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void openParkingHistory() {
        open("History");
        // Polls until the list is visible and holds at least one row.
        settle(() -> parkingList().getVisibility() == View.VISIBLE && parkingList().getChildCount() > 0);
    }

    @Test
    public void job59_lastSevenDaysByDefaultThenOtherPeriods() {
        openParkingHistory();
        // The stopped start-stop first (the newer purchase), each with its plate and cost.
        assertEquals("[TRD456, ABC123]", plates().toString());
        // Row 1 is the ABC123 parking from 40 minutes ago.
        assertEquals("Parking (Fixed Period)", ((TextView) parkingList().getChildAt(1).findViewById(R.id.tv_parking_type)).getText().toString());

        menu(R.id.action_calendar);
        choose(dialogWith("Please select a period"), "Last One Month");
        // A month brings the 20-day-old parking in, giving three rows.
        settle(() -> parkingList().getChildCount() == 3);
        assertEquals("[TRD456, ABC123, ABC123]", plates().toString());

        // A custom range: today alone, tapped on the calendar.
        menu(R.id.action_calendar);
        choose(dialogWith("Please select a period"), "Customise");
        Dialog custom = dialogWith("Choose a period");
        // Builds the calendar's key for now and drops the HHmm, giving today's yyyyMMdd.
        long day = DateView.Companion.getContainerKey(Calendar.getInstance()) / 10000;
        settle(() -> dayCell(custom.getWindow().getDecorView(), day) != null);
        dayCell(custom.getWindow().getDecorView(), day).performClick();
        tap(custom, "Ok");
        // Today alone keeps the two parkings from 40 and 30 minutes ago.
        settle(() -> parkingList().getChildCount() == 2);
    }

    @Test
    public void job59_filtersByRegistration() {
        openParkingHistory();
        menu(R.id.action_filter);
        Dialog filter = dialogWith("Filter options");
        RecyclerView groups = filter.findViewById(R.id.lv_filter);
        assertEquals("[[Registration], [Region]]", rows(groups).toString());
        groups.getChildAt(0).performClick();
        // Tapping Registration expands it with the two plates, giving four rows.
        settle(() -> groups.getChildCount() == 4);
        assertEquals("[[Registration], [ABC123], [TRD456], [Region]]", rows(groups).toString());
        // Child 2 is TRD456.
        groups.getChildAt(2).performClick();
        tap(filter, "OK");
        settle(() -> parkingList().getChildCount() == 1);
        assertEquals("[TRD456]", plates().toString());
    }

    @Test
    public void job60_parkingReceiptAsAPdf() throws Exception {
        // The zone is set before the screen opens, so the dates shown use Auckland time; the parse
        // below uses the same default zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Auckland"));
        openParkingHistory();
        View row = parkingList().getChildAt(1);
        String receipt = ((TextView) row.findViewById(R.id.tv_receipt)).getText().toString();
        // Bought 40 minutes ago: the start shows in the device's time zone, in the form of the end beside it.
        String start = ((TextView) row.findViewById(R.id.tv_begin_date)).getText().toString().replace("Start: ", "");
        long shown = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(start).getTime();
        // The shown start must be within five minutes of 40 minutes ago.
        assertTrue(start, Math.abs(System.currentTimeMillis() - 40 * 60000L - shown) < 5 * 60000L);
        row.findViewById(R.id.tv_email_receipt).performClick();
        settle(() -> true);
        // The receipt is expected in Downloads, named after the receipt number.
        File pdf = new File(new File(downloads, Environment.DIRECTORY_DOWNLOADS), receipt + ".pdf");
        assertTrue(pdf.getPath(), pdf.isFile());
        assertPdfCarries(pdf, receipt, "ABC123", start);
        Intent viewer = shadowOf((android.app.Application) context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // The file is handed to a viewer through the app's FileProvider authority.
        assertEquals("nz.co.norrivio.paymypark.fileprovider", viewer.getData().getAuthority());
    }

    private void topUp(String amount) {
        CommsWrapper w = new CommsWrapper();
        w.authenticationToken = PreferenceManager.getDefaultSharedPreferences(context).getString("authentication_token", null);
        w.topupAmount = amount;
        w.creditCard = new CardReference();
        w.creditCard.cardReference = "SP-REG-SAM-1";
        w.creditCard.creditProviderId = 1;
        // A synchronous top-up with a fresh UUID on each call; the server's reply must carry a
        // receipt.
        LinkedTreeMap<?, ?> r = CommunicationsInterface.getCPInterface(context).purchaseTopupSync(w, UUID.randomUUID());
        assertNotNull(r.get("receipt"));
    }

    private RecyclerView topUpList() {
        return fragmentView(TopupHistoryFragment.class).findViewById(R.id.topup_history_list);
    }

    @Test
    public void job61_topUpHistoryAndATransactionsDetails() {
        // The first top-up is dated 70 days back: outside the default 60 days but inside three
        // months.
        server.store().clock = java.time.Clock.offset(java.time.Clock.systemUTC(), java.time.Duration.ofDays(-70));
        topUp("30.00");
        server.store().clock = java.time.Clock.systemUTC();
        topUp("20.00");
        topUp("50.00");
        open("History");
        androidx.viewpager2.widget.ViewPager2 pager = main.findViewById(R.id.viewpager);
        // Page 1 of the pager is the top-up tab.
        pager.setCurrentItem(1);
        // The last 60 days: today's group and its two top-ups.
        settle(() -> topUpList().getVisibility() == View.VISIBLE && topUpList().getChildCount() == 3);
        menu(R.id.action_calendar);
        choose(dialogWith("Please select a period"), "Last Three Months");
        // Five rows: two group headers and three top-ups.
        settle(() -> topUpList().getChildCount() == 5);
        // Child 2 is today's second top-up, below the header and the first top-up.
        View second = topUpList().getChildAt(2);
        second.performClick();
        TopupHistoryDetailActivity detail = startedActivity(TopupHistoryDetailActivity.class);
        String net = ((TextView) second.findViewById(R.id.tv_net_amount)).getText().toString();
        // The detail screen shows the same net amount as the list, without the plus sign.
        assertEquals(net.replace("+", ""), ((TextView) detail.findViewById(R.id.tv_net_amount)).getText().toString());
        assertEquals("Complete", ((TextView) detail.findViewById(R.id.tv_status)).getText().toString());
        assertEquals("Sam Taylor", ((TextView) detail.findViewById(R.id.tv_user_name)).getText().toString());
        assertEquals(View.GONE, detail.findViewById(R.id.organisation_row).getVisibility());
    }

    @Test
    public void job62_topUpReceiptAsAPdf() throws Exception {
        topUp("20.00");
        open("History");
        androidx.viewpager2.widget.ViewPager2 pager = main.findViewById(R.id.viewpager);
        pager.setCurrentItem(1);
        // Two rows: today's header and the one top-up.
        settle(() -> topUpList().getVisibility() == View.VISIBLE && topUpList().getChildCount() == 2);
        TextView receiptView = topUpList().getChildAt(1).findViewById(R.id.tv_receipt);
        String receipt = receiptView.getText().toString();
        receiptView.performClick();
        settle(() -> true);
        // Top-up receipts are named TopUp followed by the receipt number.
        File pdf = new File(new File(downloads, Environment.DIRECTORY_DOWNLOADS), "TopUp" + receipt + ".pdf");
        assertTrue(pdf.getPath(), pdf.isFile());
        assertPdfCarries(pdf, receipt);
    }

    /** The file is a PDF whose text holds the values. */
    private static void assertPdfCarries(File pdf, String... values) throws Exception {
        // ISO-8859-1 maps each byte to one char, so the raw bytes can be searched as text.
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF-"));
        // Each value must appear as a literal string in parentheses, so the check finds only text
        // the PDF stores uncompressed.
        for (String v : values) assertTrue(v + " in " + text, text.contains("(" + v + ")"));
    }
}
