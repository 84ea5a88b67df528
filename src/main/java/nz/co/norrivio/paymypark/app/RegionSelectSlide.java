/*
 * First-run slide that fetches the region list from the server and lets the user pick one.
 * onCreateView stores rootView before calling loadList, because the Retrofit callback finds the
 * list and progress bar through it. On success, the regions fill a ListView by name, the progress
 * bar is hidden, and a tap hands the chosen region to RegionUtils. On failure, a dialog offers
 * Retry, which calls loadList again, or Cancel, which finishes the activity.
 */
package nz.co.norrivio.paymypark.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.List;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.models.Region;
import nz.co.norrivio.paymypark.utils.RegionUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RegionSelectSlide extends Fragment implements SelectInterface {

    /**
     * Inflated layout, set in onCreateView and read later by the asynchronous callbacks.
     */
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_introduction_region_select, null);
        loadList();
        return rootView;
    }

    @Override
    public void loadList() {
        CommunicationsInterface.getCPInterface(getActivity()).getRegionList(new Callback<List<Region>>() {
            @Override
            public void success(List<Region> regions, Response response) {
                // The server's list backs both the adapter and the click handler; each row is
                // inflated anew and shows regionName.
                final List<Region> regionList = regions;
                final ListView list = (ListView) rootView.findViewById(R.id.listView);
                list.setAdapter(new BaseAdapter() {
                    @Override
                    public int getCount() { return regionList.size(); }

                    @Override
                    public Object getItem(int position) {
                        return regionList.get(position);
                    }

                    @Override
                    public long getItemId(int position) {
                        return position;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View view = inflater.inflate(R.layout.list_item_1, null);
                        TextView text = (TextView) view.findViewById(android.R.id.text1);
                        text.setText(((Region)getItem(position)).regionName);
                        return view;
                    }
                });

                rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);

                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The dialog is handed to saveRegionToSharedPreferences; nothing in this
                        // class dismisses it.
                        ProgressDialog pDialog = ProgressDialog.show(getActivity(), null, "Loading");
                        RegionUtils.saveRegionToSharedPreferences(getActivity(), regionList.get(position), true, false, pDialog);
                    }
                });
            }

            @Override
            public void failure(final RetrofitError error) {
                // Errors while building or showing the dialog are only printed, so a failed
                // request cannot crash the app from here.
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setIconAttribute(android.R.attr.alertDialogIcon);
                    builder.setTitle("Region load failure");
                    builder.setMessage("Failed to load region list from server: " + error.getLocalizedMessage());

                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) { loadList(); }});
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) { getActivity().finish(); }});

                    builder.create().show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
