/*
 * Hosts the buy-parking screen: a ViewPager of tab fragments that ParkingSelectionFacade builds
 * from region preferences, labelled by a SlidingTabLayout. onCreateView inflates the root view
 * once but reruns initView on every call. initView rebuilds the facade, adapter and page listener,
 * then picks the first tab: the top-up tab when the activity intent carries BUY_AGAIN, otherwise
 * the configured default. Landing on a top-up tab opens TopupSelectionDialog, and the chosen
 * organisation comes back through didSelectAccount into the adapter's getItemPosition, which
 * passes it to TopupContainerFragment. onCreate also runs a minimum-version check on a background
 * thread and posts any prompt back to the UI thread.
 */
package nz.co.norrivio.paymypark.parking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.reflect.TypeToken;

import app.parking.listener.RegionSwitchHintListener;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.app.BaseActivity;
import nz.co.norrivio.paymypark.app.newFeatures.NewFeaturesActivity;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.communications.WsCouponParkingInterface;
import nz.co.norrivio.paymypark.communications.fcm.intent.BuyAgainIntent;
import nz.co.norrivio.paymypark.models.Organisation;
import nz.co.norrivio.paymypark.models.Region;
import nz.co.norrivio.paymypark.purchases.TopupContainerFragment;
import nz.co.norrivio.paymypark.purchases.TopupSelectionDialog;
import nz.co.norrivio.paymypark.utils.AppHelper;
import nz.co.norrivio.paymypark.utils.PMPCache;
import nz.co.norrivio.paymypark.utils.RegionUtils;
import nz.co.norrivio.paymypark.widgets.SlidingTabLayout;

import retrofit.RetrofitError;

public class ParkingSelectionContainerFragment extends Fragment implements TopupSelectionDialog.TopupSelectionDialogCallback {
    
    /**
     * Inflated once and reused across onCreateView calls, so the views and listeners set on it
     * survive view recreation.
     */
    private View rootview;

    private ViewPager mViewPager;
    private SlidingTabLayout mSlidingTabLayout;
    private ParkingSelectionPagerAdapter mAdapter;

    private ParkingSelectionFacade parkingSelectionFacade;
    /**
     * True while a top-up tab is showing and its dialog has already been offered; cleared when
     * another tab is selected.
     */
    private boolean mTopupSelected;
    /**
     * Null until didSelectAccount runs; handed to TopupContainerFragment on every adapter refresh.
     */
    private Organisation mOrganisation;

    /**
     * Falls back to the BaseActivity singleton when the fragment is detached, for example when the
     * version-check thread calls back late; callers cast the result to BaseActivity.
     */
    private Activity getBaseActivityInstance() {
        return getActivity() != null ? getActivity() : BaseActivity.getInstance();
    }

    /**
     * Called on every page change; it uses getActivity() directly, so the fragment must be
     * attached.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Starts NewFeaturesActivity only while the preference flag is unset; the flag is written with
     * a synchronous commit right after the start, so later resumes skip it.
     */
    private void showNewFeatureView(){
        boolean hasShown= PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("new_feature_showed_1.2.14", false);
        if(!hasShown){
            Intent intent=new Intent(getActivity(),NewFeaturesActivity.class);
            startActivity(intent);
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("new_feature_showed_1.2.14",true).commit();
        }
    }

    @Override
    public void didSelectAccount(Organisation organisation) {
        mOrganisation = organisation;
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void didClickCancel() {

    }

    /**
     * Serves the fixed fragment list built by the facade, while the count and titles come from the
     * facade's tab order; getCount must not exceed the list size or getItem throws.
     */
    public class ParkingSelectionPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> frags;

        public ParkingSelectionPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.frags = fragments;
        }

        @Override
        public int getCount() {
            // The fallback of 2 applies only before a facade exists; initView creates the facade
            // before the adapter, so the facade count is what the pager normally sees.
            return parkingSelectionFacade != null ? parkingSelectionFacade.getCount() : 2;
        }

        @Override
        public Fragment getItem(int position) {
            return frags.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // Positions never change here; this hook refreshes the top-up page with mOrganisation
            // each time notifyDataSetChanged runs.
            if (object instanceof TopupContainerFragment) {
                ((TopupContainerFragment) object).update(mOrganisation);
            }
            // The default result keeps every page where it is, so no fragment is recreated.
            return super.getItemPosition(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The facade also returns "Parking" for out-of-range positions.
            return parkingSelectionFacade != null ? parkingSelectionFacade.getTitle(position) : "Parking";
        }
    }

    public ParkingSelectionContainerFragment() {}

    /**
     * The host must be a BaseActivity, otherwise the cast throws.
     */
    public void goToFindAPark() {
        ((BaseActivity) getBaseActivityInstance()).goToOccupancy();
    }

    /**
     * Returns false in every case.
     */
    public boolean handleBackPressed() {
        boolean zoneAvail = PreferenceManager.getDefaultSharedPreferences(getBaseActivityInstance()).getBoolean("region_zones_available", false);
        boolean bayAvail = PreferenceManager.getDefaultSharedPreferences(getBaseActivityInstance()).getBoolean("region_bays_available", false);

        return false;
    }


    /**
     * Runs on every onCreateView, so each step here must tolerate being repeated on the same
     * reused root view.
     */
    public void initView(View rootview) {
        TextView regionNameView = (TextView) rootview.findViewById(R.id.tv_regionName);
        if (regionNameView != null) {
            // Captured once; the long-press picker checks this name and compares choices against
            // it.
            final String regionName = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("region_name", "");
            regionNameView.setText(regionName);

            regionNameView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Exceptions from the cache or the dialog are printed and swallowed, and the
                    // long press is still reported as handled.
                    try {
                        final PMPCache cache = PMPCache.get(getActivity());
                        final Type listType = new TypeToken<ArrayList<Region>>() {
                        }.getType();
                        // Reads the region list cached under GetRegionList, deserialised by Gson
                        // into Region objects; nothing happens if it is absent or empty.
                        final java.util.List<Region> regions = (java.util.List<Region>) cache.cacheForKey("GetRegionList", listType);
                        if (regions == null || regions.size() == 0)
                            return true;

                        final String[] regionNames = new String[regions.size()];
                        // Stays -1 when the current name is not in the list, so the dialog opens
                        // with nothing checked.
                        int index = -1;
                        for (int i = 0; i < regions.size(); i++) {
                            regionNames[i] = regions.get(i).regionName;
                            if (regionName.equals(regions.get(i).regionName))
                                index = i;
                        }

                        final int checkedIndex = index;
                        new AlertDialog.Builder(getActivity()).setTitle("Region").setSingleChoiceItems(regionNames, checkedIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Tapping the region that is already checked leaves the dialog
                                // open and changes nothing.
                                if (checkedIndex == which) {
                                    return;
                                }
                                Region regionChosen = null;
                                // The loop has no break, so when two regions share a name the last
                                // one wins.
                                for (Region region : regions) {

                                    if (region.regionName.equals(regionNames[which])) {
                                        regionChosen = region;
                                    }
                                }

                                if (regionChosen == null) {
                                    return;
                                }

                                // RegionUtils receives the progress dialog together with the
                                // chosen region.
                                dialog.dismiss();
                                ProgressDialog pd = ProgressDialog.show(getActivity(), null, "Switching region");
                                RegionUtils.saveRegionToSharedPreferences(getActivity(), regionChosen, false, false, pd);
                            }
                        }).create().show();
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                    // Returning true consumes the long press, so the click listener below does not
                    // also fire.
                    return true;
                }
            });

            // A short tap is handled separately by RegionSwitchHintListener.
            regionNameView.setOnClickListener(new RegionSwitchHintListener(this));
        }

        // Rebuilt on each call, so tab settings and login state are read from preferences again.
        parkingSelectionFacade = new ParkingSelectionFacade(getActivity());

        List<Fragment> fragments = parkingSelectionFacade.getFragments(getActivity());
        // With no tabs the method stops after showing a non-cancelable error dialog, leaving
        // mViewPager and mAdapter unset; onResume checks for this.
        if (fragments == null || fragments.size() < 1) {
            new AlertDialog.Builder(getActivity()).setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Settings Error").setMessage("The Tabs in \"Buy parking\" is not configured correctly.\n").setCancelable(false).create().show();
            return;
        }

        mViewPager = (ViewPager) rootview.findViewById(R.id.pager);
        mAdapter = new ParkingSelectionPagerAdapter(getChildFragmentManager(), fragments);
        mViewPager.setAdapter(mAdapter);
        // Keeps every tab's fragment alive, so switching tabs does not destroy and rebuild their
        // views.
        mViewPager.setOffscreenPageLimit(fragments.size());
        // initView can run again on the same pager, so old listeners are removed first and each
        // page change is handled once.
        mViewPager.clearOnPageChangeListeners();
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                hideKeyboard();
                // Example: with tabs [BAY, TOPUP], moving to 1 shows the dialog and sets the flag,
                // and moving to 0 clears it, so returning to 1 shows the dialog again.
                if (parkingSelectionFacade != null && parkingSelectionFacade.isTopUp(position)) {
                    if (!mTopupSelected) {
                        mTopupSelected = true;
                        TopupSelectionDialog.showDialog(getActivity(), ParkingSelectionContainerFragment.this);
                    }
                } else {
                    mTopupSelected = false;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        mSlidingTabLayout = (SlidingTabLayout) rootview.findViewById(R.id.pager_tabs);
        mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.iconic_blue));
        mSlidingTabLayout.setViewPager(mViewPager);

        // BUY_AGAIN selects the top-up tab (index 0 if there is none) and hands monthly handling
        // to BuyAgainIntent; the extra is then removed, so a later initView does not repeat it.
        Bundle extras = getBaseActivityInstance().getIntent().getExtras();
        if (extras != null) {
            if (extras.getBoolean("BUY_AGAIN", false)) {
                mViewPager.setCurrentItem(parkingSelectionFacade.getTopUpIndex());
                BuyAgainIntent.Companion.handleMonthly(getActivity(), this);
                getBaseActivityInstance().getIntent().removeExtra("BUY_AGAIN");
            } else {
                // getDefaultIndex returns -1 when the default tab was filtered out of the order,
                // and ViewPager clamps that to the first page.
                mViewPager.setCurrentItem(parkingSelectionFacade.getDefaultIndex());
            }
        } else {
            mViewPager.setCurrentItem(parkingSelectionFacade.getDefaultIndex());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 with RESULT_OK acts, switching the activity to current parking;
        // every other result is ignored.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    ((BaseActivity) getBaseActivityInstance()).goToCurrentParking();
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);

        // Reads a static toolbar on BaseActivity and makes it visible when it exists.
        ViewGroup mToolbar = BaseActivity.mToolbar;
        if (mToolbar != null) {
            mToolbar.setVisibility(View.VISIBLE);
        }

        // The version check makes a network call, so it runs off the UI thread; the thread is not
        // tied to the fragment's lifecycle.
        new Thread(new Runnable() {   // network request
            @Override
            public void run() {
                WsCouponParkingInterface couponParkingInterface = CommunicationsInterface.getCPInterface(getBaseActivityInstance());
                if (couponParkingInterface != null) {
                    try {
                        CommunicationsInterface.checkAppVersionNumber(couponParkingInterface, getBaseActivityInstance(), new CommunicationsInterface.MinVersionCallback() {
                            @Override
                            public void minVersion(final String currentVersion, final String minVersion, final int method) {
                                // Only method 1 triggers a prompt; the callback may run off the UI
                                // thread, so the prompt is posted with runOnUiThread.
                                if (method == 1) {
                                    getBaseActivityInstance().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AppHelper.handleMinVersion(getBaseActivityInstance(), currentVersion, minVersion);
                                        }
                                    });
                                }
                            }
                        });
                    } catch (RetrofitError retrofitError) {
                        // Only RetrofitError is caught here; it is printed and the check is
                        // dropped.
                        retrofitError.printStackTrace();
                    }
                }
            }
        }).start();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The find-a-park icon appears only when the host activity reports occupancy as available.
        if (((BaseActivity) getBaseActivityInstance()).isOccupancyAvailable()) {
            inflater.inflate(R.menu.buy_parking_menu, menu);
            MenuItem menuItem = menu.findItem(R.id.buy_parking_menu_icon);
            Drawable drawable = menuItem.getIcon();
            if (drawable != null) {
                // mutate gives this drawable its own state, so the white tint does not spread to
                // other uses of the same icon resource.
                drawable.mutate();
                drawable.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reusing the inflated root keeps the pager and tab strip across view recreation;
        // attachToRoot is false because the fragment manager attaches the view.
        if (rootview == null) {
            rootview = inflater.inflate(R.layout.fragment_parking_selection_container, container, false);
        }
        initView(rootview);

        return rootview;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This handles only the find-a-park icon.
        if (item.getItemId() == R.id.buy_parking_menu_icon) {
            // The event still goes to super, and its result is returned.
            goToFindAPark();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes the pager call getItemPosition on each page, refreshing the top-up page with the
        // current organisation; skipped when initView stopped at the settings error.
        if (mViewPager != null && mViewPager.getAdapter() != null) {
            mViewPager.getAdapter().notifyDataSetChanged();
        }
        showNewFeatureView();
    }
}
