/*
 * Binds the fragment's annotated view fields from a source view and clears them again. Each lookup
 * is required, so a missing id or a view of the wrong type fails with a message that names the
 * field. unbind can run only once.
 */
package nz.co.norrivio.paymypark.parking;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import nz.co.norrivio.paymypark.R;

public class CountdownTimerDetailFragment_ViewBinding implements Unbinder {
  private CountdownTimerDetailFragment target;

  /**
   * Assigns the fields directly on the target, which is why they are public on the fragment.
   */
  public CountdownTimerDetailFragment_ViewBinding(CountdownTimerDetailFragment target, View source) {
    this.target = target;

    target.timerText = Utils.findRequiredViewAsType(source, R.id.time_remaining, "field 'timerText'", TextView.class);
    target.detailCircle = Utils.findRequiredView(source, R.id.detail_circle, "field 'detailCircle'");
    target.btn_stop = Utils.findRequiredViewAsType(source, R.id.btn_stop, "field 'btn_stop'", RelativeLayout.class);
    target.btn_start = Utils.findRequiredViewAsType(source, R.id.btn_start, "field 'btn_start'", RelativeLayout.class);
    target.mExpirySpinner = Utils.findRequiredViewAsType(source, R.id.spExpiryWarning, "field 'mExpirySpinner'", Spinner.class);
    target.alarmIcon = Utils.findRequiredViewAsType(source, R.id.alarm_icon, "field 'alarmIcon'", ImageView.class);
    target.mTimeSetArea = Utils.findRequiredViewAsType(source, R.id.time_set_area, "field 'mTimeSetArea'", LinearLayout.class);
  }

  /**
   * Clearing target first makes a second call throw instead of nulling the fields again; the
   * fields are then set to null so the fragment drops its view references.
   */
  @Override
  public void unbind() {
    CountdownTimerDetailFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.timerText = null;
    target.detailCircle = null;
    target.btn_stop = null;
    target.btn_start = null;
    target.mExpirySpinner = null;
    target.alarmIcon = null;
    target.mTimeSetArea = null;
  }
}
