/*
 * Base activity that, while in the foreground, checks whether a newly available Wi-Fi network
 * reaches the open internet. On resume it registers a Wi-Fi network callback, and on pause it
 * unregisters it and drops the callback object. Each time a Wi-Fi network becomes available the
 * callback fires an asynchronous HTTP request to a connectivity-check URL, and any status other
 * than 204 shows an alert through showDialog on the UI thread. showDialog is public, so subclasses
 * can use the same guarded dialog builder.
 */
package nz.co.norrivio.paymypark.app;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ADRBaseActivity extends AppCompatActivity {

    /**
     * Typed as Object and cast to ConnectivityManager.NetworkCallback where used; null until
     * getNetworkCallback builds one, and set back to null after unregistering.
     */
    private Object mNetworkCallback;

    /**
     * Static entry point used from the network callback, passing the activity whose
     * checkGenerate204 should run.
     */
    public static void checkConnectivity(final ADRBaseActivity baseActivity) {
        baseActivity.checkGenerate204();
    }

    private void checkGenerate204() {
        try {
            OkHttpClient client = new OkHttpClient();

            // The URL comes from the system property paymypark.connectivityCheckUrl when it is
            // set, else from the default check endpoint, which answers 204 with an empty body on
            // open internet.
            Request request = new Request.Builder()
                    .url(System.getProperty("paymypark.connectivityCheckUrl", "http://connectivitycheck.android.com/generate_204"))
                    .build();

            // enqueue runs the request off the main thread, so this method returns at once and the
            // results arrive on an OkHttp worker thread.
            client.newCall(request).enqueue(new Callback() {
                // A failed request, such as when no route to the host exists, shows nothing.
                @Override
                public void onFailure(Call call, IOException e) {
                    // do nothing
                }

                @Override
                public void onResponse(Call call, Response response) {
                    int code = response.code();
                    // The body is never read, so the response is closed right after taking its
                    // code to release the connection.
                    response.close();
                    // Any other status, such as a 200 or a 302 from a page standing in for the
                    // check URL, triggers the alert; dialogs must be built on the UI thread, hence
                    // runOnUiThread.
                    if (code != 204) {
                        //Captive portal WIFI detected
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showDialog("Internet Connection", "Probably connected to a Captive Portal WIFI, please check your network connection and try again.", "Ok", null, null, null);
                            }
                        });

                    }
                }
            });

        } catch (Exception e) {
            // Exceptions while building the request, such as a malformed override URL, are printed
            // and otherwise ignored.
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void registerNetworkCallback() {
        try {
            // NetworkRequest and network callbacks exist only from API 21, so older devices never
            // register and never run the check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkRequest request = new NetworkRequest
                        .Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .build();
                // Only Wi-Fi transports match the request, so mobile data becoming available does
                // not trigger a check.
                connectivityManager.registerNetworkCallback(request, (ConnectivityManager.NetworkCallback) getNetworkCallback());
            }
        } catch (Exception e) {
            // ConnectivityManager rejects registering the same callback object twice; like any
            // other failure here, that is printed and ignored.
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void unregisterNetworkCallback() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                connectivityManager.unregisterNetworkCallback((ConnectivityManager.NetworkCallback) getNetworkCallback());
                // The old object is unregistered first and only then cleared, so the next resume
                // builds and registers a fresh callback.
                mNetworkCallback = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Object getNetworkCallback() {
        // Builds the callback once and keeps it in mNetworkCallback, so register and unregister
        // pass the same instance.
        ConnectivityManager.NetworkCallback nc = (ConnectivityManager.NetworkCallback) mNetworkCallback;
        if (nc == null) {
            nc = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    // onAvailable runs on a ConnectivityManager thread; checkConnectivity only
                    // enqueues the request, and any UI work is posted back with runOnUiThread.
                    ADRBaseActivity.checkConnectivity(ADRBaseActivity.this);
                }

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                    super.onCapabilitiesChanged(network, networkCapabilities);
                }

                @Override
                public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                    super.onLinkPropertiesChanged(network, linkProperties);
                }

                @Override
                public void onLosing(Network network, int maxMsToLive) {
                    super.onLosing(network, maxMsToLive);
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                }

                @Override
                public void onUnavailable() {
                    super.onUnavailable();
                }
            };
            mNetworkCallback = nc;
        }
        return nc;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The callback is registered only between onResume and onPause, so no checks or alerts
        // happen while this activity is paused.
        unregisterNetworkCallback();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerNetworkCallback();
    }

    public void showDialog(String title, String message, String positiveButtonText, DialogInterface.OnClickListener positiveClickListener, String negativeButtonText, DialogInterface.OnClickListener negativeClickListener) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message);
            // TextUtils.isEmpty treats null and "" alike, so null text leaves that button out; the
            // connectivity alert passes null for the negative pair and gets a single Ok button.
            if (!TextUtils.isEmpty(positiveButtonText)) {
                builder.setPositiveButton(positiveButtonText, positiveClickListener);
            }
            if (!TextUtils.isEmpty(negativeButtonText)) {
                builder.setNegativeButton(negativeButtonText, negativeClickListener);
            }
            AlertDialog dialog = builder.create();
            // Any exception while building or showing, for example when the activity's window is
            // already gone, is swallowed, and then no dialog appears.
            dialog.show();
        } catch (Exception e) {
            //do nothing
        }
    }
}
