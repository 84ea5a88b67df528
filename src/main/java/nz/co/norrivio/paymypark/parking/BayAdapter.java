/*
 * Holds a private copy of the bay list and shows only what its filter publishes, so the list stays
 * empty until a filter pass runs. Filtering keeps the bays whose description starts with the typed
 * text, ignoring case, and an empty query shows every bay. Each row shows the bay's description,
 * plus a mobility icon for bays marked as such.
 */
package nz.co.norrivio.paymypark.parking;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.models.BaySummary;

import timber.log.Timber;

/**
 * The list passed to super is the displayed list, which the filter's clear() and addAll() change,
 * while the bays field keeps the full set to filter from.
 */
public class BayAdapter extends ArrayAdapter<BaySummary> {
    private final List<BaySummary> bays;
    private final Context con;

    public Filter filter = new Filter() {

        // Runs on the Filter's worker thread, not the UI thread. For bays "Main St 4", "main lot"
        // and "Side Rd", the constraint "ma" keeps the first two.
        @Override public FilterResults performFiltering(CharSequence constraint) {

            Timber.d("Filtering, constraint %s", constraint);

            FilterResults filterResults = new FilterResults();

            //Edge case - if the constraint is null we return empty results
            if(constraint != null){
                ArrayList<BaySummary> suggestions = new ArrayList<BaySummary>();

                //Loop through the original array from the adapter
                for (BaySummary item:bays) {

                    //Keep the bays whose description starts with the search query
                    if (item.baydescription.toLowerCase().startsWith(constraint.toString().toLowerCase()))
                        // All the entries that match get added to the list
                        suggestions.add(item);
                }
                //We get the total number and return it and the list
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
                Timber.d("Got %d suggestions", suggestions.size());
            }
            // With a null constraint, values stay null and count stays 0, and publishResults then
            // falls back to showing all bays.
            return filterResults;
        }

        @Override public void publishResults(CharSequence contraint, FilterResults results) {

            Timber.d("Publishing results");

            // Clears the displayed list first, so each pass replaces the previous results instead
            // of adding to them.
            clear();
            // This is where we actually display the results
            if(results != null && contraint != null && contraint.length() > 0){
                //We retrieve the values from earlier
                Timber.d("Showing filtered results, count %d", results.count);
                ArrayList<BaySummary> filteredList = (ArrayList<BaySummary>) results.values;
                addAll(filteredList);
            }else{
                Timber.d("Showing all bays, count %d", bays.size());
                addAll(bays);
            }
            notifyDataSetChanged();
        }
        // Gives the text that a chosen suggestion turns into, which is the bay's description and
        // not the object's toString().
        @Override public String convertResultToString(Object resultValue) {
            return ((BaySummary)(resultValue)).baydescription;
        }
    };



    /**
     * A null list gives an empty bay set and shows a toast, so the adapter never holds a null
     * list.
     */
    public BayAdapter(Context context, int textViewResourceId, ArrayList<BaySummary> bays) {
        super(context, textViewResourceId, new ArrayList<BaySummary>());
        this.con = context;
        if(bays != null) {
            this.bays = new ArrayList<>(bays);
        }else{
            this.bays = new ArrayList<>();
            Toast.makeText(context, "There are no areas available, please select a bay", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        BaySummary item = getItem(position);

        // Inflates a new row on every call, so the mobility icon is shown only on rows for
        // mobility bays.
        View v = LayoutInflater.from(con).inflate(R.layout.list_item_bay, null);
        TextView tv = v.findViewById(R.id.bay_description);
        tv.setText(item.baydescription);

        if (item.mobility) {
            v.findViewById(R.id.iv_mobility).setVisibility(View.VISIBLE);
        }

        return v;
    }

}
