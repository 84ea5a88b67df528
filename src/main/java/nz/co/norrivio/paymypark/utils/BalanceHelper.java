/*
 * Fetches the signed-in user's details asynchronously using the stored authentication token. The
 * returned balance and escrow are saved through SharedPrefsUtils, and the outcome is reported to
 * an optional Callback. refreshBalance is the entry point: it obtains the service itself and turns
 * a PMPDownloadError into a failure callback.
 */
package nz.co.norrivio.paymypark.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import nz.co.norrivio.paymypark.app.PMPDownloadError;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.communications.WsCouponParkingInterface;
import nz.co.norrivio.paymypark.models.CouponUser;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class BalanceHelper {

    public interface Callback{
        void onGetBalanceSuccess();
        void onGetBalanceFailure();
    }

    /**
     * Does nothing when fromServer is false. The try only covers errors raised while issuing the
     * asynchronous call; errors from the request itself arrive in failure.
     */
    public static void downloadBalance(final Context context, WsCouponParkingInterface couponParkingService, boolean fromServer, final Callback listener) throws PMPDownloadError {
        if (fromServer){
            try {
                String authToken = PreferenceManager.getDefaultSharedPreferences(context).getString("authentication_token", null);
                // Without a token the method returns without calling either listener method.
                if (authToken == null)
                    return;
                couponParkingService.getUserDetailsAsync(authToken, new retrofit.Callback<CouponUser>() {
                    @Override
                    public void success(CouponUser couponUser, Response response) {
                        // GenStatus is an int compared with enum ordinals, so reordering
                        // Constants.GenStatus changes which codes count as success or invalid
                        // token.
                        if(couponUser != null && couponUser.status.GenStatus == Constants.GenStatus.RESULT_SUCCESS.ordinal()) {
                            SharedPrefsUtils.saveBalance(context, couponUser.balance, couponUser.escrow);
                            if(listener!= null){
                                listener.onGetBalanceSuccess();
                            }
                        }else {
                            if (couponUser != null && couponUser.status.GenStatus == Constants.GenStatus.RESULT_INVALID_AUTH_TOKEN.ordinal()){
                                // An invalid token is removed together with the saved balance, and
                                // commit writes both synchronously before the failure callback
                                // runs.
                                PreferenceManager.getDefaultSharedPreferences(context).edit()
                                        .remove("authentication_token")
                                        .remove("balance")
                                        .commit();

                            }

                            if(listener!= null){
                                listener.onGetBalanceFailure();
                            }
                        }
                    }
                    @Override
                    public void failure(RetrofitError retrofitError) {
                        if(listener!= null){
                            listener.onGetBalanceFailure();
                        }
                    }
                });

            } catch (RetrofitError retrofitError) {
                throw new PMPDownloadError(retrofitError.getMessage());
            }
        }
    }

    /**
     * A null context returns without any callback. Download errors are logged and then reported as
     * a failure.
     */
    public static void refreshBalance(final Context c, final Callback listener) {
        if(c ==null){
            return;
        }
        try{
            WsCouponParkingInterface interfac = CommunicationsInterface.getCPInterface(c);
            BalanceHelper.downloadBalance(c, interfac, true, listener);
        }catch (PMPDownloadError pmpDownloadError){
            pmpDownloadError.printStackTrace();
            if(listener != null){
                listener.onGetBalanceFailure();
            }
        }
    }
}
