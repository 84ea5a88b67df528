package nz.co.norrivio.paymypark.parking;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import nz.co.norrivio.paymypark.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ExploreTest extends BuyParkingTestCase {
    private void dump(String tag, Fragment f) {
        System.out.println(tag + " BTN=" + ((Button) view(f, R.id.btn_purchase)).getText()
                + " enabled=" + view(f, R.id.btn_purchase).isEnabled()
                + " DUR=" + ((TextView) view(f, R.id.parking_duration)).getText()
                + " TILL=" + (view(f, R.id.park_till_label) == null ? null : ((TextView) view(f, R.id.park_till_label)).getText())
                + " AMT=" + ((TextView) view(f, R.id.parking_amount_label)).getText());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d != null) System.out.println(tag + " DIALOG showing=" + d.isShowing() + " title=" + shadowOf(d).getTitle() + " msg=" + shadowOf(d).getMessage());
    }

    @Test
    public void bayLoggedOut() {
        chooseRegion(12);
        ParkingSelectionContainerFragment c = openBuyParking();
        System.out.println("TABS " + c.getView().findViewById(R.id.pager));
        Fragment bay = tab(0);
        settle(() -> view(bay, R.id.select_bay_entry) != null);
        ((AutoCompleteTextView) view(bay, R.id.select_bay_entry)).setText("W1");
        settle(() -> ((Button) view(bay, R.id.btn_purchase)).getText().toString().startsWith("Buy"));
        dump("W1", bay);
        view(bay, R.id.plus_button).performClick(); settle(() -> true); dump("plus", bay);
        view(bay, R.id.plus_button).performLongClick(); settle(() -> true); dump("long", bay);
        view(bay, R.id.minus_button).performClick(); settle(() -> true); dump("minus", bay);
        view(bay, R.id.button_start_stop).performClick(); settle(() -> true); dump("ss", bay);
        view(bay, R.id.button_fixed_period).performClick(); settle(() -> true); dump("fp", bay);
        view(bay, R.id.btn_purchase).performClick();
        settle(() -> shadowOf(base).peekNextStartedActivity() != null);
        Intent i = shadowOf(base).getNextStartedActivity();
        System.out.println("STARTED " + i + " extras=" + i.getExtras());
        for (String k : i.getExtras().keySet()) System.out.println("  " + k + "=" + i.getExtras().get(k));
    }

    @Test
    public void bayDialogs() {
        chooseRegion(12);
        openBuyParking();
        Fragment bay = tab(0);
        AutoCompleteTextView entry = (AutoCompleteTextView) view(bay, R.id.select_bay_entry);
        entry.setText("M1"); settle(() -> ((Button) view(bay, R.id.btn_purchase)).getText().toString().startsWith("Buy")); dump("M1", bay);
        entry.setText("P15"); settle(() -> true); dump("P15", bay);
        entry.setText("ZZ"); settle(() -> true); dump("ZZ", bay);
    }

    @Test
    public void areaTab() {
        chooseRegion(12);
        openBuyParking();
        Fragment area = tab(1);
        settle(() -> view(area, R.id.zone_select_spinner) != null && ((Spinner) view(area, R.id.zone_select_spinner)).getAdapter() != null);
        Spinner s = (Spinner) view(area, R.id.zone_select_spinner);
        System.out.println("AREAS " + s.getAdapter().getCount());
        settle(() -> true);
        dump("first", area);
        s.setSelection(1);
        settle(() -> ((Button) view(area, R.id.btn_purchase)).getText().toString().startsWith("Buy"));
        dump("second", area);
    }
}
