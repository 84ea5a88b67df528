/*
 * Introduction slide that fetches the country list from the server and lists only the active
 * countries. loadList runs on view creation and again from the failure dialog's Retry, while
 * Cancel closes the hosting activity. Tapping a country saves it to preferences, adds a
 * RegionSelectSlide into the region container and reveals that container with a transition. Both
 * Retrofit callbacks return early once the fragment has no activity, since they can arrive after
 * it is detached.
 */
package nz.co.norrivio.paymypark.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.transition.TransitionManager;

import butterknife.BindView;

import java.util.List;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.models.Country;
import nz.co.norrivio.paymypark.utils.CountryUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CountrySelectSlide extends Fragment implements SelectInterface {

    @BindView(R.id.country_list)
    public ListView countryList;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout attributes on the XML root element are not applied.
        rootView = inflater.inflate(R.layout.fragment_introduction_country_select, null);
        loadList();

        return rootView;
    }

    /**
     * With Retrofit 1 on Android, callbacks are delivered on the main thread, which lets them
     * build dialogs and touch views directly.
     */
    @Override
    public void loadList() {
        // Load countries
        CommunicationsInterface.getCommonInterface(getActivity()).getCountries(new Callback<List<Country>>() {
            @Override
            public void failure(RetrofitError error) {
                if (getActivity() == null) {
                    return;
                }
                // Report failure to load the country list
                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                alert.setIconAttribute(android.R.attr.alertDialogIcon);
                alert.setTitle("Country load failure");
                alert.setMessage("Failed to load country list from server: " + error.getLocalizedMessage());
                alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Retry starts a new request with a new callback; tapping either button
                        // also closes the dialog.
                        loadList();
                    }
                });
                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        getActivity().finish();
                    }
                });
                alert.create().show();
            }

            @Override
            public void success(final List<Country> ch, Response response) {
                if (getActivity() == null) {
                    return;
                }
                // Put data into listview
                ListView listView = (ListView) getRootView(CountrySelectSlide.this).findViewById(R.id.country_list);
                listView.setAdapter(new BaseAdapter() {

                    @Override
                    public int getCount() {
                        // Only Active entries count, e.g. three countries with one inactive give 2
                        // rows; the list is rescanned on every call.
                        int activeCount = 0;
                        for (Country r : ch) {
                            if (r.Active) {
                                activeCount++;
                            }
                        }
                        return activeCount;
                    }

                    @Override
                    public Object getItem(int position) {
                        // Positions count active countries only, as getCount does.
                        for (Country r : ch) {
                            // Example: for [A active, B inactive, C active] and position 1, A
                            // fails the test and moves position to 0, B is skipped without a
                            // decrement because && stops at Active, and C then matches and is
                            // returned; positions past the active count give null.
                            if (r.Active && position-- == 0) {
                                return r;
                            }
                        }
                        return null;
                    }

                    @Override
                    public long getItemId(int position) {
                        // The id is simply the row position.
                        return position;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        Country i = (Country) getItem(position);

                        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        // A new row is inflated on every call; convertView is not reused.
                        convertView = inflater.inflate(R.layout.list_item_1, null);

                        TextView item = (TextView) convertView.findViewById(android.R.id.text1);
                        // getItem gives active countries only, so no row is left empty or hidden.
                        item.setText((getItem(position) != null) ? i.Name : "");

                        if (i != null && !i.Active) {
                            convertView.setVisibility(View.GONE);
                        }
                        return convertView;
                    }

                });
                // The progress bar is hidden only on success; after a failure it stays while the
                // dialog shows.
                getRootView(CountrySelectSlide.this).findViewById(R.id.progressBar).setVisibility(View.GONE);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    // av.getItemAtPosition calls the adapter's getItem, so the position maps to
                    // the tapped active country, not to an index in the raw list.
                    @Override
                    public void onItemClick(AdapterView<?> av, View view, int position, long id) {
                        // Save the chosen country, then show the region selection
                        CountryUtils.saveCountryToSharedPreferences(getContext(), (Country) av.getItemAtPosition(position));
                        showRegionSelect(CountrySelectSlide.this);
                        // The region fragment is added first and its container shown afterwards.
                        showRegionContainer(CountrySelectSlide.this);
                    }
                });
            }
        });
    }

    private static View getRootView(CountrySelectSlide c) {
        return c.rootView;
    }

    private static void showRegionSelect(CountrySelectSlide c) {
        c.showRegionSelectFragment();
    }

    private static void showRegionContainer(CountrySelectSlide c) {
        c.showFrameLayout();
    }

    private void showFrameLayout() {
        FrameLayout frameLayout = ((FrameLayout) rootView.findViewById(R.id.region_select_container));
        // beginDelayedTransition animates the visibility change that follows; the container is
        // changed only when it is GONE, so later taps leave a visible container as it is.
        TransitionManager.beginDelayedTransition(frameLayout);
        if (frameLayout.getVisibility() == View.GONE) {
            frameLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showRegionSelectFragment() {
        Fragment r = new RegionSelectSlide();
        // Each call adds another RegionSelectSlide to the container through the activity's
        // fragment manager; commitAllowingStateLoss lets the commit go through even after the
        // activity's state was saved, in which case the change is not restored later.
        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.region_select_container, r).commitAllowingStateLoss();
    }

}
