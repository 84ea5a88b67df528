/*
 * Launch screen that logs the app open and a root check, then gates startup in order: internet
 * check, comms URL override, then a server OS-version warning. After that it either sends a user
 * with no saved region to the introduction, after fetching countries to decide whether a country
 * slide is needed, or downloads app data. Download results come back through the
 * AppDataDownloadCallback methods. On success it saves the last-updated date, hands the stored
 * deep link to DeeplinkFacade and finishes. Two fields carry state between steps: mLastUpdateDate
 * goes from the region check to the success callback, and actionData goes from the incoming intent
 * to the success callback.
 */
package nz.co.norrivio.paymypark.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.scottyab.rootbeer.RootBeer;

import java.util.List;

import nz.co.norrivio.paymypark.HomeActivity;
import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.communications.CommsURLSwitcher;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.communications.WsCouponParkingInterface;
import nz.co.norrivio.paymypark.models.Country;
import nz.co.norrivio.paymypark.models.OSWarning;
import nz.co.norrivio.paymypark.models.Region;
import nz.co.norrivio.paymypark.utils.ADREvent;
import nz.co.norrivio.paymypark.utils.ADREventLogger;
import nz.co.norrivio.paymypark.utils.AppHelper;
import nz.co.norrivio.paymypark.utils.BalanceHelper;
import nz.co.norrivio.paymypark.utils.CountryUtils;
import nz.co.norrivio.paymypark.utils.DeeplinkFacade;
import nz.co.norrivio.paymypark.utils.PMPCache;
import nz.co.norrivio.paymypark.utils.RegionUtils;
import nz.co.norrivio.paymypark.utils.TimeHelper;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DynamicLaunchActivity extends Activity
        implements CommunicationsInterface.AppDataDownloadCallback {

    /**
     * The activity itself as a Context, so anonymous callbacks can build dialogs without resolving
     * this to the callback object.
     */
    private Context con = DynamicLaunchActivity.this;
    /**
     * Stays null unless the region check reports a known update date; only a non-null value is
     * persisted on download success.
     */
    private String mLastUpdateDate = null;
    /**
     * Deep link parsed from the most recent intent and consumed only in onAppDataDownloadSuccess.
     */
    private DeeplinkFacade.ActionData actionData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Logged first, so an app open is recorded even if the user later cancels at the internet
        // dialog.
        ADREventLogger.getInstance()
                .logEvent("AppOpen", "");

        doRootCheck();

        setContentView(R.layout.activity_dynamic_launch);

        //check for internet connection and download app data once ensured
        showInternetDialogIfNecessary();

        // The launch intent is parsed here; later intents replace actionData through onNewIntent.
        handleIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Uses the intent passed in rather than getIntent(), which Activity does not update on its
        // own in onNewIntent.
        handleIntent(intent);
    }

    private void doDynamicCommsURLSet() {
        // The OS check runs only from this callback, so it always follows whatever override the
        // switcher applies.
        CommsURLSwitcher.overrideCommsURL(this, new CommsURLSwitcher.CommsURLCallback() {
            @Override
            public void onCommsUrlSet() {
                doOSCheck();
            }
        });
    }

    private void doOSCheck() {
        // The request is made only when an interface is returned; with null, this method does
        // nothing further.
        final WsCouponParkingInterface cpInterface = CommunicationsInterface.getInitCPInterface(this);

        if (cpInterface != null) {

            // Sends the platform name and numeric SDK level; a null body means no warning, and any
            // failure is treated the same way.
            cpInterface.getOSWarningMessage("Android", Build.VERSION.SDK_INT, new Callback<OSWarning>() {
                @Override
                public void success(OSWarning osWarning, Response response) {

                    if (osWarning != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(con);
                        builder.setIconAttribute(android.R.attr.alertDialogIcon);
                        builder.setMessage(osWarning.message);

                        // A bypassable warning lets the user continue the normal launch; a
                        // non-bypassable one only offers the website.
                        if (osWarning.bypassable) {
                            builder.setTitle("Version warning");
                            builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    openIntroOrDownloadData();
                                }
                            });
                        } else if (!osWarning.bypassable) {
                            builder.setTitle("Version not supported");
                            builder.setPositiveButton("Go to website", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Finishing before starting the browser means back from the
                                    // browser does not return to this screen.
                                    finish();
                                    goToWebsite();
                                }
                            });
                        }

                        AlertDialog dialog = builder.create();
                        // Not cancelable, so the positive button is the only way out of the
                        // warning.
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.setCancelable(false);
                        dialog.show();

                    } else {
                        openIntroOrDownloadData();
                        // The balance refresh happens only on the no-warning path, not after a
                        // bypassed warning or a failed request.
                        BalanceHelper.refreshBalance(con, null);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    openIntroOrDownloadData();
                }
            });

        }

    }

    /**
     * Records isRooted() as the string "true" or "false"; any exception is printed and the launch
     * carries on.
     */
    private void doRootCheck(){
        try {
            RootBeer rootBeer = new RootBeer(this);
            ADREventLogger.getInstance()
                    .logEvent(new ADREvent("App_started")
                            .putString("Rooted", ""+rootBeer.isRooted()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void goToWebsite() {

        // Opens the web URL from CommunicationsInterface in whatever app handles ACTION_VIEW.
        String webUrl = CommunicationsInterface.getWebUrl(this);

        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(webUrl));
        startActivity(browserIntent);
    }

    private void handleIntent(Intent intent) {
        actionData = DeeplinkFacade.Companion.getLink(intent);
    }

    /**
     * Chooses between onboarding and data download based on whether a region name is stored.
     */
    private void openIntroOrDownloadData() {

        // The empty default makes a missing key and a stored empty string both count as no region.
        if (PreferenceManager.getDefaultSharedPreferences(this).getString("region_name", "").equals("")) {

            //no region has been selected show intro

            CommunicationsInterface.getCommonInterface(this).getCountries(new Callback<List<Country>>() {
                @Override
                public void success(List<Country> countries, Response response) {

                    if (countries != null && countries.size() > 0) {

                        // do we need to show slide with country selection?
                        int activeCountries = 0;
                        // Example: countries [A inactive, B active, C active] gives
                        // activeCountries 2 and the country slide; [A inactive, B inactive] gives
                        // 0, so singleCountry stays A and is saved.
                        Country singleCountry = countries.get(0);

                        for (Country c : countries) {
                            if (c.Active) {
                                if (activeCountries == 0) {
                                    singleCountry = c;
                                }
                                activeCountries += 1;
                            }
                        }

                        // The country slide is shown only when more than one country is active.
                        // Otherwise the active country, or the first returned if none is active, is
                        // saved and only the region slide follows.
                        if (activeCountries > 1) {
                            // ask about which country user wants to use, as more than 1 returned
                            showIntro(true);
                        } else {
                            //save the single country to shared prefs and skip slide
                            CountryUtils.saveCountryToSharedPreferences(getApplicationContext(), singleCountry);
                            showIntro(false);
                        }

                    } else {
                        // something went wrong, default to this.
                        showIntro(false);
                    }


                }

                @Override
                public void failure(RetrofitError error) {
                    //default to this if there is a problem
                    showIntro(false);
                }
            });

        } else {

            String existingCountryName = PreferenceManager.getDefaultSharedPreferences(this).getString("country_name", "");

            // Only fills in a country when none is stored, so an existing saved country is never
            // overwritten.
            if(existingCountryName.equals("")){
                //existing users without a saved country get New Zealand
                Country c = new Country();
                c.Name = "New Zealand";
                c.Code = "NZD";
                c.Active = true;

                CountryUtils.saveCountryToSharedPreferences(this, c);
            }

            TimeHelper.printInterval("DynamicLaunchActivity downloadAppData begin");

            RegionUtils.checkLastUpdated(con, new RegionUtils.DataLastUpdatedCallback() {
                @Override
                public void onComplete(boolean knewDataUpdateDate, String updateDate, List<Region> regions) {
                    // With a known update date the full app-data download runs and the date is
                    // kept for saving on success.
                    if (knewDataUpdateDate) {
                        mLastUpdateDate = updateDate;

                        CommunicationsInterface.downloadAppData(DynamicLaunchActivity.this,
                                true, false, false, DynamicLaunchActivity.this, new Handler(), true, true);

                    } else {
                        //just call CheckAppVersion to do config data downloading
                        CommunicationsInterface.checkAppVersionHandler(DynamicLaunchActivity.this.getBaseContext(), DynamicLaunchActivity.this, new Handler(), true, new CommunicationsInterface.CheckAppCallback() {
                            @Override
                            public void OnComplete() {
                                onAppDataDownloadSuccess();
                            }
                        });
                    }
                }
            });
        }

    }


    private void showInternetDialogIfNecessary() {
        //Need to check whether we need to show the internet dialog
        if (!AppHelper.checkInternetConnection(this)) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIconAttribute(android.R.attr.alertDialogIcon);
            builder.setTitle(getResources().getString(R.string.internet_dialog_title));
            builder.setMessage(R.string.internet_dialog_message);
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showInternetDialogIfNecessary();
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
            // Logged on each failed check, with the stored region or "Not set" when none is saved.
            ADREventLogger.getInstance()
                    .logEvent(new ADREvent("Network_check_failed")
                            .putString("Region", PreferenceManager.getDefaultSharedPreferences(this).getString("region_name", "Not set")));
        } else {
            doDynamicCommsURLSet();
        }
    }


    /**
     * Finishes after starting the introduction so back does not return to the launch screen.
     */
    private void showIntro(boolean multipleCountries) {
        Intent intent = new Intent(this, IntroductionActivity.class);
        intent.putExtra("multiple_countries", multipleCountries);
        startActivity(intent);
        finish();
    }

    @Override
    public void onAppBelowMinVersion(String minVersion, String storeLink) {
        // Delegates to AppHelper with the minimum version and store link from the version check.
        AppHelper.handleMinVersion(this, minVersion, storeLink);
    }

    @Override
    public void onAppDataDownloadSuccess() {
        // save last_updated date value to prevent unnecessary data downloads in the future
        if (mLastUpdateDate != null) {
            // Stored under "data_last_updated" so a later launch can compare against it.
            PMPCache.get(this).put("data_last_updated", mLastUpdateDate);
        }

        DeeplinkFacade.Companion.handleLink(this, actionData);

        // Zero transition animations make the switch to the deep-link target look direct.
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    public void onAppDataDownloadFailed(String where, boolean isKnownError) {
        // Any exception while building or showing the dialog is swallowed, so a failed download
        // never crashes the launch.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIconAttribute(android.R.attr.alertDialogIcon);
            builder.setTitle("Data download failed");
            builder.setMessage("Failed to download " + where + ". Please check your internet connection and restart PayMyPark.");

            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent i = new Intent(DynamicLaunchActivity.this, HomeActivity.class);
                    // OK still continues to HomeActivity, even though the data download failed.
                    startActivity(i);
                    finish();
                }
            });

            builder.setCancelable(false);

            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);


            // Showing a dialog on a finishing activity is skipped, since its window may be gone.
            if (!isFinishing()) {
                dialog.show();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onAppMaintenanceMode(String message) {
        // Both the Ok button and the cancel listener finish the activity, so maintenance mode ends
        // the launch.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIconAttribute(android.R.attr.alertDialogIcon);
        builder.setTitle("Unavailable");
        builder.setMessage(message);

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                //Exit app by finish()
                //Need this in case user taps on back button
                finish();
            }
        });


        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });


        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }
}
