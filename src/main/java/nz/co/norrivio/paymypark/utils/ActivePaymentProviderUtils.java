/*
 * Asks the server for the active payment provider with a blocking call and stores its id in the
 * default shared preferences under "current_provider_id". commit writes synchronously, and a
 * RetrofitError is rethrown as PMPDownloadError carrying its message.
 */
package nz.co.norrivio.paymypark.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import nz.co.norrivio.paymypark.app.PMPDownloadError;
import nz.co.norrivio.paymypark.communications.WsCouponParkingInterface;
import nz.co.norrivio.paymypark.communications.payments.PaymentProviderConfig;

import retrofit.RetrofitError;

public class ActivePaymentProviderUtils
{
    public static void fetchActiveProviderFromApi(Context applicationContext, WsCouponParkingInterface wcpi) throws PMPDownloadError
    {
        try
        {
            PaymentProviderConfig i = wcpi.getActivePaymentProvider();
            PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putInt("current_provider_id", i.id).commit();
        }
        catch (RetrofitError re)
        {
            throw new PMPDownloadError(" payment provider: " + re.getMessage());
        }
    }
}
