package nz.co.norrivio.paymypark.parking;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import nz.co.norrivio.paymypark.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class Explore4Test extends BuyParkingTestCase {
    private void dump(String tag, Fragment f) {
        System.out.println(tag + " BTN=" + ((Button) view(f, R.id.btn_purchase)).getText()
                + " enabled=" + view(f, R.id.btn_purchase).isEnabled()
                + " DUR=" + ((TextView) view(f, R.id.parking_duration)).getText());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d != null) System.out.println(tag + " DIALOG showing=" + d.isShowing() + " title=" + shadowOf(d).getTitle() + " msg=" + shadowOf(d).getMessage());
    }

    @Test
    public void nested() throws Exception {
        reseed(seed -> region(seed, 12).getAsJsonObject("info").addProperty("areaNested", true));
        chooseRegion(12);
        openBuyParking();
        Fragment area = tab(1);
        settle(() -> view(area, R.id.zone_select_spinner) != null && ((Spinner) view(area, R.id.zone_select_spinner)).getAdapter() != null);
        Spinner s = (Spinner) view(area, R.id.zone_select_spinner);
        System.out.println("NESTED " + s.getClass() + " count=" + s.getAdapter().getCount());
        s.performClick();
        settle(() -> true);
        android.app.Dialog dlg = ShadowDialog.getLatestDialog();
        System.out.println("DLG " + dlg);
        // find the recycler view in the dialog window
        android.view.View root = dlg.getWindow().getDecorView();
        RecyclerView rv = find(root);
        System.out.println("RV " + rv + " items=" + (rv == null ? -1 : rv.getAdapter().getItemCount()));
        rv.measure(0, 0); rv.layout(0, 0, 1000, 2000);
        rv.getChildAt(1).performClick(); // group 2? expand
        settle(() -> true);
        rv.measure(0, 0); rv.layout(0, 0, 1000, 2000);
        System.out.println("RV items after=" + rv.getAdapter().getItemCount());
        rv.getChildAt(2).performClick();
        settle(() -> ((Button) view(area, R.id.btn_purchase)).getText().toString().startsWith("Buy"));
        dump("nested", area);
    }

    private RecyclerView find(android.view.View v) {
        if (v instanceof RecyclerView) return (RecyclerView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                RecyclerView r = find(((android.view.ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    @Test
    public void large() throws Exception {
        reseed(seed -> region(seed, 12).getAsJsonObject("info").addProperty("largeList", true));
        chooseRegion(12);
        openBuyParking();
        Fragment area = tab(1);
        settle(() -> view(area, R.id.zone_select_spinner) != null && ((Spinner) view(area, R.id.zone_select_spinner)).getAdapter() != null);
        Spinner s = (Spinner) view(area, R.id.zone_select_spinner);
        s.setSelection(2);
        settle(() -> ((Button) view(area, R.id.btn_purchase)).getText().toString().startsWith("Buy"));
        dump("large", area);
    }

    @Test
    public void search() throws Exception {
        reseed(seed -> region(seed, 12).getAsJsonObject("info").addProperty("areaBySearch", true));
        chooseRegion(12);
        openBuyParking();
        Fragment area = tab(1);
        settle(() -> view(area, R.id.select_area_entry) != null);
        settle(() -> true);
        ((AutoCompleteTextView) view(area, R.id.select_area_entry)).setText("Waterfront");
        settle(() -> ((Button) view(area, R.id.btn_purchase)).getText().toString().startsWith("Buy"));
        dump("search", area);
    }
}
