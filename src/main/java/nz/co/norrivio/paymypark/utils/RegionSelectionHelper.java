/*
 * Checks whether the device's location falls inside a region other than the one saved in
 * preferences, then either switches region automatically or asks the user in a dialog.
 * checkRegionChanged starts a run: it sets the running flag, requests fused location updates and
 * starts a timeout timer. The first location update stops the updates, fetches the region list and
 * tests the location against each region's centre and radius. The running flag blocks overlapping
 * runs; it is cleared when the check ends, on a network failure, after a dialog button, or at the
 * timeout. Preferences remember the automatic-switch choice and the last declined region pair, so
 * a declined suggestion is not shown again.
 */
package nz.co.norrivio.paymypark.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.CountDownTimer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.List;

import nz.co.norrivio.paymypark.PayMyParkApplication;
import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.models.Region;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RegionSelectionHelper{

    /**
     * Created anew on each requestGPSLocationUpdates call with permission; stopGPSLocationUpdates
     * checks for null because no client exists before then.
     */
    private FusedLocationProviderClient mFusedLocationClient;
    private Application application;
    private SharedPreferences sharedPreferences;
    /**
     * Activity taken from the application when the dialog opened or an automatic switch began; the
     * dialog's Yes button reuses it through switchToSuggestedRegion.
     */
    private Activity currentActivity = null;

    private LocationRequest mLocationRequest;
    private LocationCallback mLocationCallback;

    /**
     * True from checkRegionChanged until the check ends. It prevents a second run from starting
     * and tells the timer whether to give up.
     */
    private boolean running = false;
    /**
     * Set when the suggestion dialog is shown and cleared on dismiss or cancel, so a later run
     * can't stack a second dialog.
     */
    private boolean dialogShowing = false;

    /**
     * Latest known location, reset to null at the start of each run and filled by getLastLocation
     * or by a location update.
     */
    private Location mLocation = null;

    /**
     * Single shared instance; the Application passed on the first getInstance call is kept, and
     * later arguments are ignored.
     */
    private static RegionSelectionHelper instance;


    private RegionSelectionHelper(Application application){
        this.application = application;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(application.getApplicationContext());
    }

    public static RegionSelectionHelper getInstance(Application application){
        if(instance == null){
            instance = new RegionSelectionHelper(application);
        }
        return instance;
    }

    /**
     * Returns true unless the stored declined key equals "current|suggested". Example: after
     * declining a switch from "A" to "B" the key is "A|B", so the dialog stays hidden for A to B
     * but shows again for A to C.
     */
    private boolean checkIfDialogShouldBeOpened(String currentSelectedRegionName, String suggestedRegionName) throws Exception {
        String lastRegionChangeReference = sharedPreferences.getString("LAST_REGION_CHANGE_REFERENCE", null);
        if(lastRegionChangeReference == null){
            return true;
        }
        return !lastRegionChangeReference.equals(getKeyForDialogOpenControl(currentSelectedRegionName, suggestedRegionName));
    }

    private String getKeyForDialogOpenControl(String currentSelectedRegionName, String suggestedRegionName) throws Exception {
        return currentSelectedRegionName+"|"+suggestedRegionName;
    }

    /**
     * Forgets the declined suggestion so the dialog can appear again; commit writes the change
     * synchronously.
     */
    private void removeLastRegionChangeReference() throws Exception {
        sharedPreferences.edit().remove("LAST_REGION_CHANGE_REFERENCE").commit();
    }

    /**
     * Three states: null removes the key so the dialog is offered, true switches without asking,
     * and false neither switches nor asks.
     */
    private void setSwitchRegionAutomatically(Boolean setting){
        if(setting == null){
            sharedPreferences.edit().remove("SWITCH_REGION_AUTOMATICALLY").commit();
        }else{
            sharedPreferences.edit().putBoolean("SWITCH_REGION_AUTOMATICALLY", setting).commit();
        }
    }

    public boolean checkSwitchRegionAutomatically(){
        return sharedPreferences.getBoolean("SWITCH_REGION_AUTOMATICALLY", false);
    }

    /**
     * True only when no automatic-switch choice has been saved, whatever its value.
     */
    private boolean userWantToSeeTheDialog(){
        return !sharedPreferences.contains("SWITCH_REGION_AUTOMATICALLY");
    }

    /**
     * Removes the callback registered by requestGPSLocationUpdates. Does nothing without fine
     * location permission or before any client exists.
     */
    private void stopGPSLocationUpdates() throws Exception{
        if (ContextCompat.checkSelfPermission(application.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            if(mFusedLocationClient != null)
                mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
    }

    /**
     * Without fine location permission nothing is requested, and the run ends only at the timer's
     * timeout. Otherwise it registers a callback whose result stores the location and starts the
     * region check, and it also asks for the last known location. Callbacks are delivered on the
     * looper of the calling thread.
     */
    private void requestGPSLocationUpdates() throws Exception{
        if (ContextCompat.checkSelfPermission(application.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(application.getApplicationContext());
            mLocationCallback = new LocationCallback(){
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    super.onLocationResult(locationResult);
                    // getLastLocation returns the newest location in the delivered batch.
                    mLocation = locationResult.getLastLocation();
                    RegionSelectionHelper.this.processLocationUpdate();
                }
            };
            createLocationRequest();
            getLastLocation();
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
        }
    }

    private void processLocationUpdate(){
        try{
            // Updates are stopped before the region list is fetched, so one location drives the
            // whole check.
            stopGPSLocationUpdates();
        }catch(Exception e){
            e.printStackTrace();
        }

        initProcess();
    }

    /**
     * Fetches the region list asynchronously. On success it runs the comparison; a network
     * failure, or an exception during the comparison, ends the run by clearing running.
     */
    private void initProcess(){
        CommunicationsInterface.getCPInterface(this.application.getApplicationContext()).getRegionList(new Callback<List<Region>>() {
            @Override
            public void success(List<Region> regionList, Response response) {
                try {
                    selectRegionByGPSCoordinate(regionList);
                }catch(Exception e){
                    e.printStackTrace();
                    RegionSelectionHelper.this.running = false;
                }
            }

            @Override
            public void failure(RetrofitError error) {
                RegionSelectionHelper.this.running = false;
            }
        });
    }

    /**
     * Returns the first region in list order whose radiusMeters reaches the distance to its
     * centre, rounded to whole metres, so when regions overlap the list order decides. Returns
     * null when the location is outside all of them. Example: a point 1499.6 m from a centre
     * rounds to 1500 and matches a radius of 1500.
     */
    private Region selectClosestRegionToCoordinate(List<Region> regionList, Location gpsLocation) throws Exception{
        for(Region region : regionList){
            float  offset = calculateDistanceBetweenCoordinates(gpsLocation.getLatitude(), gpsLocation.getLongitude(), region.regionLat, region.regionLng);
            int roundedOffset = Math.round(offset);
            if(region.radiusMeters >= roundedOffset){
                return region;
            }
        }

        return null;

    }

    /**
     * Ends the run at once if no location is known. A suggestion equal to the saved region clears
     * the declined key, so a later move away can prompt again. A switch or prompt happens only
     * when no region is saved (id 0) or the suggestion differs, and that pair was not declined;
     * automatic switching takes precedence over the dialog. running is cleared on return even
     * while the dialog is open, and dialogShowing is what prevents a second dialog.
     */
    private void selectRegionByGPSCoordinate(List<Region> regionList) throws Exception{
        Location location = this.getLocation();
        if(location == null){
            this.running = false;
            return;
        }

        final int selectedRegionID = sharedPreferences.getInt("region_id", 0);
        String selectedRegionName = sharedPreferences.getString("region_name", "");

        Region suggestedRegion = this.selectClosestRegionToCoordinate(regionList, location);

        if(suggestedRegion != null) {
            if(suggestedRegion.regionId == selectedRegionID){
                this.removeLastRegionChangeReference();
            }

            if(selectedRegionID == 0 || suggestedRegion.regionId != selectedRegionID) {
                if(this.checkIfDialogShouldBeOpened(selectedRegionName, suggestedRegion.regionName)){
                    if (checkSwitchRegionAutomatically()) {
                        switchToSuggestedRegion(suggestedRegion);
                    }else if(this.userWantToSeeTheDialog() && !dialogShowing){
                        showDialogRegionSuggested(selectedRegionName, suggestedRegion);
                    }
                }
            }
        }

        this.running = false;
    }

    /**
     * With automatic switching on, the activity is looked up fresh; otherwise, as on the dialog's
     * Yes path, the activity saved when the dialog opened is used. Without an activity nothing
     * happens. A progress dialog is shown and handed to RegionUtils.saveRegionToSharedPreferences.
     */
    private void switchToSuggestedRegion(Region suggestedRegion){
        if (checkSwitchRegionAutomatically()) {
            currentActivity = ((PayMyParkApplication)application).getCurrentActivity();
        }
        if(currentActivity != null) {
            try {

                ProgressDialog progress = ProgressDialog.show(currentActivity, null, "Switching region");
                RegionUtils.saveRegionToSharedPreferences(currentActivity, suggestedRegion, false, false, progress);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the saved choice first, so with neither "don't show" box checked the dialog will be
     * offered again. The turn-off box instead stores false under "region_dialog_toggle".
     */
    private void setDiaglogCheckBoxStatus(AppCompatCheckBox dontShowAlways, AppCompatCheckBox dontShowNever, AppCompatCheckBox turnDialogBack){
        setSwitchRegionAutomatically(null);
        if(dontShowAlways.isChecked()) setSwitchRegionAutomatically(true);
        if(dontShowNever.isChecked()) setSwitchRegionAutomatically(false);
        if(turnDialogBack.isChecked()) sharedPreferences.edit().putBoolean("region_dialog_toggle", false).commit();
    }

    /**
     * Builds the dialog from the application's current activity; nothing is shown when there is
     * none. The three checkboxes act as a radio group: each click handler unchecks the other two,
     * so setDiaglogCheckBoxStatus sees at most one checked. Yes switches region and No records
     * "current|suggested" as declined. Both buttons apply the checkbox choice and clear running.
     */
    private void showDialogRegionSuggested(String selectedRegionName, Region suggestedRegion) throws Exception{
        this.currentActivity = ((PayMyParkApplication)application).getCurrentActivity();
        if(currentActivity != null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
            builder.setTitle("Region Select");

            View view = currentActivity.getLayoutInflater().inflate(R.layout.dialog_region_suggestion, null);
            builder.setView(view);

            final AppCompatCheckBox turnOffDialogBox = (AppCompatCheckBox) view.findViewById(R.id.cbTurnOffDialogSwitch);
            final AppCompatCheckBox dontShowAlwaysBox = (AppCompatCheckBox) view.findViewById(R.id.cbDontShowAlwaysSwitch);
            final AppCompatCheckBox dontShowNeverBox = (AppCompatCheckBox) view.findViewById(R.id.cbDontShowNeverSwitch);

            turnOffDialogBox.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if(dontShowNeverBox.isChecked()) dontShowNeverBox.setChecked(false);
                    if(dontShowAlwaysBox.isChecked()) dontShowAlwaysBox.setChecked(false);
                }
            });

            dontShowAlwaysBox.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if(dontShowNeverBox.isChecked()) dontShowNeverBox.setChecked(false);
                    if(turnOffDialogBox.isChecked()) turnOffDialogBox.setChecked(false);
                }
            });

            dontShowNeverBox.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if(dontShowAlwaysBox.isChecked()) dontShowAlwaysBox.setChecked(false);
                    if(turnOffDialogBox.isChecked()) turnOffDialogBox.setChecked(false);
                }
            });

            TextView tvMessage = (TextView) view.findViewById(R.id.tvMessage);
            tvMessage.setText("You are in a different region than what is selected in the settings.\n\n" +
                    "Do you want to switch region from \"" + selectedRegionName + "\" to \"" + suggestedRegion.regionName + "\"?");

            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    RegionSelectionHelper.this.switchToSuggestedRegion(suggestedRegion);
                    RegionSelectionHelper.this.setDiaglogCheckBoxStatus(dontShowAlwaysBox, dontShowNeverBox, turnOffDialogBox);
                    RegionSelectionHelper.this.running = false;
                }
            });

            builder.setNegativeButton("No", new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        sharedPreferences.edit().putString("LAST_REGION_CHANGE_REFERENCE", getKeyForDialogOpenControl(selectedRegionName, suggestedRegion.regionName)).commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    RegionSelectionHelper.this.setDiaglogCheckBoxStatus(dontShowAlwaysBox, dontShowNeverBox, turnOffDialogBox);
                    RegionSelectionHelper.this.running = false;
                }
            });

            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    RegionSelectionHelper.this.dialogShowing = false;
                }
            });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    RegionSelectionHelper.this.dialogShowing = false;
                }
            });

            // Back presses and outside taps can't close the dialog, so only a button ends it.
            builder.setCancelable(false);
            AlertDialog alert11 = builder.create();
            alert11.show();
            this.dialogShowing = true;
            alert11.setCanceledOnTouchOutside(false);

        }
    }

    // Gives up on location updates if the region check is still running after the timeout
    private void timer(){
        // 21 seconds in total; the check on ticks where the seconds left are a multiple of 5 stops
        // the timer early once a location has arrived and the region check has ended.
        new CountDownTimer(21000, 1000){
            @Override
            public void onFinish() {
                try{
                    // Gives up only while a run is still active; a run that has already finished
                    // is left as it is.
                    if(RegionSelectionHelper.this.running){
                        RegionSelectionHelper.this.stopGPSLocationUpdates();
                        RegionSelectionHelper.this.running = false;
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // millisUntilFinished/1000 truncates: for example, 14999 ms left gives 14 and is
                // skipped, while anything from 15000 to 15999 ms gives 15 and is checked.
                if((millisUntilFinished/1000)%5 == 0){
                    if(RegionSelectionHelper.this.mLocation != null && !RegionSelectionHelper.this.running){
                        // Cancelling also skips onFinish, which would find running false here
                        // anyway.
                        this.cancel();
                    }
                }
            }
        }.start();
    }


    /**
     * Balanced power accuracy, with updates about every 5 seconds and no faster than every 3
     * seconds; the first result stops updates in any case.
     */
    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(5000);
        mLocationRequest.setFastestInterval(3000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    }

    /**
     * Only seeds mLocation and does not start the region check, so a cached location alone never
     * triggers a comparison. A SecurityException is ignored.
     */
    private void getLastLocation(){
        try{
            mFusedLocationClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
                @Override
                public void onComplete(Task<Location> task) {
                    if(task.isSuccessful() && task.getResult() != null){
                        RegionSelectionHelper.this.mLocation = task.getResult();
                    }
                }
            });
        }catch(SecurityException e){}
    }

    /**
     * Haversine great-circle distance with a mean Earth radius of 6371 km, returned in metres.
     * Example: points one degree of latitude apart on the same meridian give c ≈ 0.017453 rad,
     * which is about 111195 m.
     */
    private static float calculateDistanceBetweenCoordinates(double startLat, double startLong, double endLat, double endLong) throws Exception
    {
        double dLat  = Math.toRadians((endLat - startLat));
        double dLong = Math.toRadians((endLong - startLong));

        startLat = Math.toRadians(startLat);
        endLat   = Math.toRadians(endLat);

        double a = Math.sin(dLat/2) * Math.sin(dLat/2) + Math.sin(dLong/2) * Math.sin(dLong/2) * Math.cos(startLat) * Math.cos(endLat);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));

        return new Float((6371 * c)*1000); //in meters

    }

    /**
     * Null until a location is known in the current run.
     */
    public Location getLocation(){
        return this.mLocation;
    }

    /**
     * Entry point for a region check. Returns without doing anything when the user chose never to
     * switch (key saved as false) or when a run is already active. Otherwise it clears the
     * previous location, marks the run active, requests updates and always starts the timer, so a
     * run without permission or updates still ends after about 21 seconds.
     */
    public void checkRegionChanged(){
        if(!this.userWantToSeeTheDialog() && !this.checkSwitchRegionAutomatically()) return;
        if(this.running) return;
        this.mLocation = null;
        this.running = true;
        try{
            this.requestGPSLocationUpdates();
        }catch(Exception e){
            e.printStackTrace();
        }
        timer();
    }

    /**
     * Resets both preference-based choices so the next check may prompt again; a run in progress
     * is not stopped.
     */
    public void clearRegionSelectoinHelperState() throws Exception {
        this.removeLastRegionChangeReference();
        this.setSwitchRegionAutomatically(null);
    }


}
