/*
 * Drives the saved-card screens against the stub server as a logged-in user who has one card on
 * file. It covers the card list, the delete flow, the add-card form, and the hidden add button
 * when the payment provider is overridden to provider 0. Each test reaches the list through
 * openCards. That helper waits for the account's card summary before tapping the row, then polls
 * page(), because fragment changes land asynchronously. The save helper reuses one open form
 * across several attempts, so each call depends on the field state the previous one left.
 */
package nz.co.norrivio.paymypark.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import nz.co.norrivio.paymypark.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 71 and 72: Sam's saved cards (one SimplePay Visa), reached from Settings. */
public class SavedCardsTest extends SettingsTestCase {
    @Before
    public void sam() {
        // JUnit runs the superclass's @Before first, which resets statics and selects region 12,
        // so every test here starts logged in within that region.
        logIn("sam@example.com", "Parking#2024");
    }

    /** Settings, then the card row once the account has loaded; the list of cards. */
    private ListView openCards(String cardRow) {
        openSettings();
        // Waiting for the exact expected summary, such as "1 saved card", proves the account data
        // arrived and fails by timeout if the card count differs.
        waitUntil(() -> cardRow.equals(String.valueOf(((SettingsFragment) page()).findPreference("redacted_card_number").getSummary())));
        ((SettingsFragment) page()).findPreference("redacted_card_number").performClick();
        // The view is awaited too, because the fragment can be attached before its view exists,
        // and findViewById on that null view would throw.
        waitUntil(() -> page() instanceof SavedCardFragment && page().getView() != null);
        return page().getView().findViewById(R.id.credit_card_list);
    }

    private static String text(View row, int id) {
        // Assumes the id names a TextView inside the row; an id the row lacks throws
        // NullPointerException.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theSavedCardIsListedAndDeleted() {
        ListView list = openCards("1 saved card");
        waitUntil(() -> list.getAdapter() != null && list.isShown());
        // Row 0 is rendered straight from the adapter, so the checked text is exactly what the
        // adapter produces for the first card.
        View row = list.getAdapter().getView(0, null, list);
        // The masked number keeps the first six and last two of the 16 digits, with eight dots
        // between: 411111, then eight dots, then 11.
        assertEquals("411111........11 12/2035 Everyday Visa",
                text(row, R.id.credit_card) + " " + text(row, R.id.expiry) + " " + text(row, R.id.note));

        // Long-pressing row 0 opens a list dialog whose first item starts the delete; the confirm
        // dialog that follows names the same masked number.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        AlertDialog confirm = alert("Confirm delete credit card");
        assertEquals("Are you sure you want to delete credit card 411111........11?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The screen falls back to its no-card layout after the confirmed delete, and only then is
        // the toast read.
        waitUntil(() -> page().getView().findViewById(R.id.no_card_layout).isShown());
        assertEquals("Successfully deleted credit card", ShadowToast.getTextOfLatestToast());

        // Back on settings, the card row's summary must have changed to the add-a-card text, not
        // the count it showed before.
        settings.onBackPressed();
        waitUntil(() -> page() instanceof SettingsFragment);
        assertEquals(context.getString(R.string.settings_no_card_add), ((SettingsFragment) page()).findPreference("redacted_card_number").getSummary());
    }

    /** Fills the new-card form (the expiry picker left at this month) and saves. */
    private void save(String number) {
        ((EditText) settings.findViewById(R.id.credit_card_number_text)).setText(number);
        ((EditText) settings.findViewById(R.id.credit_card_name_text)).setText("S TAYLOR");
        ((EditText) settings.findViewById(R.id.card_verification_text)).setText("321");
        ((EditText) settings.findViewById(R.id.save_note_text)).setText("Spare");
        // Only the first call on a form opens the expiry picker; later calls find the month
        // already filled in and go straight to Save.
        if (((TextView) settings.findViewById(R.id.credit_card_expiry_text)).length() == 0) {
            settings.findViewById(R.id.credit_card_expiry_text).performClick();
            awaitAppCompatAlert("Expiry date").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        // The first idle lets the picker's posted result reach the field before Save is tapped;
        // the second lets the click's posted work run before the caller checks toasts.
        shadowOf(Looper.getMainLooper()).idle();
        settings.findViewById(R.id.btn_save_card).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aNewCardIsRegisteredWithTheGatewayAndSavedUnlessRefused() {
        openCards("1 saved card");
        page().getView().findViewById(R.id.add_card_button).performClick();
        waitUntil(() -> page() instanceof NewCardFragment && page().getView() != null);

        // Fifteen digits are rejected locally with the invalid-card toast, and the form stays open
        // for the next call.
        save("411111111111111");
        assertEquals(context.getString(R.string.error_invalid_credit_card), ShadowToast.getTextOfLatestToast());
        // A 16-digit number that the gateway turns down; the failure toast arrives asynchronously,
        // hence the wait.
        save("4111111111111112");
        waitUntil(() -> "Could not register credit card".equals(ShadowToast.getTextOfLatestToast()));
        // The accepted number returns the screen to the card list with a saved toast.
        save("5555555555554444");
        waitUntil(() -> page() instanceof SavedCardFragment && page().getView() != null);
        assertEquals("Credit card saved", ShadowToast.getTextOfLatestToast());

        ListView list = page().getView().findViewById(R.id.credit_card_list);
        // A count of 2 means the seeded card plus the new one, which renders at index 1 with the
        // Spare note typed in save().
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        View added = list.getAdapter().getView(1, null, list);
        assertEquals("555555........44 Spare", text(added, R.id.credit_card) + " " + text(added, R.id.note));
    }

    @Test
    public void withDpsNoCardIsAddedOnItsOwn() {
        // the debug settings' provider override (the server's active provider is SimplePay)
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("payment_provider_override", "0").commit();
        // With provider 0, the card row shows the no-card summary even though this user has a card
        // under the server's active provider.
        openCards(context.getString(R.string.settings_no_card));
        waitUntil(() -> page().getView().findViewById(R.id.no_card_layout).isShown());
        assertFalse(page().getView().findViewById(R.id.add_card_button).isShown());
    }
}
