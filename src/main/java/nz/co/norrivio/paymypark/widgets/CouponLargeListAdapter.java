/*
 * Coupon spinner adapter in which an empty string marks a spacer entry, drawn as a blank view
 * instead of a coupon row. A null list is treated as empty, and a toast says that no coupons are
 * available.
 */
package nz.co.norrivio.paymypark.widgets;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import nz.co.norrivio.paymypark.R;

public class CouponLargeListAdapter extends ArrayAdapter<String> {

    private LayoutInflater infl;
    private List<String> data;

    public CouponLargeListAdapter(Context context, int resource, int textViewResourceId, List<String> data) {
        super(context, resource, textViewResourceId, data != null ? data : new ArrayList<String>());
        infl = LayoutInflater.from(context);

        // Keeps its own copy for the drop-down text, indexed by the same positions as the
        // adapter's items.
        if (data != null) this.data = new ArrayList<>(data);
        else {
            this.data = new ArrayList<>();
            Toast.makeText(context, "There are no coupons available", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        final String currentCoupon = getItem(position);
        View row;
        // Spacer entries get a bare View with no coupon text.
        if (currentCoupon.equals("")) {
            row = new View(getContext()); //spacer view
            return row;
        }
        row = infl.inflate(R.layout.large_list_row_coupon_park_dropdown, null);
        TextView tv_coupon = row.findViewById(R.id.tv_coupon);
        tv_coupon.setText(data.get(position));

        // Only the last coupon row gets 5dp of top and bottom padding, converted to pixels for the
        // screen density.
        if (position == data.size()-1) {

            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getContext().getResources().getDisplayMetrics());


            row.setPadding(0,padding, 0, padding);

        }
        return row;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final String currentCoupon = getItem(position);
        // The closed spinner shows empty_list_item for a spacer; otherwise ArrayAdapter builds the
        // standard row without reusing convertView.
        if (currentCoupon.equals("")) {
            return infl.inflate(R.layout.empty_list_item, null); //spacer view
        } else
            return super.getView(position, null, parent);
    }
}
