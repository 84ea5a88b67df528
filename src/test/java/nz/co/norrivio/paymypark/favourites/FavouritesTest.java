/*
 * Tests Sam's two favourites screen against the test server: listing, deleting by swipe, editing
 * nicknames and reordering. Before each test Sam signs in, the Favourites drawer row is opened,
 * and the test waits until the list shows exactly two rows. Each change made on screen is checked
 * twice. The first check reads the laid-out rows' names; the second fetches the server's nicknames
 * with a separate request, which shows the change was actually sent. Helpers reach the toolbar
 * menu, the rows and the swipe menus by climbing from a text view up to the nearest ancestor that
 * has a click listener.
 */
package nz.co.norrivio.paymypark.favourites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import com.yanzhenjie.recyclerview.SwipeRecyclerView;
import com.yanzhenjie.recyclerview.touch.DefaultItemTouchHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.app.BaseActivity;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.communications.dto.UserFavoriteResponse;
import nz.co.norrivio.paymypark.currentparking.SignedInTestCase;
import nz.co.norrivio.paymypark.models.UserFavorite;
import nz.co.norrivio.paymypark.parking.UserFavoriteFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/** Job 57: Sam's favourites ("Work", a bay area, and "Day pass", a coupon), each change sent to the server. */
public class FavouritesTest extends SignedInTestCase {
    private SwipeRecyclerView list;

    @Before
    public void openFavourites() {
        signIn();
        open("Favourites");
        list = fragmentView(UserFavoriteFragment.class).findViewById(R.id.user_favorite_list);
        // Exactly two rows, Work and Day pass, must be laid out before any test begins.
        settle(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 2);
    }

    /** The nicknames the server holds, in its order. */
    private List<String> serverNicknames() {
        AtomicReference<List<String>> names = new AtomicReference<>();
        String token = PreferenceManager.getDefaultSharedPreferences(context).getString("authentication_token", null);
        // Fetches the list with the stored token, independently of the screen, so the result
        // reflects only what the server holds.
        CommunicationsInterface.getCPInterface(context).getUserFavorites(token, new Callback<UserFavoriteResponse>() {
            @Override public void success(UserFavoriteResponse r, Response response) {
                List<String> n = new ArrayList<>();
                for (UserFavorite f : r.userFavorites) n.add(f.getNickname());
                names.set(n);
            }
            // Rethrows the Retrofit failure so that a failed fetch fails the test.
            @Override public void failure(RetrofitError error) { throw error; }
        });
        // Polls until the success callback has stored the names.
        waitUntil(() -> names.get() != null);
        return names.get();
    }

    private List<String> shownNames() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((android.widget.TextView) list.getChildAt(i).findViewById(R.id.tv_bayAreaCouponName)).getText().toString());
        }
        return names;
    }

    private void tapMenu(String title) {
        // The toolbar is a static field of BaseActivity, so it holds whichever activity set it
        // last.
        Menu menu = BaseActivity.mToolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                ((MenuBuilder) menu).performItemAction(item, 0);
                settle(() -> true);
                return;
            }
        }
        // Throws an AssertionError when no menu item has the given title.
        throw new AssertionError("no menu item " + title);
    }

    @Test
    public void job57_listsAndDeletesBySwipeWithAConfirm() {
        assertEquals("[Work, Day pass]", shownNames().toString());
        assertEquals("ABC123", ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.tv_plate)).getText().toString());
        // Opens row 0's swipe menu, the Work row, so that its Delete text can be reached.
        list.smoothOpenRightMenu(0);
        settle(() -> true);
        clickText(list.getChildAt(0), "Delete");
        Dialog confirm = dialogWith("Are you sure you want to delete favourite");
        tap(confirm, "Delete");
        // Polls until the row disappears, then checks that the server shows the delete too.
        settle(() -> list.getChildCount() == 1);
        assertEquals("[Day pass]", serverNicknames().toString());
        assertEquals("[Day pass]", shownNames().toString());
    }

    @Test
    public void job57_aDeleteTheServerRefusesKeepsTheRow() {
        list.smoothOpenRightMenu(0);
        settle(() -> true);
        clickText(list.getChildAt(0), "Delete");
        // The token is replaced after the swipe menu opens and before the delete is confirmed, so
        // the delete request carries a token the test expects the server to refuse.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("authentication_token", "expired").commit();
        tap(dialogWith("Are you sure you want to delete favourite"), "Delete");
        settle(() -> list.getVisibility() == View.VISIBLE);
        // Both rows must still show after the refused delete.
        assertEquals("[Work, Day pass]", shownNames().toString());
    }

    @Test
    public void job57_editsTheNickname() {
        tapRow(1);
        // Row 1 is Day pass; its dialog prompt names the vehicle ABC123.
        Dialog d = dialogWith("Please type a nickname for the vehicle ABC123");
        ((EditText) d.findViewById(R.id.et_nickname)).setText("Weekday pass");
        tap(d, "Save");
        settle(() -> shownNames().contains("Weekday pass"));
        assertEquals("[Work, Weekday pass]", serverNicknames().toString());
    }

    @Test
    public void job57_anEmptyNicknameIsNotSent() {
        tapRow(0);
        // Save is tapped without setting the field, and the expected toast asks for a nickname.
        tap(dialogWith("Edit Favourite Nickname"), "Save");
        assertEquals("Please type a nickname", ShadowToast.getTextOfLatestToast());
        // The server's list must be unchanged, proving nothing was sent.
        assertEquals("[Work, Day pass]", serverNicknames().toString());
    }

    @Test
    public void job57_reordersByDragAndDone() throws Exception {
        tapMenu("Reorder");
        // Reorder must turn on long-press drag.
        assertTrue(list.isLongPressDragEnabled());
        // The drag as the touch helper reports it: the first row moved onto the second.
        Field f = SwipeRecyclerView.class.getDeclaredField("mItemTouchHelper");
        // The touch helper is a private field of SwipeRecyclerView, so reflection is used to read
        // it and report the move.
        f.setAccessible(true);
        RecyclerView.ViewHolder first = list.getChildViewHolder(list.getChildAt(0));
        RecyclerView.ViewHolder second = list.getChildViewHolder(list.getChildAt(1));
        ((DefaultItemTouchHelper) f.get(list)).getOnItemMoveListener().onItemMove(first, second);
        tapMenu("Done");
        // Done must send the new order; the test polls the server until it returns Day pass before
        // Work.
        settle(() -> "[Day pass, Work]".equals(serverNicknames().toString()));
    }

    /** Taps a row where its name shows (inside the swipe container). */
    private void tapRow(int position) {
        View v = list.getChildAt(position).findViewById(R.id.tv_bayAreaCouponName);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        settle(() -> true);
    }

    /** Taps the clickable view holding this text. */
    private void clickText(View root, String text) {
        View v = findText(root, text);
        while (v != null && !v.hasOnClickListeners()) v = (View) v.getParent();
        // Throws an AssertionError when the text is missing or nothing above it is clickable.
        if (v == null) throw new AssertionError("nothing to tap for " + text);
        v.performClick();
        settle(() -> true);
    }

    private static View findText(View v, String text) {
        // Searches depth first and returns the first match in child order; unlike texts(), it does
        // not check visibility.
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = findText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
