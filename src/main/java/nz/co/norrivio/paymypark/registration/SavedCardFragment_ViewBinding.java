/*
 * Looks up the SavedCardFragment views by id and assigns them to its fields, failing if a required
 * view is missing or has the wrong type. It wires add_card_button to showSaveCard through a
 * debouncing listener. unbind reverses this by nulling the fragment's view fields and detaching
 * the listener. It may run only once, because a second call finds target null and throws.
 */
package nz.co.norrivio.paymypark.registration;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import nz.co.norrivio.paymypark.R;

public class SavedCardFragment_ViewBinding implements Unbinder {
  private SavedCardFragment target;

  private View addCardButtonView;

  public SavedCardFragment_ViewBinding(final SavedCardFragment fragment, View source) {
    this.target = fragment;

    View view;
    fragment.progressBlock = Utils.findRequiredViewAsType(source, R.id.progress_block, "field 'progressBlock'", LinearLayout.class);
    fragment.cardList = Utils.findRequiredViewAsType(source, R.id.credit_card_list, "field 'cardList'", ListView.class);
    fragment.noCardLayout = Utils.findRequiredViewAsType(source, R.id.no_card_layout, "field 'noCardLayout'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.add_card_button, "field 'addCardButton' and method 'showSaveCard'");
    fragment.addCardButton = Utils.castView(view, R.id.add_card_button, "field 'addCardButton'", Button.class);
    // Kept so unbind can still detach the click listener after the fragment's own field is
    // cleared.
    addCardButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        fragment.showSaveCard(p0);
      }
    });
  }

  @Override
  public void unbind() {
    SavedCardFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.progressBlock = null;
    target.cardList = null;
    target.noCardLayout = null;
    target.addCardButton = null;

    addCardButtonView.setOnClickListener(null);
    addCardButtonView = null;
  }
}
