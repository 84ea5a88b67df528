/*
 * Links ParkingHistoryFragment's view fields and its retry click handler to views in an inflated
 * layout. The constructor looks up each view by id, and unbind clears the same fields again and
 * detaches the click listener.
 */
package nz.co.norrivio.paymypark.parking.history;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import nz.co.norrivio.paymypark.R;

public class ParkingHistoryFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; null means the bindings are already cleared.
   */
  private ParkingHistoryFragment target;

  /**
   * Kept so unbind can remove the click listener it set.
   */
  private View retryButtonView;

  public ParkingHistoryFragment_ViewBinding(final ParkingHistoryFragment target, View source) {
    this.target = target;

    View view;
    // Throws if the id is missing or the view has the wrong type; the description string names the
    // field in that error.
    target.mListView = Utils.findRequiredViewAsType(source, R.id.parking_history_list, "field 'mListView'", RecyclerView.class);
    target.mTvNoHistory = Utils.findRequiredViewAsType(source, R.id.no_parking_history, "field 'mTvNoHistory'", TextView.class);
    target.mFailBlock = Utils.findRequiredViewAsType(source, R.id.fail_block, "field 'mFailBlock'", LinearLayout.class);
    target.mLoadingBlock = Utils.findRequiredViewAsType(source, R.id.loading_block, "field 'mLoadingBlock'", LinearLayout.class);
    target.mTvLoadingText = Utils.findRequiredViewAsType(source, R.id.tv_loading, "field 'mTvLoadingText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.retry_button, "method 'retry'");
    retryButtonView = view;
    // The debouncing listener ignores rapid repeat taps before it calls retry.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.retry();
      }
    });
  }

  @Override
  public void unbind() {
    ParkingHistoryFragment target = this.target;
    // A second unbind call fails here rather than clearing the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mListView = null;
    target.mTvNoHistory = null;
    target.mFailBlock = null;
    target.mLoadingBlock = null;
    target.mTvLoadingText = null;

    retryButtonView.setOnClickListener(null);
    retryButtonView = null;
  }
}
