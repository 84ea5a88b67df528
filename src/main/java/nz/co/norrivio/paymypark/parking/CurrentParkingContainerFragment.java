/*
 * Hosts CurrentParkingListFragment in a child container and opens CurrentParkingDetailActivity for
 * the coupon it reports. onViewCreated creates the list fragment once, registers this fragment as
 * its listener, and puts it into the container each time the view is created. Manual-timer coupons
 * open the detail screen in timer mode; other coupons pass the coupon and the free minutes worked
 * out against the whole current list. A history menu item, requested only for logged-in users,
 * opens ParkingHistoryActivity.
 */
package nz.co.norrivio.paymypark.parking;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.List;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.app.BaseActivity;
import nz.co.norrivio.paymypark.models.Coupon;
import nz.co.norrivio.paymypark.parking.history.ParkingHistoryActivity;
import nz.co.norrivio.paymypark.utils.UserUtils;

public class CurrentParkingContainerFragment extends Fragment implements CurrentParkingListFragment.OnCouponSelectedListener {
    /**
     * Inflated once and returned again by later onCreateView calls.
     */
    private View rootview;

    private CurrentParkingListFragment couponsListFragment;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Created once per fragment instance, so the same list fragment and listener are reused
        // when the view is recreated.
        if(couponsListFragment == null) {
            couponsListFragment = new CurrentParkingListFragment();
            couponsListFragment.setOnCouponSelectedListener(this);
        }

        // commitAllowingStateLoss lets the replace go through even after the state has been saved.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, couponsListFragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean isLoggedIn = UserUtils.isLoggedIn(getActivity());
        // The options menu is requested only for logged-in users.
        setHasOptionsMenu(isLoggedIn);
        // Shows the shared toolbar when BaseActivity holds one.
        if(BaseActivity.mToolbar != null) BaseActivity.mToolbar.setVisibility(View.VISIBLE);
        if(rootview == null) {
            rootview = inflater.inflate(R.layout.fragment_current_parking_container, container, false);
        }
        return rootview;
    }

    @Override
    public void onCouponSelected(Coupon coupon) {
        if(coupon != null) {
            // start CurrentParkingDetailActivity
            if(coupon.isManualTimer) {
                Intent intent = new Intent(getActivity(), CurrentParkingDetailActivity.class);
                // Only the timer flag is sent; the detail activity uses it to choose the countdown
                // fragment.
                intent.putExtra("timer", true);
                startActivity(intent);
            } else {
                Intent intent = new Intent(getActivity(), CurrentParkingDetailActivity.class);
                intent.putExtra("coupon", coupon);
                // If the list fragment is absent, null is passed as the list when the free minutes
                // are computed.
                List<Coupon> cl = couponsListFragment != null ? couponsListFragment.getAllCouponList() : null;
                intent.putExtra("freeMinutes", coupon.getActualFreeMinutesFromCurrentParkingList(cl));
                startActivity(intent);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.parking_history, menu);

        final MenuItem historyItem = menu.findItem(R.id.parking_history);
        // Clicks on a menu item's action view do not reach onOptionsItemSelected by themselves, so
        // they are forwarded here.
        historyItem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(historyItem);
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //show history list activity
        Intent intent = new Intent(getActivity(), ParkingHistoryActivity.class);
        // Every item that reaches here opens the history screen, whatever its id.
        startActivity(intent);
        return super.onOptionsItemSelected(item);
    }
}
