/*
 * Helpers that read the device's current network and show network-related alert dialogs. Each of
 * the two queries reads the active network from ConnectivityManager on its own. The dialog methods
 * take caller-supplied text and click listeners and keep no state.
 */
package nz.co.norrivio.paymypark.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import app.common.util.PaymentRequestHelper;

import nz.co.norrivio.paymypark.R;

public class NetworkHelper {


	/**
	 * Returns true only when an active network exists and is both available and connected; a null
	 * context yields false.
	 */
	public static boolean checkInternetConnection( Context context ){
		
    	boolean result = false;
    	if (context != null ){

	    	ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    	// getActiveNetworkInfo is queried once, so both checks read the same network state.
	    	NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	    	result = activeNetwork != null && activeNetwork.isAvailable()
	    			&& activeNetwork.isConnected();
    	}
	    return result;
	}
	
	public static String getNetworkConnectionDescription( Context context ){
		
		// Any exception, including one from a null context or a missing system service, becomes an
		// empty string.
		try {
			
	    	ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    	NetworkInfo networkInfo = cm.getActiveNetworkInfo();
	    	if ( networkInfo == null ) return "No network connection";
	    	
	    	// Mobile and Wi-Fi get names; any other type is reported by its numeric constant, so
	    	// an Ethernet network gives "Type 9".
	    	switch(networkInfo.getType()){
				case ConnectivityManager.TYPE_MOBILE:
					return "Mobile";
					
				case ConnectivityManager.TYPE_WIFI:
					
					WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

					WifiInfo info = wifi.getConnectionInfo();
					// For Wi-Fi, the SSID reported by WifiManager is appended when connection info
					// is present.
					return ( info == null ) ? "Wifi" : "Wifi " + info.getSSID();

				default:
					return "Type " + networkInfo.getType();
	    	}
	    	
		} catch (Exception e) { return ""; }
	}

	public static void showNetworkFailureRetryDialog(final Context context, String title, String message, DialogInterface.OnClickListener onclickRetry, DialogInterface.OnClickListener onClickCancel) {
		// A null context returns without showing anything.
		if ( context == null ) return;
		
        AlertDialog alertDialog = new AlertDialog.Builder(context).setIconAttribute(android.R.attr.alertDialogIcon)
    	        .setTitle(title)
    	        .setMessage(message)
    	        .setPositiveButton("Retry", onclickRetry)
    	        .setNegativeButton("Cancel", onClickCancel)
    	        .create();
        // Back presses and taps outside are both disabled, so the dialog closes only through Retry
        // or Cancel; a null listener just closes it.
        alertDialog.setCancelable( false );
        alertDialog.setCanceledOnTouchOutside( false );
        alertDialog.show();
    }

	public static void showNoInternetDialog(final Context context, String message) {

		AlertDialog.Builder alertInternet = new AlertDialog.Builder(context);

		alertInternet.setIconAttribute(android.R.attr.alertDialogIcon);
		// The context must be non-null here, because the title is read from its resources.
		alertInternet.setTitle(context.getResources().getString(R.string.internet_dialog_title));
		alertInternet.setMessage(message);

		// Adds the Ok button through PaymentRequestHelper with a null listener.
		PaymentRequestHelper.setOkButton(alertInternet, "Ok", null);


	}
}
