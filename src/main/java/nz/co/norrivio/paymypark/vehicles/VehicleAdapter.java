/*
 * Vehicle list adapter with text filtering. It keeps the caller's list as the unfiltered source
 * and a separate copy as the visible list, which getCount and getItem read. The filter builds a
 * new list from a snapshot of the source and swaps it in when results are published, then notifies
 * the view.
 */
package nz.co.norrivio.paymypark.vehicles;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

import nz.co.norrivio.paymypark.models.Vehicle;

public class VehicleAdapter extends ArrayAdapter<Vehicle> {
    private final Object mLock = new Object();
    /**
     * Unfiltered source; holds the same list object that was passed to the constructor.
     */
    private List<Vehicle> mOriginObjects;
    /**
     * Visible vehicles; starts as a copy of all of them and is replaced by each filter result.
     */
    private ArrayList<Vehicle> mObjects;
    private VehicleFilter mVehicleFilter;

    public VehicleAdapter(Context context, int resource, List<Vehicle> objects) {
        super(context, resource, objects);
        mOriginObjects = objects;
        mObjects = new ArrayList<Vehicle>(objects);
    }

    @Override
    public int getCount() {
        // Counts the visible, filtered list rather than the source.
        return mObjects != null ? mObjects.size() : 0;
    }

    @Override
    public Vehicle getItem(int i) {
        Vehicle vehicle = mObjects.get(i);
        return vehicle;
    }

    @Override
    public Filter getFilter(){
        // Created lazily on first use and reused for every later call.
        if (mVehicleFilter == null) {
            mVehicleFilter = new VehicleFilter();
        }
        return mVehicleFilter;
    }

    public class VehicleFilter extends Filter {

        private VehicleFilter() {}

        @Override
        public FilterResults performFiltering(CharSequence charSequence) {
            FilterResults filterResults = new FilterResults();
            // A null or empty query restores every vehicle; a null source becomes an empty list.
            if (charSequence == null || charSequence.length() == 0) {
                List<Vehicle> list;
                synchronized (mLock) {
                    if (mOriginObjects == null) {
                        mOriginObjects = new ArrayList<>();
                    }
                    list = new ArrayList<Vehicle>(mOriginObjects);
                }
                filterResults.values = list;
                filterResults.count = list.size();
            } else {
                String searchStr = charSequence.toString().toLowerCase();

                List<Vehicle> values;
                synchronized (mLock) {
                    values = new ArrayList<>(mOriginObjects);
                }

                final int count = values.size();
                final ArrayList<Vehicle> newValues = new ArrayList<Vehicle>();

                for (int i = 0; i < count; i++) {
                    Vehicle item = values.get(i);
                    // Case-insensitive substring match on toString, e.g. query "AB" keeps a
                    // vehicle shown as "XAB123".
                    if (item.toString().toLowerCase().contains(searchStr.toLowerCase())) {
                        newValues.add(item);
                    }
                }

                filterResults.values = newValues;
                filterResults.count = newValues.size();
            }
            return filterResults;
        }

        @Override
        public void publishResults(CharSequence charSequence, FilterResults filterResults) {
            mObjects = (ArrayList<Vehicle>) filterResults.values;
            if (filterResults.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

}
