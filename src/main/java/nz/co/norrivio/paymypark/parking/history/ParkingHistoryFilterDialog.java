/*
 * Dialog that lets the user choose parking-history filter values. The caller sets the history list
 * before the dialog is created and sets a listener for OK. onCreateDialog gathers the distinct
 * non-empty plates, organisation names and region names into sorted groups, hands them to an
 * ExpandableFilterListAdapter, and on OK passes the adapter's selection to the listener; Cancel
 * closes without a callback.
 */
package nz.co.norrivio.paymypark.parking.history;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.models.ParkingHistory;
import nz.co.norrivio.paymypark.widgets.ExpandableListAdapter;

public class ParkingHistoryFilterDialog extends DialogFragment {
    /**
     * These constants become the group titles, which the OK listener sees as the group items of
     * the selected trees.
     */
    public static final String REGISTRATION = "Registration";
    public static final String ORGANISATION = "Organisation";
    public static final String REGION = "Region";
    @BindView(R.id.lv_filter)
    public RecyclerView mRecyclerView;
    private OnClickListener mOnOkClickListener;
    private List<ExpandableListAdapter.DataTree<String, String>> mData = new ArrayList<>();
    private ExpandableFilterListAdapter mAdapter;
    /**
     * Starts empty, so without setParkingHistoryList the dialog shows no groups.
     */
    private List<ParkingHistory> mOriginParkingHistoryList = new ArrayList<>();

    public interface OnClickListener {
        void onOkClick(List<ExpandableListAdapter.DataTree<String, String>> data);
    }

    private void initData() {
        List<String> licPlates = new ArrayList<>();
        List<String> organisations = new ArrayList<>();
        List<String> regions = new ArrayList<>();

        // The contains checks drop repeats, and TextUtils.isEmpty skips null and empty values.
        for (ParkingHistory parkingHistory : mOriginParkingHistoryList) {
            if (!TextUtils.isEmpty(parkingHistory.licPlate) && !licPlates.contains(parkingHistory.licPlate)) {
                licPlates.add(parkingHistory.licPlate);
            }
            if (!TextUtils.isEmpty(parkingHistory.getOrganisationName()) && !organisations.contains(parkingHistory.getOrganisationName())) {
                organisations.add(parkingHistory.getOrganisationName());
            }
            if (!TextUtils.isEmpty(parkingHistory.regionName) && !regions.contains(parkingHistory.regionName)) {
                regions.add(parkingHistory.regionName);
            }
        }
        // Groups are added in the order Registration, Organisation, Region, and empty ones are
        // left out, so with no organisations Registration is index 0 and Region index 1.
        if (licPlates.size() > 0) {
            // Natural String order is case-sensitive, so "ABC123" sorts before "abc123".
            Collections.sort(licPlates);
            ExpandableListAdapter.DataTree<String, String> dataTree = new ExpandableListAdapter.DataTree(REGISTRATION, licPlates);
            mData.add(dataTree);
        }
        if (organisations.size() > 0) {
            Collections.sort(organisations);
            ExpandableListAdapter.DataTree<String, String> dataTree = new ExpandableListAdapter.DataTree(ORGANISATION, organisations);
            mData.add(dataTree);
        }
        if (regions.size() > 0) {
            Collections.sort(regions);
            ExpandableListAdapter.DataTree<String, String> dataTree = new ExpandableListAdapter.DataTree(REGION, regions);
            mData.add(dataTree);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle saveInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_park_history_filter, null);
        // Fills mRecyclerView, which must happen before the following setup uses it.
        ButterKnife.bind(this, view);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setHasFixedSize(false);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        mAdapter = new ExpandableFilterListAdapter(getContext());
        // initData must run before setData, because setData builds the selection from the groups
        // present at that moment.
        initData();
        mAdapter.setData(mData);
        mRecyclerView.setAdapter(mAdapter);

        return new AlertDialog.Builder(getContext())
                .setTitle("Filter options")
                .setView(view)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (mOnOkClickListener != null) {
                            // Passes the adapter's live selection: one DataTree per group in mData
                            // order, with an empty list for groups where nothing is checked.
                            mOnOkClickListener.onOkClick(mAdapter.getSelectedData());

                        }
                    }
                })
                .create();


    }

    public void setOnOkClickListener(OnClickListener onOkClickListener) {
        mOnOkClickListener = onOkClickListener;
    }

    public void setParkingHistoryList(List<ParkingHistory> parkingHistoryList) {
        // The copy keeps later changes to the caller's list out of the filter values.
        mOriginParkingHistoryList = new ArrayList<>(parkingHistoryList);
    }
}
