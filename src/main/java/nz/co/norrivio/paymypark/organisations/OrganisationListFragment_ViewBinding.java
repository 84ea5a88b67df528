/*
 * Connects OrganisationListFragment's annotated fields and click handlers to the views under a
 * given root. The constructor looks up each required view by id, fails if one is absent or of the
 * wrong type, and wraps the two button handlers in debouncing listeners. unbind undoes this, and
 * it can run only once.
 */
package nz.co.norrivio.paymypark.organisations;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import nz.co.norrivio.paymypark.R;

public class OrganisationListFragment_ViewBinding implements Unbinder {
  private OrganisationListFragment target;

  private View createOrgButtonView;

  private View orgRetryButtonView;

  public OrganisationListFragment_ViewBinding(final OrganisationListFragment target, View source) {
    this.target = target;

    View view;
    // Each description string names the field or method in the error raised when that view is
    // missing.
    target.lv = Utils.findRequiredViewAsType(source, R.id.org_list, "field 'lv'", ListView.class);
    target.loadingBlock = Utils.findRequiredViewAsType(source, R.id.org_loading_block, "field 'loadingBlock'", LinearLayout.class);
    target.failBlock = Utils.findRequiredViewAsType(source, R.id.org_fail_block, "field 'failBlock'", LinearLayout.class);
    target.noOrgLayout = Utils.findRequiredViewAsType(source, R.id.no_org_layout, "field 'noOrgLayout'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.create_org_button, "method 'createOrgClick'");
    createOrgButtonView = view;
    // DebouncingOnClickListener ignores a click that arrives immediately after another.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.createOrgClick(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.org_retry_button, "method 'orgRetryButton'");
    orgRetryButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.orgRetryButton(clickedView);
      }
    });
  }

  @Override
  public void unbind() {
    OrganisationListFragment target = this.target;
    // A second call throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lv = null;
    target.loadingBlock = null;
    target.failBlock = null;
    target.noOrgLayout = null;

    // Clearing the listeners drops their references to the fragment.
    createOrgButtonView.setOnClickListener(null);
    createOrgButtonView = null;
    orgRetryButtonView.setOnClickListener(null);
    orgRetryButtonView = null;
  }
}
