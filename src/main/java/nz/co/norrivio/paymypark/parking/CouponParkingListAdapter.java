/*
 * Turns each CouponType into a row with one button labelled with its name and two-decimal cost;
 * tapping the button passes that coupon to the ParkingSelectionInterface given at construction.
 * Rows are recycled through a ViewHolder tag.
 */
package nz.co.norrivio.paymypark.parking;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import java.util.List;
import java.util.Locale;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.models.CouponType;

public class CouponParkingListAdapter extends ArrayAdapter<CouponType> {

    private final ParkingSelectionInterface psi;

    public CouponParkingListAdapter(Context context, List<CouponType> objects, ParkingSelectionInterface psi) {
        // Resource id 0 is passed because getView inflates its own row layout.
        super(context, 0, objects);
        this.psi = psi;
    }

    public static class ViewHolder {
        public Button button;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_row_coupon_park, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.button = (Button) convertView.findViewById(R.id.btn_coupon);
            convertView.setTag(viewHolder);
        }
        CouponType couponType = getItem(position);
        ViewHolder holder = (ViewHolder)convertView.getTag();
        // Set again on every call, before the null check, so a recycled row does not keep the
        // listener of an older position.
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                psi.onCouponSelected(getItem(position));
            }
        });
        // A null item returns the row unchanged, so a recycled button keeps its earlier text.
        if (couponType == null) return convertView;
        holder.button.setText(couponType.couponName + " $" + String.format(Locale.ENGLISH, "%.2f", couponType.couponCost));
        return convertView;
    }
}
