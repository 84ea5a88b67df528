/*
 * Binds an ExtensionSetupFragment to its inflated layout with ButterKnife. The constructor finds
 * each view by id in the given root, stores it in the fragment's field, and wires four yes/no
 * buttons to the fragment's switcherClicked. unbind reverses this by nulling the fields and
 * removing the listeners, and may run only once per binding. The binding keeps the fragment and
 * the four clickable views so that unbind can reach them.
 */
package nz.co.norrivio.paymypark.purchases;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import nz.co.norrivio.paymypark.R;

/**
 * Holds the fragment until unbind. It is null afterwards, which is how a second unbind is
 * detected.
 */
public class ExtensionSetupFragment_ViewBinding implements Unbinder {
  private ExtensionSetupFragment target;

  /**
   * The four click views are kept only so that unbind can clear their listeners.
   */
  private View viewMovedYes;

  private View viewMovedNo;

  private View viewSameYes;

  private View viewSameNo;

  /**
   * Every lookup is required: a missing id or a view of the wrong type makes ButterKnife throw,
   * naming the quoted field in the message, so layout ids and field types must stay in step with
   * the fragment.
   */
  public ExtensionSetupFragment_ViewBinding(final ExtensionSetupFragment target, View source) {
    this.target = target;

    target.areaBlock = Utils.findRequiredView(source, R.id.extend_area_block, "field 'areaBlock'");
    target.bayBlock = Utils.findRequiredView(source, R.id.extend_bay_block, "field 'bayBlock'");
    View view;
    view = Utils.findRequiredView(source, R.id.button_moved_yes, "field 'movedYes' and method 'switcherClicked'");
    target.movedYes = Utils.castView(view, R.id.button_moved_yes, "field 'movedYes'", TextView.class);
    viewMovedYes = view;
    // DebouncingOnClickListener drops a click that follows another debounced click too quickly.
    // The pressed view is cast to TextView and handed to switcherClicked, because all four buttons
    // share that one handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.switcherClicked(Utils.castParam(p0, "doClick", 0, "switcherClicked", 0, TextView.class));
      }
    });
    // The remaining buttons follow the same pattern, each storing both the typed field and its raw
    // view.
    view = Utils.findRequiredView(source, R.id.button_moved_no, "field 'movedNo' and method 'switcherClicked'");
    target.movedNo = Utils.castView(view, R.id.button_moved_no, "field 'movedNo'", TextView.class);
    viewMovedNo = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.switcherClicked(Utils.castParam(p0, "doClick", 0, "switcherClicked", 0, TextView.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.button_same_yes, "field 'sameYes' and method 'switcherClicked'");
    target.sameYes = Utils.castView(view, R.id.button_same_yes, "field 'sameYes'", TextView.class);
    viewSameYes = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.switcherClicked(Utils.castParam(p0, "doClick", 0, "switcherClicked", 0, TextView.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.button_same_no, "field 'sameNo' and method 'switcherClicked'");
    target.sameNo = Utils.castView(view, R.id.button_same_no, "field 'sameNo'", TextView.class);
    viewSameNo = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.switcherClicked(Utils.castParam(p0, "doClick", 0, "switcherClicked", 0, TextView.class));
      }
    });
    // The remaining views need no listeners. Plain blocks are bound as View, and the rest are cast
    // to the stated widget type.
    target.movedBlock = Utils.findRequiredView(source, R.id.moved_question_block, "field 'movedBlock'");
    target.sameBlock = Utils.findRequiredView(source, R.id.area_question_block, "field 'sameBlock'");
    target.selBlock = Utils.findRequiredView(source, R.id.selected_area_block, "field 'selBlock'");
    target.chooseBlock = Utils.findRequiredView(source, R.id.choose_area_block, "field 'chooseBlock'");
    target.areaFirst = Utils.findRequiredViewAsType(source, R.id.area_1, "field 'areaFirst'", ViewGroup.class);
    target.areaFirstLong = Utils.findRequiredViewAsType(source, R.id.tv_area_1, "field 'areaFirstLong'", TextView.class);
    target.areaSecond = Utils.findRequiredViewAsType(source, R.id.area_2, "field 'areaSecond'", ViewGroup.class);
    target.areaSecondLong = Utils.findRequiredViewAsType(source, R.id.tv_area_2, "field 'areaSecondLong'", TextView.class);
    target.purchaseButton = Utils.findRequiredViewAsType(source, R.id.btn_purchase, "field 'purchaseButton'", Button.class);
    target.movedAreaText = Utils.findRequiredViewAsType(source, R.id.switched_area_block, "field 'movedAreaText'", ViewGroup.class);
    target.areaSpinner = Utils.findRequiredViewAsType(source, R.id.select_area_spinner, "field 'areaSpinner'", Spinner.class);
    target.areaQuestionText = Utils.findRequiredViewAsType(source, R.id.area_question_text, "field 'areaQuestionText'", TextView.class);
    target.areaProgress = Utils.findRequiredViewAsType(source, R.id.extend_progress, "field 'areaProgress'", ProgressBar.class);
    target.areaTick = Utils.findRequiredViewAsType(source, R.id.extend_tick, "field 'areaTick'", ImageView.class);
    target.parkTill = Utils.findRequiredViewAsType(source, R.id.park_till_label, "field 'parkTill'", TextView.class);
    target.currentExpiry = Utils.findRequiredViewAsType(source, R.id.current_expiry_label, "field 'currentExpiry'", TextView.class);
  }

  @Override
  public void unbind() {
    ExtensionSetupFragment target = this.target;
    // A second call throws here, because the first call already cleared the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The field is cleared before anything else, so any later call fails at the check above.
    this.target = null;

    target.areaBlock = null;
    target.bayBlock = null;
    target.movedYes = null;
    target.movedNo = null;
    target.sameYes = null;
    target.sameNo = null;
    target.movedBlock = null;
    target.sameBlock = null;
    target.selBlock = null;
    target.chooseBlock = null;
    target.areaFirst = null;
    target.areaFirstLong = null;
    target.areaSecond = null;
    target.areaSecondLong = null;
    target.purchaseButton = null;
    target.movedAreaText = null;
    target.areaSpinner = null;
    target.areaQuestionText = null;
    target.areaProgress = null;
    target.areaTick = null;
    target.parkTill = null;
    target.currentExpiry = null;

    // Removing the listeners lets the views drop the anonymous listeners, which hold a reference
    // to the fragment.
    viewMovedYes.setOnClickListener(null);
    viewMovedYes = null;
    viewMovedNo.setOnClickListener(null);
    viewMovedNo = null;
    viewSameYes.setOnClickListener(null);
    viewSameYes = null;
    viewSameNo.setOnClickListener(null);
    viewSameNo = null;
  }
}
