/*
 * Binds CountrySelectSlide's countryList field to the country_list view under a given root and
 * clears it on unbind; findRequiredViewAsType fails if that view is missing or is not a ListView.
 */
package nz.co.norrivio.paymypark.app;

import android.view.View;
import android.widget.ListView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import nz.co.norrivio.paymypark.R;

public class CountrySelectSlide_ViewBinding implements Unbinder {
  private CountrySelectSlide target;

  @UiThread
  public CountrySelectSlide_ViewBinding(CountrySelectSlide target, View source) {
    this.target = target;

    target.countryList = Utils.findRequiredViewAsType(source, R.id.country_list, "field 'countryList'", ListView.class);
  }

  @Override
  public void unbind() {
    CountrySelectSlide target = this.target;
    // The first unbind nulls target, so any later call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.countryList = null;
  }
}
