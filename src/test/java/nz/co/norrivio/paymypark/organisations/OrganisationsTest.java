/*
 * Drives the organisation features through the main screen as two users: topping up an
 * organisation from the drawer and from Buy parking's last tab, leaving organisations, and
 * answering invites. RxJava's computation scheduler is replaced by a TestScheduler before each
 * test and restored after it. Because of that, the invite check fires only when a test advances
 * the clock. Server state is read back through the app's own helpers (OrgUtils) and through the
 * URLs the screens start.
 */
package nz.co.norrivio.paymypark.organisations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;

import java.util.List;
import java.util.concurrent.TimeUnit;

import nz.co.norrivio.paymypark.MainScreenTestCase;
import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.app.BaseActivity;
import nz.co.norrivio.paymypark.communications.dto.OrganisationInvitesResponse;
import nz.co.norrivio.paymypark.purchases.ResultFragment;
import nz.co.norrivio.paymypark.purchases.TopupFragment;
import nz.co.norrivio.paymypark.purchases.credit.TopUpCreditCardActivity;
import nz.co.norrivio.paymypark.utils.OrgUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Jobs 66 to 68. Alex administers Harbour Couriers ($250) and Riverside Medical Centre ($80, no other
 * admin); Sam is a member of Harbour Couriers and invited to Riverside.
 */
public class OrganisationsTest extends MainScreenTestCase {
    /** The invite check runs 5 s after start on the computation scheduler. */
    private final TestScheduler clock = new TestScheduler();
    /**
     * Set by start(); page() and the drawer taps work on this activity.
     */
    private BaseActivity main;

    @Before
    public void freshApp() throws ReflectiveOperationException {
        resetAppStatics();
        // Every request for the computation scheduler gets this same TestScheduler, so timed work
        // stays queued until advanceTimeBy.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        selectRegion(12);
    }

    @After
    public void schedulers() {
        // Restores RxJava's default scheduler handlers, so later tests do not keep this test's
        // clock.
        RxJavaPlugins.reset();
    }

    private void start(String email, String password) {
        // Logging in comes before the main screen starts, so the screen opens signed in.
        logIn(email, password);
        main = startMain();
    }

    private Fragment page() {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String text(View row, int id) {
        // The view found under the id is cast to TextView; any other view type throws
        // ClassCastException.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void anOrganisationChosenFromTheDrawerIsToppedUp() {
        start("alex.admin@harbourcouriers.example", "Couriers#2024");
        tapDrawer(main, "Top up");
        // The third row (position 2) is Riverside Medical Centre; the balance check below confirms
        // this.
        alert("Top up which account?").getListView().performItemClick(null, 2, 2);
        waitUntil(() -> page() instanceof OrganisationTopupFragment && page().getView() != null);
        assertEquals("Balance: $80.00", text(page().getView(), R.id.topup_balance));
        ListView amounts = page().getView().findViewById(R.id.topup_amount_list);
        // The amount list fills in after the screen is shown, so the wait holds until all four
        // amounts are in the adapter.
        waitUntil(() -> amounts.getAdapter() != null && amounts.getAdapter().getCount() == 4);
        // The first amount is $50, as the confirmation alert's title shows.
        amounts.performItemClick(null, 0, 0);
        alert("Riverside Medical Centre: top up $50.00").getListView().performItemClick(null, TopupFragment.PAY_BY_CARD, 0);
        Intent intent = awaitStarted(main, TopUpCreditCardActivity.class);
        // The card screen must get the organisation's id, 502, rather than the user's own account.
        assertEquals(502, intent.getIntExtra(TopupFragment.EXTRA_ORGANISATION_ID, 0));

        // The card activity is built from the captured intent, since the main screen's start
        // request is only recorded, not carried out.
        TopUpCreditCardActivity card = Robolectric.buildActivity(TopUpCreditCardActivity.class, intent).setup().get();
        waitUntil(() -> card.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        ((EditText) card.findViewById(R.id.credit_card_number_text)).setText("4111111111111111");
        ((EditText) card.findViewById(R.id.credit_card_name_text)).setText("A MORGAN");
        ((EditText) card.findViewById(R.id.card_verification_text)).setText("123");
        card.findViewById(R.id.expiry_block).performClick();
        // The expiry dialog's OK is accepted as it opens, with whatever it offers first.
        awaitAppCompatAlert("Expiry date").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        card.findViewById(R.id.btn_payment).performClick();
        // Payment has finished once the card screen's container shows ResultFragment.
        waitUntil(() -> card.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ResultFragment);

        tapDrawer(main, "Top up");
        ListView accounts = alert("Top up which account?").getListView();
        // The organisation's balance is $130.00: the $80 before plus the $50 top-up; row 2 is
        // rendered straight from the adapter to read it.
        assertEquals("Balance: $130.00", text(accounts.getAdapter().getView(2, null, accounts), R.id.tv_balance));
    }

    @Test
    public void theBuyParkingTopUpTabTopsUpTheChosenOrganisation() {
        start("alex.admin@harbourcouriers.example", "Couriers#2024");
        waitUntil(() -> main.findViewById(R.id.pager) != null && ((ViewPager) main.findViewById(R.id.pager)).getAdapter() != null);
        ViewPager pager = main.findViewById(R.id.pager);
        // The last tab is the top-up tab; switching to it asks which account to top up.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        // Row 1 is Harbour Couriers, which the wait below confirms by its name and $250 balance.
        alert("Top up which account?").getListView().performItemClick(null, 1, 1);
        waitUntil(() -> {
            // The top-up screen sits two levels down, in a tab's own child fragments, so both
            // levels are searched.
            for (Fragment tab : page().getChildFragmentManager().getFragments()) {
                for (Fragment f : tab.getChildFragmentManager().getFragments()) {
                    if (f instanceof OrganisationTopupFragment && f.getView() != null) {
                        // The first top-up screen with a view decides the result; a wrong name or
                        // balance keeps the wait going.
                        return "Harbour Couriers Ltd".equals(text(f.getView(), R.id.topup_account))
                                && "Balance: $250.00".equals(text(f.getView(), R.id.topup_balance));
                    }
                }
            }
            // Nothing found yet, so waitUntil tries again.
            return false;
        });
    }

    private ListView organisations() {
        tapDrawer(main, "Organisations");
        waitUntil(() -> page() instanceof OrganisationListFragment && page().getView() != null);
        ListView list = page().getView().findViewById(R.id.org_list);
        // The list's adapter is set once the organisations have loaded, so callers get a filled
        // list.
        waitUntil(() -> list.getAdapter() != null);
        return list;
    }

    /** Taps the row and then its Leave button, and confirms. */
    private View leave(ListView list, int position) {
        // The row is rendered from the adapter with no view to recycle, and that same view is
        // clicked and returned for the caller to inspect.
        View row = list.getAdapter().getView(position, null, list);
        // Selecting the row first makes its action buttons apply to that organisation.
        list.performItemClick(row, position, position);
        row.findViewById(R.id.button3).performClick();
        alert("Leave organisation").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return row;
    }

    @Test
    public void aMemberLeavesTheOrganisationAndCanCreateOneOnTheWeb() {
        start("sam@example.com", "Parking#2024");
        ListView list = organisations();
        View row = leave(list, 0);
        // After leaving, the row's button4 is hidden.
        assertEquals(View.GONE, row.findViewById(R.id.button4).getVisibility());
        alert("Successfully disconnected from organisation");
        View empty = page().getView().findViewById(R.id.no_org_layout);
        // The empty-state layout replaces the list once the user belongs to no organisation.
        waitUntil(() -> empty.isShown() && !list.isShown());
        // The app's stored organisation list must be empty too, not just the screen.
        assertTrue(OrgUtils.getOrganisationList(context).isEmpty());

        page().getView().findViewById(R.id.create_org_button).performClick();
        // Creating an organisation opens the server's web page rather than a screen in the app.
        assertEquals(server.baseUrl() + "/createorg.aspx", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void theLastAdministratorIsOfferedTheWebDashboardInstead() {
        start("alex.admin@harbourcouriers.example", "Couriers#2024");
        ListView list = organisations();
        // Row 1 is Riverside, where Alex is the only administrator, so the server refuses the
        // leave.
        assertEquals("Riverside Medical Centre (Administrator)", text(list.getAdapter().getView(1, null, list), R.id.tv_organisation));
        leave(list, 1);
        // Accepting the failure alert opens the web dashboard for Riverside, id 502.
        alert("Leave organisation failed").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(server.baseUrl() + "/viewdash.aspx?orgId=502", shadowOf(main).getNextStartedActivity().getDataString());

        // The add menu item opens the same web page as the empty screen's create button.
        shadowOf(main).clickMenuItem(R.id.action_add);
        assertEquals(server.baseUrl() + "/createorg.aspx", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void invitesAreOfferedOneAfterAnotherAndAnsweredOnTheServer() {
        start("sam@example.com", "Parking#2024");
        // Moves the test clock 5 s, which runs the invite check scheduled when the main screen
        // started.
        clock.advanceTimeBy(5, TimeUnit.SECONDS);
        AlertDialog first = alert("Organisation invite");
        assertTrue(shadowOf(first).getMessage().toString().startsWith("Riverside Medical Centre has invited you"));
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting is done once Riverside, id 502, appears in the app's organisation names.
        waitUntil(() -> "Riverside Medical Centre".equals(OrgUtils.getNameForId(502)));
        assertEquals("You have joined Riverside Medical Centre", ShadowToast.getTextOfLatestToast());

        // The second invite is offered only after the first has been answered.
        AlertDialog second = alert("Organisation invite");
        assertTrue(shadowOf(second).getMessage().toString().startsWith("Northside Plumbing has invited you"));
        second.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The declined invite must be gone from the server's pending list, not just closed on
        // screen.
        waitUntil(() -> pendingInvites().isEmpty());
        // Declining joins nothing, so id 503 has no name.
        assertNull(OrgUtils.getNameForId(503));
    }

    private List<OrganisationInvitesResponse> pendingInvites() {
        // A one-element array carries the callback's list out of the anonymous class, where plain
        // locals cannot be assigned.
        Object[] got = new Object[1];
        OrgUtils.getUserPendingInvites(context, new Callback<List<OrganisationInvitesResponse>>() {
            @Override
            public void success(List<OrganisationInvitesResponse> invites, Response response) {
                got[0] = invites;
            }

            @Override
            public void failure(RetrofitError error) {
                // A server error is thrown from the callback, which fails the test instead of
                // waiting forever.
                throw error;
            }
        });
        // The wait ends on any non-null list, empty included; a null list would never end it.
        waitUntil(() -> got[0] != null);
        @SuppressWarnings("unchecked") List<OrganisationInvitesResponse> invites = (List<OrganisationInvitesResponse>) got[0];
        return invites;
    }
}
