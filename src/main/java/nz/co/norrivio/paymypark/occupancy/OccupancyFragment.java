/*
 * Shows parking lots on a Google map as clustered markers whose colour and label band the number
 * of vacant bays, and refreshes them from the occupancy web service every 30 seconds while the
 * fragment is resumed. onCreateView inflates the layout, starts the MapView and builds the refresh
 * runnable. onMapReady then stores the map, centres the camera, builds the ClusterManager and runs
 * the first refresh, because the runnable's success path needs that cluster manager. Each refresh
 * reads region settings from default shared preferences, replaces every cluster item with the
 * returned lots, optionally keeping only Mobility bays, and reposts itself on the same Handler.
 * Tapping a marker records its position for the floating menu's Google Maps buttons, and tapping a
 * cluster zooms in on its items' mean position.
 */
package nz.co.norrivio.paymypark.occupancy;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.RejectedExecutionException;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.app.BaseActivity;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.communications.WsCouponParkingInterface;
import nz.co.norrivio.paymypark.communications.dto.OccupancyResponse;
import nz.co.norrivio.paymypark.models.Lot;
import nz.co.norrivio.paymypark.utils.ADREvent;
import nz.co.norrivio.paymypark.utils.ADREventLogger;
import nz.co.norrivio.paymypark.utils.RegionSelectionHelper;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Serves as the map-ready callback and as the listener for the cluster manager's four click
 * events, which initializeClusterManager registers on this instance.
 */
public class OccupancyFragment extends Fragment implements OnMapReadyCallback, ClusterManager.OnClusterClickListener<CustomMarker>, ClusterManager.OnClusterInfoWindowClickListener<CustomMarker>, ClusterManager.OnClusterItemClickListener<CustomMarker>, ClusterManager.OnClusterItemInfoWindowClickListener<CustomMarker> {

    // filter sheet
    private static final String[] mTitle = {"Mobility"};
    /**
     * Parallel to mTitle and mImageCheckedResource: index i of each array describes the same
     * filter tile, and the tile click handler uses the adapter position to index mTitle.
     */
    private static final int[] mImageResource = {R.drawable.icon_mobility};
    private static final int[] mImageCheckedResource = {R.drawable.icon_mobility_checked};
    /**
     * When true and the region has filters enabled, a refresh adds only lots whose bayType is
     * Mobility; it is changed by the filter tile and read at the next refresh.
     */
    private boolean mIsMobilityEnabled = false;
    @BindView(R.id.filter_collection)
    public RecyclerView mFilterCollection;
    @BindView(R.id.btn_filter)
    public Button mBtnFilter;
    /**
     * Set only when region_show_filters is true; otherwise it stays null, which is why the map
     * click handler checks it before use.
     */
    private BottomSheetBehavior<LinearLayoutCompat> mBehavior;
    private LinearLayoutCompat mBottomSheet;

    /**
     * Key of the nested bundle that holds the MapView's own saved state, written in
     * onSaveInstanceState and read in onCreateView.
     */
    private static final String BUNDLE_KEY_MAP_STATE = "mapData";

    /**
     * Null until onMapReady calls initializeClusterManager; the refresh success path and the
     * renderer both depend on it.
     */
    private ClusterManager<CustomMarker> mClusterManager;

    private MapView mMapView;
    private GoogleMap googleMap;
    @BindView(R.id.nav_pin)
    public com.github.clans.fab.FloatingActionButton navPinButton;
    @BindView(R.id.nav_direction)
    public com.github.clans.fab.FloatingActionButton navDirectionButton;
    @BindView(R.id.map_nav_menu)
    public FloatingActionMenu menu;
    /**
     * False until onMapReady has run the first refresh; onResume posts the runnable only after
     * that, so a resume before the map is ready does not start the loop early.
     */
    private Boolean hasRunOccu;
    /**
     * The floating menu's icon view, assigned near the end of onMapReady and swapped between the
     * open and closed images.
     */
    private ImageView currentIcon;
    /**
     * Position of the last tapped single marker, set in onClusterItemClick and used by both Google
     * Maps buttons; 0.0 until a marker is tapped.
     */
    private double latitude, longitude;
    /**
     * Camera zoom captured at the same tap, passed as the z parameter of the geo URI.
     */
    private float zoom;

    // Draws a coloured circle marker with the vacancy count as its label
    private Bitmap getMarkerBitmap(int vacancies) {
        // Screens 800 pixels tall or shorter get a 60 px square bitmap with 30 px text, taller
        // screens 90 px with 45 px text; these are raw pixels with no density scaling.
        int screenHeight = this.getResources().getDisplayMetrics().heightPixels;
        int height = screenHeight <= 800 ? 60 : 90;
        int textLabelHeight = screenHeight <= 800 ? 30 : 45;
        int width = screenHeight <= 800 ? 60 : 90;
        int radius = width/2;

        Bitmap bitmap = Bitmap.createBitmap(width,
                height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        // Each band shows its lower bound: 7 vacancies falls in 6..7 and draws 6+, 25 draws 20+.
        // Zero or negative draws 0, and 100 or more draws 100+ with text 5 px smaller, 40 instead
        // of 45 on a tall screen.
        String label;
        if (vacancies <= 0) {
            paint.setColor(this.getResources().getColor(R.color.text_dark_1));
            label = "0";
        } else if (vacancies == 1) {
            paint.setColor(this.getResources().getColor(R.color.less_than_2));
            label = "1";
        } else if (vacancies >= 2 && vacancies < 4) {
            paint.setColor(this.getResources().getColor(R.color.more_than_2));
            label = "2+";
        } else if (vacancies >= 4 && vacancies < 6) {
            paint.setColor(this.getResources().getColor(R.color.more_than_4));
            label = "4+";
        } else if (vacancies >= 6 && vacancies < 8) {
            paint.setColor(this.getResources().getColor(R.color.more_than_6));
            label = "6+";
        } else if (vacancies >= 8 && vacancies < 10) {
            paint.setColor(this.getResources().getColor(R.color.more_than_8));
            label = "8+";
        } else if (vacancies >= 10 && vacancies < 20) {
            paint.setColor(this.getResources().getColor(R.color.more_than_10));
            label = "10+";
        } else if (vacancies >= 20 && vacancies < 50) {
            paint.setColor(this.getResources().getColor(R.color.more_than_20));
            label = "20+";
        } else if (vacancies >= 50 && vacancies < 100) {
            paint.setColor(this.getResources().getColor(R.color.more_than_50));
            label = "50+";
        } else {
            paint.setColor(this.getResources().getColor(R.color.iconic_blue));
            textLabelHeight = textLabelHeight - 5;
            label = "100+";
        }

        // The circle fills the bitmap: centre (radius, height/2) with radius width/2, and width
        // equals height.
        canvas.drawCircle(radius, height/2,radius, paint);

        paint.setColor(Color.WHITE);
        int x = (canvas.getWidth() / 2);
        int y = (canvas.getHeight() / 2);
        paint.setTextSize(textLabelHeight);
        paint.setTextAlign(Paint.Align.CENTER);
        Rect bounds = new Rect();
        paint.getTextBounds(label, 0, label.length(), bounds);
        // Text is drawn from its baseline, so adding half the measured text height to the centre
        // lowers it to sit roughly centred; on a 90 px bitmap with 30 px tall bounds, y becomes 45
        // + 15 = 60.
        float negY = (bounds.height() / 2);
        y += negY;
        canvas.drawText(label, x, y, paint);

        return bitmap;
    }

    /**
     * Gives single lots and clusters getMarkerBitmap icons and a vacant/bays title. It reads the
     * fragment's googleMap and mClusterManager when constructed, so it must be created after both
     * are set, as initializeClusterManager does.
     */
    public class MarkerRenderer extends DefaultClusterRenderer {

        public MarkerRenderer() {
            super(getActivity().getApplicationContext(), googleMap, mClusterManager);
        }

        @Override
        public void onBeforeClusterItemRendered(ClusterItem item, MarkerOptions markerOptions) {
            CustomMarker customMarker = (CustomMarker) item;
            // getMarkerBitmap reads resources through the fragment, so the icon and title are
            // skipped when the fragment is no longer attached.
            if (getActivity() != null) {
                // Negative counts show as 0 in both icon and title; a vacancyLabel of -2 with
                // bayCount 10 gives the title 0/10.
                int label = Math.max(customMarker.vacancyLabel, 0);

                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(getMarkerBitmap(label)));

                markerOptions.title(label + "/" + customMarker.bayCount);
            }
        }

        @Override
        public void onBeforeClusterRendered(Cluster cluster, MarkerOptions markerOptions) {

            int vacancyLabel = 0;
            int totalBaysInCluster = 0;
            // Vacancies are summed before clamping, so a negative item lowers the total: items
            // with -1, 3 and 5 vacancies and 4, 6 and 8 bays give label 7 and title 7/18.
            for (CustomMarker item : (Collection<CustomMarker>) cluster.getItems()) {
                vacancyLabel += item.vacancyLabel;
                totalBaysInCluster += item.bayCount;
            }

            if (getActivity() != null) {
                int label = Math.max(vacancyLabel, 0);

                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(getMarkerBitmap(label)));

                markerOptions.title(label + "/" + totalBaysInCluster);
            }
        }

        @Override
        public boolean shouldRenderAsCluster(Cluster cluster) {
            // Any group of two or more items is drawn as a cluster, so a lone lot is drawn as its
            // own marker with its own counts.
            return cluster.getSize() > 1;
        }
    }

    private ProgressBar mapProgress;
    /**
     * Latest list from the service, overwritten by each successful refresh.
     */
    private ArrayList<Lot> lots;
    /**
     * Created in onCreateView; the refresh runnable reposts itself on it, and onPause, Retry and
     * the filter confirm handler remove pending runs from it.
     */
    private Handler occuHandler;
    private Runnable occuRunnable;
    private AlertDialog occuFailDialog;

    /**
     * Casts the host to BaseActivity, so the fragment must be hosted in one; nothing happens when
     * the fragment is detached.
     */
    private void goToBuyParking() {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            activity.goToBuyParking();
        }
    }

    /**
     * Sends the map's camera-idle, marker-click and info-window-click events through the cluster
     * manager, which then calls this fragment's four cluster listeners. It needs googleMap already
     * set.
     */
    private void initializeClusterManager() {
        if (getActivity() != null) {
            mClusterManager = new ClusterManager<CustomMarker>(getContext(), googleMap);
            mClusterManager.setRenderer(new MarkerRenderer());
            googleMap.setOnCameraIdleListener(mClusterManager);
            googleMap.setOnMarkerClickListener(mClusterManager);
            googleMap.setOnInfoWindowClickListener(mClusterManager);
            mClusterManager.setOnClusterClickListener(this);
            mClusterManager.setOnClusterInfoWindowClickListener(this);
            mClusterManager.setOnClusterItemClickListener(this);
            mClusterManager.setOnClusterItemInfoWindowClickListener(this);
        }
    }

    private void setUpFilterSheet(View layout) {
        // The filter button is shown only when region_show_filters is true; when it is false the
        // method returns before the bottom sheet and mBehavior are set up.
        boolean show_filters = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("region_show_filters", false);
        mBtnFilter.setVisibility(show_filters ? View.VISIBLE : View.GONE);
        if(!show_filters) return;

        mBottomSheet = layout.findViewById(R.id.bottom_sheet);
        mBehavior = BottomSheetBehavior.from(mBottomSheet);
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams)mBottomSheet.getLayoutParams();
        // Converts 180 dp to pixels for the sheet height; at a density of 2.0 that is 360 px.
        layoutParams.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, getActivity().getResources().getDisplayMetrics());
        mBottomSheet.setLayoutParams(layoutParams);


        mFilterCollection.setLayoutManager(new GridLayoutManager(getActivity(),4));
        final MapFilterAdapter adapter = new MapFilterAdapter(mTitle,mImageResource,mImageCheckedResource);
        adapter.setOnItemClickListener(new MapFilterAdapter.OnRecyclerViewItemClickListener(){

            @Override
            public void onItemClick(View view) {
                // The tapped tile's adapter position both selects its view holder to flip its
                // checked state and indexes getTitles(), so tile order must match the static
                // arrays.
                int i = mFilterCollection.getChildAdapterPosition(view);
                MapFilterAdapter.ViewHolder viewHolder = (MapFilterAdapter.ViewHolder)mFilterCollection.findViewHolderForAdapterPosition(i);
                viewHolder.setChecked(!viewHolder.isChecked());

                // Only the Mobility tile changes filter state, and the map is not reloaded until
                // the confirm handler posts the refresh.
                if(OccupancyFragment.getTitles()[i].equals("Mobility")){
                    OccupancyFragment.setMobilityEnabled(OccupancyFragment.this,
                            viewHolder.isChecked());
                }

                adapter.notifyDataSetChanged();
            }

        });
        mFilterCollection.setAdapter(adapter);
    }

    private void showNoGoogleMapsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Google Maps not installed");
        builder.setMessage("Install the Google Maps app to enable this functionality");
        builder.setNegativeButton("Ok", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns early while a failure dialog is still showing, so repeated failures from the
     * 30-second loop do not stack dialogs. Exceptions from building or showing it are printed, not
     * rethrown.
     */
    private void showOccuFailDialog() {
        try {
            if (occuFailDialog != null && occuFailDialog.isShowing()) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Network failure");
            builder.setMessage("Failed to find parking. Please check your internet connection and press retry");
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Any pending delayed run is removed before posting one to run now, so only
                    // one refresh stays queued.
                    occuHandler.removeCallbacks(occuRunnable);
                    occuHandler.post(occuRunnable);
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel leaves the map for the buy parking screen.
                    goToBuyParking();
                }
            });
            occuFailDialog = builder.create();
            occuFailDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("dontShowWarningDialog", false)) {
            DrivingWarningDialog warningDialog = new DrivingWarningDialog();
            warningDialog.setManager(getActivity().getSupportFragmentManager());
            warningDialog.show(getActivity().getFragmentManager(), "WARNING_DIALOG");
        }
    }

    @OnClick(2131296397)
    public void onClickFilter(View view) {
        if (mBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            mBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            ADREventLogger.getInstance().logEvent(new ADREvent("Occupancy_Filter_Opened"));
        } else if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    @OnClick(2131296398)
    public void onClickFilterConfirm(View view) {
        occuHandler.removeCallbacks(occuRunnable);
        occuHandler.post(occuRunnable);
        mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        ADREventLogger.getInstance().logEvent(new ADREvent("Occupancy_onCreate"));
        try {
            // A failure to initialise the maps library is printed and the fragment carries on.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.find_park_menu, menu);
        Drawable drawable = menu.findItem(R.id.find_park_menu_icon).getIcon();
        if (drawable != null) {
            // mutate gives this drawable its own state, so the white tint does not change other
            // users of the same icon resource.
            drawable.mutate();
            drawable.setColorFilter(this.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_map, container, false);
        // Binding must come before setUpFilterSheet and hideMenu, which both use bound views; the
        // menu starts hidden without animation and is shown when a marker is tapped.
        ButterKnife.bind(this, rootView);
        setUpFilterSheet(rootView);
        menu.hideMenu(false);

        mMapView = (MapView) rootView.findViewById(R.id.map);
        // Only the map's own state is restored from the nested bundle; it is null on a fresh
        // start.
        Bundle mapViewSavedInstanceState = savedInstanceState != null ? savedInstanceState.getBundle(BUNDLE_KEY_MAP_STATE) : null;
        // MapView needs the host's lifecycle forwarded: create and resume here, then pause,
        // resume, destroy and low memory from the matching fragment callbacks.
        mMapView.onCreate(mapViewSavedInstanceState);
        mMapView.onResume();

        occuHandler = new Handler();
        hasRunOccu = false;
        // Each run starts the progress animation and, when region_occupancy_available is true,
        // requests occupancy for region_id, default 0; otherwise it shows a toast.
        occuRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    animateProgressBar();
                    WsCouponParkingInterface ws = CommunicationsInterface.getCPInterface(getActivity());
                    if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("region_occupancy_available", false)) {
                        ws.getOccupancyList(PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("region_id", 0), new Callback<OccupancyResponse>() {
                            @Override
                            public void success(OccupancyResponse occupancies, Response response) {
                                // Returning when the fragment is detached keeps the getActivity()
                                // calls below from failing.
                                if (getActivity() == null) {
                                    return;
                                }
                                // A null body shows a toast and a null response shows the failure
                                // dialog; the two checks are independent, and only a null body
                                // stops processing.
                                if (occupancies == null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getActivity(), "Failed to retrieve parking details", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                                if (response == null) {
                                    showOccuFailDialog();
                                }
                                if (occupancies == null) {
                                    return;
                                }
                                lots = occupancies.occupancies;
                                // Every existing marker is cleared before the new list is added,
                                // so a refresh replaces rather than appends; a null or empty list
                                // leaves the map empty and shows a toast.
                                mClusterManager.clearItems();
                                if (lots != null && lots.size() > 0) {
                                    for (Lot lot : lots) {
                                        // The coordinates are parsed inside the try, so a null or
                                        // non-numeric latitude or longitude skips only that lot
                                        // and the lots that come after it are still added.
                                        try {
                                            double lat = Double.parseDouble(lot.latitude);
                                            double lon = Double.parseDouble(lot.longitude);
                                            // A lot is added when filters are off for the region
                                            // or the Mobility tile is unchecked; otherwise only
                                            // lots whose bayType equals Mobility are added, and a
                                            // null bayType is skipped.
                                            boolean filter_bays = PreferenceManager.getDefaultSharedPreferences(getActivity())
                                                    .getBoolean("region_show_filters",false);
                                            if (!filter_bays || !mIsMobilityEnabled) mClusterManager.addItem(new CustomMarker(lot.vacant, lot.bayCount, lat, lon));
                                            else if(lot.bayType != null) {
                                                switch (lot.bayType) {
                                                    case "Mobility":
                                                        mClusterManager.addItem(new CustomMarker(lot.vacant, lot.bayCount, lat, lon));
                                                        break;
                                                }
                                            }
                                            // Re-clusters after each added lot, so lots added
                                            // before a failing one are already on the map.
                                            mClusterManager.cluster();
                                        } catch (RejectedExecutionException ree) {
                                            ree.printStackTrace();
                                        } catch (OutOfMemoryError ome) {
                                            ome.printStackTrace();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getActivity(), "Failed to get list of parking occupancies", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                            @Override
                            public void failure(RetrofitError error) {
                                // A network failure shows the retry dialog; the next scheduled run
                                // was already posted when the request was sent.
                                showOccuFailDialog();
                            }
                        });
                    } else {
                        Toast.makeText(getActivity(), "Parking occupancies are not available in your region", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    // An exception while reading settings or sending the request is shown as a
                    // toast and printed, and the repost below still runs.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(
                                    getActivity(),
                                    "Failed to get list of parking occupancies",
                                    Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    });
                }
                // Posted right after the request is queued, not when its response arrives, so the
                // interval counts from the send and a response slower than 30 s can overlap the
                // next request.
                occuHandler.postDelayed(occuRunnable, 30000);
            }
        };

        // Leads to onMapReady, which starts the first refresh.
        mMapView.getMapAsync(this);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Order matters: the map is stored, the camera centred and the cluster manager built
        // before the first refresh runs directly, then hasRunOccu lets later resumes post further
        // runs.
        this.googleMap = googleMap;
        moveToDefaultCoordinate();

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            this.googleMap.setMyLocationEnabled(false);
        }
        initializeClusterManager();
        occuRunnable.run();

        hasRunOccu = true;

        // Tapping empty map hides the floating menu with animation and resets its icon, and
        // collapses the filter sheet if it is expanded.
        this.googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (!menu.isMenuHidden()) {
                    menu.hideMenu(true);
                    currentIcon.setImageResource(R.drawable.map_nav);
                }
                if (mBehavior!=null && mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });

        currentIcon = menu.getMenuIconView();
        menu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                // On open, the exit icon is drawn at half its intrinsic size, so a 96 x 96 image
                // becomes 48 x 48; the cast means the resource must be a bitmap image.
                if (opened) {
                    Drawable d;
                    // From API 21 the theme-aware getDrawable overload is used.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        d = getActivity().getResources().getDrawable(R.drawable.map_nav_exit, getContext().getTheme());
                    } else {
                        d = getActivity().getResources().getDrawable(R.drawable.map_nav_exit);
                    }
                    int w = d.getIntrinsicWidth();
                    int h = d.getIntrinsicHeight();
                    Bitmap bmp = ((BitmapDrawable) d).getBitmap();
                    Drawable drawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bmp, w / 2, h / 2, true));
                    currentIcon.setImageDrawable(drawable);
                } else {
                    currentIcon.setImageResource(R.drawable.map_nav);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mapProgress != null) {
            mapProgress.setVisibility(View.GONE);
        }
        goToBuyParking();
        this.mMapView.setVisibility(View.GONE);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
        // Stops the refresh loop while paused; onResume posts it again once the first run has
        // happened.
        occuHandler.removeCallbacks(occuRunnable);
    }

    @OnClick(R.id.nav_my_location)
    public void onResetLocation(View view) {
        // Recentres on the device or region location at zoom 13.
        moveToDefaultCoordinate();
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
        if (hasRunOccu) occuHandler.post(occuRunnable);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // An empty bundle is stored when the map view does not exist yet, so onCreateView reads
        // back an empty map state.
        Bundle mapViewSaveState = new Bundle();
        if (mMapView != null) {
            mMapView.onSaveInstanceState(mapViewSaveState);
        }
        outState.putBundle(BUNDLE_KEY_MAP_STATE, mapViewSaveState);
        super.onSaveInstanceState(outState);
    }

    @OnClick(R.id.nav_direction)
    public void openGoogleMapsDirections(View v) {
        // The destination is the last tapped marker, so 1.5 and 2.25 give daddr=1.5,2.25. Limiting
        // the intent to the Google Maps package and checking resolveActivity shows the install
        // dialog when that app is absent.
        Uri navigationIntentUri = Uri.parse(new StringBuilder("http://maps.google.com/maps?daddr=").append(latitude).append(",").append(longitude).toString());
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, navigationIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps"); //Google Maps Only

        if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(mapIntent);
        } else {
            showNoGoogleMapsDialog();
        }
    }

    @OnClick(R.id.nav_pin)
    public void openGoogleMapsPin(View v) {
        // Builds a geo URI centred and pinned on the last tapped marker; latitude 1.5, longitude
        // 2.25 and zoom 15.0 give geo:1.5,2.25?z=15.0&q=1.5,2.25, with zoom written as a float.
        Uri navigationIntentUri = Uri.parse(new StringBuilder("geo:")
                .append(latitude).append(",")
                .append(longitude).append("?z=")
                .append(zoom).append("&q=")
                .append(latitude).append(",")
                .append(longitude).toString());
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, navigationIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps"); //GoogleMaps Only

        if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(mapIntent);
        } else {
            showNoGoogleMapsDialog();
        }
    }

    @Override
    public boolean onClusterClick(Cluster<CustomMarker> cluster) {
        // Centres on the mean item position, so items at (1, 2) and (3, 4) give (2, 3). Zoom steps
        // to the next level: below 18 goes to 18, 18.4 goes to 19, and at 21 or above the camera
        // does not move. Returning true marks the click as handled.
        double latitude = 0;
        double longitude = 0;
        for (CustomMarker customMarker : cluster.getItems()) {
            int vacancyLabel = customMarker.vacancyLabel;
            latitude += customMarker.getPosition().latitude;
            longitude += customMarker.getPosition().longitude;
        }
        latitude = latitude / cluster.getItems().size();
        longitude = longitude / cluster.getItems().size();
        float currentZoom = googleMap.getCameraPosition().zoom;
        if (currentZoom < 18.0f) {
            CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(latitude, longitude)).zoom(18.0f).build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        } else if (currentZoom == 18.0f || currentZoom >= 18.0f && currentZoom < 19.0f) {
            CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(latitude, longitude)).zoom(19.0f).build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        } else if (currentZoom == 19.0f || currentZoom >= 19.0f && currentZoom < 20.0f) {
            CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(latitude, longitude)).zoom(20.0f).build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        } else if (currentZoom == 20.0f || currentZoom >= 20.0f && currentZoom < 21.0f) {
            CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(latitude, longitude)).zoom(21.0f).build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
        return true;
    }

    @Override
    public void onClusterInfoWindowClick(Cluster<CustomMarker> cluster) {

    }

    @Override
    public boolean onClusterItemClick(CustomMarker customMarker) {
        // Hides the map toolbar and shows the floating menu, then stores the marker's position and
        // current zoom for the two Google Maps buttons. Returning false leaves the click unhandled
        // for the library.
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        if (menu.isMenuHidden()) {
            menu.showMenu(true);
        }
        latitude = customMarker.getPosition().latitude;
        longitude = customMarker.getPosition().longitude;
        zoom = googleMap.getCameraPosition().zoom;
        return false;
    }

    @Override
    public void onClusterItemInfoWindowClick(CustomMarker customMarker) {

    }

    private void moveToDefaultCoordinate() {
        // Uses the device location from RegionSelectionHelper when there is one, otherwise the
        // region_lat and region_lon preferences, default 0.0. Any exception, such as a non-numeric
        // preference or a null map, is swallowed and the camera stays where it was.
        try {
            Location location = RegionSelectionHelper.getInstance(getActivity().getApplication()).getLocation();
            CameraPosition cameraPosition;
            if (location != null) {
                cameraPosition =
                        new CameraPosition.Builder()
                                .target(new LatLng(location.getLatitude(), location.getLongitude()))
                                .zoom(13.0f)
                                .build();

            } else { // Use default location for region
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());

                cameraPosition =
                    new CameraPosition.Builder()
                            .target(new LatLng(
                                    Double.parseDouble(pref.getString("region_lat","0.0")),
                                    Double.parseDouble(pref.getString("region_lon","0.0"))))
                            .zoom(13.0f)
                            .build();
            }
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        } catch (Exception e) {
        }
    }

    public void animateProgressBar() {
        try {
            // The progress bar is looked up in the activity's view tree, not the fragment's. With
            // one value, ofInt animates from the current progress to the maximum over 2 s with
            // deceleration.
            mapProgress = (ProgressBar) getActivity().findViewById(R.id.progress_bar);
            final ObjectAnimator animator = ObjectAnimator.ofInt(mapProgress, "progress", mapProgress.getMax());
            animator.setDuration(2000);
            animator.setInterpolator(new DecelerateInterpolator());

            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mapProgress.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Hiding the bar and resetting it to 0 at the end lets the next refresh
                    // animate from empty again.
                    mapProgress.setVisibility(View.GONE);
                    mapProgress.setProgress(0);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });

            animator.start();
        } catch (Exception e) {
        }
    }

    private void doPermissionsFlow() {
    }

    /**
     * These static helpers read or change private state of the given fragment or call its private
     * methods, without checks; fields not yet set come back null, such as getGoogleMap before
     * onMapReady.
     */
    public static GoogleMap getGoogleMap(OccupancyFragment occupancyFragment) {
        return occupancyFragment.googleMap;
    }

    public static ClusterManager getClusterManager(OccupancyFragment occupancyFragment) {
        return occupancyFragment.mClusterManager;
    }

    public static ImageView getCurrentIcon(OccupancyFragment occupancyFragment) {
        return occupancyFragment.currentIcon;
    }

    public static BottomSheetBehavior getBehavior(OccupancyFragment occupancyFragment) {
        return occupancyFragment.mBehavior;
    }

    public static ProgressBar getMapProgress(OccupancyFragment occupancyFragment) {
        return occupancyFragment.mapProgress;
    }

    public static Bitmap getMarkerBitmapFor(OccupancyFragment occupancyFragment, int vacancies) {
        return occupancyFragment.getMarkerBitmap(vacancies);
    }

    public static void triggerOccuFailDialog(OccupancyFragment occupancyFragment) {
        occupancyFragment.showOccuFailDialog();
    }

    public static ArrayList getLots(OccupancyFragment occupancyFragment) {
        return occupancyFragment.lots;
    }

    /**
     * Changing lots does not touch the map; markers are rebuilt only by the refresh runnable,
     * which overwrites lots again.
     */
    public static ArrayList setLots(OccupancyFragment occupancyFragment, ArrayList arrayList) {
        occupancyFragment.lots = arrayList;
        return arrayList;
    }

    public static boolean isMobilityEnabled(OccupancyFragment occupancyFragment) {
        return occupancyFragment.mIsMobilityEnabled;
    }

    /**
     * Used by the filter tile click; the new value is read at the next refresh.
     */
    public static boolean setMobilityEnabled(OccupancyFragment occupancyFragment,
                                             boolean mobilityEnabled) {
        occupancyFragment.mIsMobilityEnabled = mobilityEnabled;
        return mobilityEnabled;
    }

    public static Runnable getOccuRunnable(OccupancyFragment occupancyFragment) {
        return occupancyFragment.occuRunnable;
    }

    public static Handler getOccuHandler(OccupancyFragment occupancyFragment) {
        return occupancyFragment.occuHandler;
    }

    /**
     * Returns the shared static array itself, so a caller changing an element changes the titles
     * the filter click handler compares.
     */
    public static String[] getTitles() {
        return mTitle;
    }

    public static void triggerGoToBuyParking(OccupancyFragment occupancyFragment) {
        occupancyFragment.goToBuyParking();
    }
}
