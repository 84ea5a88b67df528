/*
 * Builds vehicle picker adapters whose rows show the vehicle text, an ownership icon and a
 * description, coloured with the resource ids given at construction. The adapter subclasses
 * VehicleAdapter, so the rows follow its filtered list.
 */
package nz.co.norrivio.paymypark.vehicles;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.models.Vehicle;

public class VehicleListHelper {


    private Activity activity;
    private int colorIdRego;
    /**
     * Colour resource for the icon tint; 0 leaves the icon untinted, while the rego and
     * description ids are always resolved.
     */
    private int colorIdIcon;
    private int colorIdDesc;

    public VehicleListHelper(Activity activity, int colorIdRego, int colorIdIcon, int colorIdDesc) {
        this.activity = activity;
        this.colorIdRego = colorIdRego;
        this.colorIdIcon = colorIdIcon;
        this.colorIdDesc = colorIdDesc;
    }

    public ArrayAdapter<Vehicle> getAdapter(List<Vehicle> data) {
        return new VehicleAdapter(activity, R.layout.list_item_vehicle_picker, data) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Drop-down rows and the selected view share one layout and one builder.
                return getView(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return getView(position);
            }

            // Inflates a fresh row on every call instead of reusing convertView; getItem reads the
            // adapter's filtered list, so position counts visible items only.
            private View getView(int position) {
                LayoutInflater inflater = LayoutInflater.from(activity);
                View cell = inflater.inflate(R.layout.list_item_vehicle_picker, null);
                TextView tvRego = cell.findViewById(R.id.tv_rego);

                tvRego.setTextColor(activity.getResources().getColor(colorIdRego));


                ImageView ivIcon = cell.findViewById(R.id.iv_icon);
                if (colorIdIcon != 0) {
                    ivIcon.setColorFilter(activity.getResources().getColor(colorIdIcon));
                }

                TextView tvDesc = cell.findViewById(R.id.tv_desc);
                tvDesc.setTextColor(activity.getResources().getColor(colorIdDesc));

                Vehicle vehicle = getItem(position);
                tvRego.setText(vehicle.toString());
                // organisationId 0 marks a personal vehicle with a fixed label; any other id shows
                // the group icon and the organisation's name.
                if (vehicle.organisationId == 0) {
                    ivIcon.setImageResource(R.drawable.ic_personal_light);
                    tvDesc.setText("Personal");
                } else {
                    ivIcon.setImageResource(R.drawable.ic_social_group_light);
                    tvDesc.setText(vehicle.organisationName);
                }
                return cell;
            }
        };
    }

    private int checkHasOrg(List<Vehicle> data) {
        int count = 0;
        for (Vehicle v : data) {
            if (v.organisationId > 0)
                count++;
        }
        return count;
    }

}
