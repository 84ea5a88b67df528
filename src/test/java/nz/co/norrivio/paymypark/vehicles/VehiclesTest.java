/*
 * Drives the My vehicles screen as Sam, a plain member of the organisation, and as Alex, who
 * administers it. It checks what the list shows against what the test server holds after adding,
 * renaming, deleting and filtering. openVehicles signs in, opens the screen and stores the list;
 * every other helper reads that field, so it must run first in each test. rows reads the text on
 * screen, serverVehicles asks the server directly, and comparing the two shows whether a change
 * reached the server or only the screen.
 */
package nz.co.norrivio.paymypark.vehicles;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import android.widget.SearchView;

import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.app.BaseActivity;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.currentparking.SignedInTestCase;
import nz.co.norrivio.paymypark.models.Vehicle;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 58: My vehicles. Sam has ABC123 (Hatchback) and TRD456 (Ute) and is a plain member of Harbour
 * Couriers (HCL001, HCL002); Alex administers Harbour Couriers.
 */
@Config(qualifiers = "w400dp-h2000dp")
public class VehiclesTest extends SignedInTestCase {
    /**
     * Set by openVehicles; null until it has run.
     */
    private SwipeRecyclerView list;

    private void openVehicles(String email, String password) {
        signIn(email, password);
        open("My vehicles");
        list = fragmentView(VehicleListFragment.class).findViewById(R.id.vehicle_list);
        // Waits until the list is shown with at least one row bound.
        settle(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0);
    }

    /** The rows as shown: "plate(nickname) owner". */
    private List<String> rows() {
        List<String> out = new ArrayList<>();
        // Only rows that are laid out count as children, which is why the class runs on a screen
        // 2000dp tall, where all four vehicles fit at once.
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            out.add(((TextView) r.findViewById(R.id.tv_rego)).getText() + " " + ((TextView) r.findViewById(R.id.tv_desc)).getText());
        }
        return out;
    }

    private View row(int i) {
        return list.getChildAt(i);
    }

    private int indexOf(String plate) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matches by prefix, because the plate text also carries the nickname, e.g.
            // "ABC123(Hatchback)" matches "ABC123".
            if (((TextView) row(i).findViewById(R.id.tv_rego)).getText().toString().startsWith(plate)) return i;
        }
        // The error lists the rows on screen, which shows what was there instead.
        throw new AssertionError("no row " + plate + " in " + rows());
    }

    /** The server's vehicles, "plate(nickname)", sorted. */
    private String serverVehicles() {
        String token = PreferenceManager.getDefaultSharedPreferences(context).getString("authentication_token", null);
        TreeSet<String> out = new TreeSet<>();
        // Reads with the stored token straight from the server; the TreeSet sorts the entries and
        // drops repeats, so the order of the server's reply does not matter.
        for (Vehicle v : CommunicationsInterface.getCPInterface(context).getVehicleList(token)) out.add(v.toString());
        return out.toString();
    }

    private void menu(int id) {
        BaseActivity.mToolbar.getMenu().performIdentifierAction(id, 0);
        settle(() -> true);
    }

    @Test
    public void job58_listsAndFilters() {
        openVehicles("sam@example.com", "Parking#2024");
        // The rows are compared as a sorted set, so this checks what is shown, not the order it is
        // shown in.
        assertEquals("[ABC123(Hatchback) Personal, HCL001(Van 1) Harbour Couriers Ltd, HCL002(Van 2) Harbour Couriers Ltd, TRD456(Ute) Personal]",
                new TreeSet<>(rows()).toString());
        ((SearchView) fragmentView(VehicleListFragment.class).findViewById(R.id.search)).setQuery("van", false);
        // "van" matches only the two rows whose nicknames are Van 1 and Van 2, so the filter shows
        // two rows.
        settle(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("[HCL001(Van 1) Harbour Couriers Ltd, HCL002(Van 2) Harbour Couriers Ltd]", new TreeSet<>(rows()).toString());
    }

    @Test
    public void job58_addsAVehicleWithANickname() {
        openVehicles("sam@example.com", "Parking#2024");
        menu(R.id.action_add);
        Dialog d = dialogWith("New vehicle");
        ((EditText) d.findViewById(R.id.et_registration)).setText("xyz789");
        ((EditText) d.findViewById(R.id.et_nickname)).setText("Wagon");
        tap(d, "Save");
        // Four vehicles plus the new one; the plate was typed in lower case and must reach the
        // server as XYZ789.
        settle(() -> list.getAdapter().getItemCount() == 5);
        assertEquals("[ABC123(Hatchback), HCL001(Van 1), HCL002(Van 2), TRD456(Ute), XYZ789(Wagon)]", serverVehicles());
    }

    @Test
    public void job58_aBlankOrKnownRegistrationIsNotSent() {
        openVehicles("sam@example.com", "Parking#2024");
        menu(R.id.action_add);
        tap(dialogWith("New vehicle"), "Save");
        assertEquals("Cannot save blank vehicle registration", ShadowToast.getTextOfLatestToast());
        menu(R.id.action_add);
        Dialog d = dialogWith("New vehicle");
        ((EditText) d.findViewById(R.id.et_registration)).setText("abc123");
        tap(d, "Save");
        assertEquals("Vehicle registration failed. You have already registered this vehicle", ShadowToast.getTextOfLatestToast());
        // Neither refused save may change what the server holds.
        assertEquals("[ABC123(Hatchback), HCL001(Van 1), HCL002(Van 2), TRD456(Ute)]", serverVehicles());
    }

    @Test
    public void job58_editsAndDeletesInManageMode() {
        openVehicles("sam@example.com", "Parking#2024");
        menu(R.id.action_manage);
        // Sam does not administer the organisation, so its vans show no edit or delete actions in
        // manage mode.
        assertEquals(View.GONE, row(indexOf("HCL001")).findViewById(R.id.ll_action).getVisibility());
        row(indexOf("ABC123")).findViewById(R.id.btn_edit).performClick();
        Dialog edit = dialogWith("Edit Nickname");
        // The dialog's custom view holds the nickname field as its first child.
        EditText nickname = (EditText) ((android.view.ViewGroup) edit.findViewById(android.R.id.custom)).getChildAt(0);
        assertEquals("Hatchback", nickname.getText().toString());
        nickname.setText("Runabout");
        tap(edit, "Save");
        settle(() -> rows().contains("ABC123(Runabout) Personal"));

        row(indexOf("TRD456")).findViewById(R.id.btn_delete).performClick();
        tap(dialogWith("Are you sure you want to delete vehicle TRD456?"), "Delete");
        // Three rows are left once TRD456 has been deleted.
        settle(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("[ABC123(Runabout), HCL001(Van 1), HCL002(Van 2)]", serverVehicles());
    }

    @Test
    public void job58_aNicknameTheServerNeverGotIsPutBack() {
        openVehicles("sam@example.com", "Parking#2024");
        menu(R.id.action_manage);
        // The server is stopped before Save, so the rename cannot reach it.
        server.stop();
        row(indexOf("ABC123")).findViewById(R.id.btn_edit).performClick();
        Dialog edit = dialogWith("Edit Nickname");
        ((EditText) ((android.view.ViewGroup) edit.findViewById(android.R.id.custom)).getChildAt(0)).setText("Runabout");
        tap(edit, "Save");
        settle(() -> "Failed to edit nickname".equals(ShadowToast.getTextOfLatestToast()));
        row(indexOf("ABC123")).findViewById(R.id.btn_edit).performClick();
        Dialog again = dialogWith("Edit Nickname");
        // After the failed save, the dialog must show the old nickname again, not the one that was
        // typed.
        assertEquals("Hatchback", ((EditText) ((android.view.ViewGroup) again.findViewById(android.R.id.custom)).getChildAt(0)).getText().toString());
    }

    @Test
    public void job58_organisationVehiclesAreForItsAdminsOnly() {
        openVehicles("sam@example.com", "Parking#2024");
        View hcl = row(indexOf("HCL001")).findViewById(R.id.tv_rego);
        while (!hcl.hasOnLongClickListeners()) hcl = (View) hcl.getParent();
        hcl.performLongClick();
        assertEquals("You can not edit this vehicle, please contact your Organisation Administrator.", ShadowToast.getTextOfLatestToast());
        // Pauses Sam's screens before Alex signs in on the same device.
        pauseScreens();

        openVehicles("alex.admin@harbourcouriers.example", "Couriers#2024");
        menu(R.id.action_manage);
        row(indexOf("HCL002")).findViewById(R.id.btn_edit).performClick();
        Dialog edit = dialogWith("Edit Nickname");
        ((EditText) ((android.view.ViewGroup) edit.findViewById(android.R.id.custom)).getChildAt(0)).setText("Spare van");
        tap(edit, "Save");
        settle(() -> rows().contains("HCL002(Spare van) Harbour Couriers Ltd"));
        // For Alex, the server lists only the organisation's two vans, with the new nickname.
        assertEquals("[HCL001(Van 1), HCL002(Spare van)]", serverVehicles());
    }
}
