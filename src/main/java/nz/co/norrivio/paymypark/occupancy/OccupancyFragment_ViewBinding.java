package nz.co.norrivio.paymypark.occupancy;

import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import nz.co.norrivio.paymypark.R;

/**
 * Binds the map screen's filter sheet and navigation buttons and their click handlers. The
 * fragment names two of the views by number: 2131296397 is btn_filter and 2131296398 is
 * btn_filter_confirm.
 */
public class OccupancyFragment_ViewBinding implements Unbinder {
  private OccupancyFragment target;

  private View filterButtonView;
  private View navPinView;
  private View navDirectionView;
  private View filterConfirmView;
  private View myLocationView;

  public OccupancyFragment_ViewBinding(final OccupancyFragment target, View source) {
    this.target = target;

    View view;
    target.mFilterCollection = Utils.findRequiredViewAsType(source, R.id.filter_collection, "field 'mFilterCollection'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.btn_filter, "field 'mBtnFilter' and method 'onClickFilter'");
    target.mBtnFilter = Utils.castView(view, R.id.btn_filter, "field 'mBtnFilter'", Button.class);
    filterButtonView = view;
    // Each handler is wrapped in a debouncing listener, so a double tap runs it once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickFilter(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.nav_pin, "field 'navPinButton' and method 'openGoogleMapsPin'");
    target.navPinButton = Utils.castView(view, R.id.nav_pin, "field 'navPinButton'", FloatingActionButton.class);
    navPinView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openGoogleMapsPin(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.nav_direction, "field 'navDirectionButton' and method 'openGoogleMapsDirections'");
    target.navDirectionButton = Utils.castView(view, R.id.nav_direction, "field 'navDirectionButton'", FloatingActionButton.class);
    navDirectionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openGoogleMapsDirections(p0);
      }
    });
    target.menu = Utils.findRequiredViewAsType(source, R.id.map_nav_menu, "field 'menu'", FloatingActionMenu.class);
    // Only the click handlers are bound for the confirm and my-location buttons; the fragment has
    // no field for them, so the views are kept here for unbind().
    view = Utils.findRequiredView(source, R.id.btn_filter_confirm, "method 'onClickFilterConfirm'");
    filterConfirmView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickFilterConfirm(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.nav_my_location, "method 'onResetLocation'");
    myLocationView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onResetLocation(p0);
      }
    });
  }

  @Override
  public void unbind() {
    OccupancyFragment target = this.target;
    // A second unbind call throws instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mFilterCollection = null;
    target.mBtnFilter = null;
    target.navPinButton = null;
    target.navDirectionButton = null;
    target.menu = null;

    // Removing each listener stops a late click from reaching the unbound fragment.
    filterButtonView.setOnClickListener(null);
    filterButtonView = null;
    navPinView.setOnClickListener(null);
    navPinView = null;
    navDirectionView.setOnClickListener(null);
    navDirectionView = null;
    filterConfirmView.setOnClickListener(null);
    filterConfirmView = null;
    myLocationView.setOnClickListener(null);
    myLocationView = null;
  }
}
