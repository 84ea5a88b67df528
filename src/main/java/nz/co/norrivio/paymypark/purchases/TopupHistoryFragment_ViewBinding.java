/*
 * Connects TopupHistoryFragment to its layout: the constructor looks up five views by id in source
 * and assigns them to the fragment's public fields, failing if a view is missing or has the wrong
 * type. unbind clears those fields and drops the target reference.
 */
package nz.co.norrivio.paymypark.purchases;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import nz.co.norrivio.paymypark.R;

public class TopupHistoryFragment_ViewBinding implements Unbinder {
  private TopupHistoryFragment target;

  public TopupHistoryFragment_ViewBinding(TopupHistoryFragment target, View source) {
    this.target = target;

    target.mListView = Utils.findRequiredViewAsType(source, R.id.topup_history_list, "field 'mListView'", RecyclerView.class);
    target.mTvNoHistory = Utils.findRequiredViewAsType(source, R.id.no_topup_history, "field 'mTvNoHistory'", TextView.class);
    target.mFailBlock = Utils.findRequiredViewAsType(source, R.id.fail_block, "field 'mFailBlock'", LinearLayout.class);
    target.mLoadingBlock = Utils.findRequiredViewAsType(source, R.id.loading_block, "field 'mLoadingBlock'", LinearLayout.class);
    target.mTvLoadingText = Utils.findRequiredViewAsType(source, R.id.tv_loading, "field 'mTvLoadingText'", TextView.class);
  }

  @Override
  public void unbind() {
    TopupHistoryFragment target = this.target;
    // A second unbind throws, because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mListView = null;
    target.mTvNoHistory = null;
    target.mFailBlock = null;
    target.mLoadingBlock = null;
    target.mTvLoadingText = null;
  }
}
