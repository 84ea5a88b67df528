/*
 * Shows a two-tab screen that pages between parking history and top-up history using ViewPager2
 * and a TabLayout. The pager adapter creates each page and stores it in a field of this fragment.
 * The toolbar handlers use those fields to pass calendar and filter actions to the page on screen.
 * Each page is told to hide its own options menu, which leaves this fragment's filter menu in
 * charge. Changing pages invalidates the menu, so the filter action is hidden again on the top-up
 * tab.
 */
package nz.co.norrivio.paymypark.history;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.parking.history.ParkingHistoryFragment;
import nz.co.norrivio.paymypark.purchases.TopupHistoryFragment;
import nz.co.norrivio.paymypark.utils.AppHelper;

public class HistoryFragment extends Fragment {
    private TabLayout tabLayout;
    private ViewPager2 viewpager;
    private ParkingHistoryFragment parkingHistoryFragment;
    private TopupHistoryFragment topupHistoryFragment;

    public HistoryFragment() { }

    /**
     * Static accessors that read or replace the page fields of a given HistoryFragment; each
     * setter returns the page it stored.
     */
    public static ParkingHistoryFragment getParkingHistoryFragment(HistoryFragment f) {
        return f.parkingHistoryFragment;
    }

    public static ParkingHistoryFragment setParkingHistoryFragment(HistoryFragment f, ParkingHistoryFragment p) {
        f.parkingHistoryFragment = p;
        return p;
    }

    public static TopupHistoryFragment getTopupHistoryFragment(HistoryFragment f) {
        return f.topupHistoryFragment;
    }

    public static TopupHistoryFragment setTopupHistoryFragment(HistoryFragment f, TopupHistoryFragment p) {
        f.topupHistoryFragment = p;
        return p;
    }

    /**
     * A non-null bundle means the fragment is being recreated, and then the app is restarted
     * through AppHelper instead of this screen being restored.
     */
    private void handleSavedInstance(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            AppHelper.restartApp(getActivity());
        }
    }

    public void initView(View view) {
        // Any failure while wiring the views is printed and swallowed, which can leave the pager
        // or tabs only partly set up.
        try {
            tabLayout = (TabLayout)view.findViewById(R.id.tabLayout);
            viewpager = (ViewPager2)view.findViewById(R.id.viewpager);
            viewpager.setAdapter(new HistoryPagerAdapter(getActivity()));

            viewpager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    // Makes onPrepareOptionsMenu run again, so the filter item's visibility
                    // follows the new page.
                    getActivity().invalidateOptionsMenu();
                }
            });

            TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, viewpager, new TabLayoutMediator.TabConfigurationStrategy() {
                @Override
                public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                    // The labels must match the page order in HistoryPagerAdapter: position 0 is
                    // parking and position 1 is top-up.
                    switch (position) {
                        case 0:
                            tab.setText("Parking History");
                            break;
                        case 1:
                            tab.setText("Topup History");
                            break;
                    }
                }
            });
            tabLayoutMediator.attach();
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * An inner class rather than a static one, so createFragment can store each new page in the
     * enclosing fragment's fields.
     */
    public class HistoryPagerAdapter extends FragmentStateAdapter {
        public HistoryPagerAdapter(FragmentActivity f) { super(f); }
        @NonNull
        @Override
        public Fragment createFragment(int position) {
            switch (position) {
                case 0:
                    // Every call builds a fresh page and overwrites the stored reference, so the
                    // field points at the page created most recently.
                    parkingHistoryFragment = new ParkingHistoryFragment();
                    setParkingHistoryFragment(HistoryFragment.this, parkingHistoryFragment);
                    getParkingHistoryFragment(HistoryFragment.this).setHideOptionsMenu(true);
                    return getParkingHistoryFragment(HistoryFragment.this);
                case 1:
                    topupHistoryFragment = new  TopupHistoryFragment();
                    setTopupHistoryFragment(HistoryFragment.this, topupHistoryFragment);
                    getTopupHistoryFragment(HistoryFragment.this).setHideOptionsMenu(true);
                    return getTopupHistoryFragment(HistoryFragment.this);
            }
            return null;
        }

        @Override
        public int getItemCount() {
            return 2;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleSavedInstance(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_filter, menu);
        super.onCreateOptionsMenu(menu,inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history_container, container, false);

        initView(view);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // On page 0 the calendar and filter items go to the parking page. On page 1 every selected
        // item opens the top-up calendar, because only the calendar item stays visible there.
        if (viewpager.getCurrentItem() == 0) {
            if (item.getItemId() == R.id.action_calendar) {
                parkingHistoryFragment.openCalendarDialog();
            } else if (item.getItemId() == R.id.action_filter) {
                parkingHistoryFragment.openFilterDialog();
            }
        } else if (viewpager.getCurrentItem() == 1) {
            topupHistoryFragment.openCalendarDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The filter item is hidden only on page 1; on page 0 it keeps the visibility it was
        // inflated with.
        if (viewpager.getCurrentItem() == 1) {
            menu.findItem(R.id.action_filter).setVisible(false);
        }
        super.onPrepareOptionsMenu(menu);
    }
}
