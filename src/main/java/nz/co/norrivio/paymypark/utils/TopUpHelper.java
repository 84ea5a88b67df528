/*
 * Keeps the selectable top-up amounts and the min/max top-up limit in static fields, backed by
 * PMPCache entries under fixed keys. downloadTopUps either fetches all three values from the web
 * service and writes each to the cache, or fills any field that is still null from the cache.
 * getTopUpLimit tries the cache and then starts a background refresh when the limit is still
 * missing. getTopUps and getOrgTopUps return the fields without loading anything, so they are null
 * until downloadTopUps has filled them.
 */
package nz.co.norrivio.paymypark.utils;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Map;

import nz.co.norrivio.paymypark.app.PMPDownloadError;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.communications.WsCouponParkingInterface;
import nz.co.norrivio.paymypark.communications.payments.PaymentProviderFactory;
import nz.co.norrivio.paymypark.models.TopUpLimit;

import retrofit.RetrofitError;

public class TopUpHelper {

    /**
     * Amounts fetched with excludeSpace true and cached under "GetTopupList"; getTopUps returns
     * them.
     */
    private static Double[] topupAmounts;
    /**
     * Amounts fetched with excludeSpace false and cached under "GetTopupListOrg"; getOrgTopUps
     * returns them.
     */
    private static Double[] topupAmountsOrg;
    private static TopUpLimit topUpLimit;

    /**
     * With forceRefresh, this makes three blocking web calls, so it must run off the main thread.
     * A RetrofitError becomes PMPDownloadError, and fields assigned before the failure keep their
     * new values.
     */
    public static void downloadTopUps(final Context context, WsCouponParkingInterface couponParkingInterface,
                                      boolean forceRefresh) throws PMPDownloadError {

        // Retrieve top up options and minimum//maximum value
        if (forceRefresh) {
            try {

                topupAmounts = getTopupList(couponParkingInterface, true);
                PMPCache.get(context).setCacheForKey("GetTopupList", topupAmounts);

                topupAmountsOrg = getTopupList(couponParkingInterface, false);
                PMPCache.get(context).setCacheForKey("GetTopupListOrg", topupAmountsOrg);

                topUpLimit = couponParkingInterface.getTopUpMinAndMax(PaymentProviderFactory.getCurrentProviderId(context));
                PMPCache.get(context).setCacheForKey("GetTopUpMinAndMax", topUpLimit);
            } catch (RetrofitError e) {
                throw new PMPDownloadError(e.getMessage());
            }
        } else {

            // Only null fields are loaded, so values already in memory are kept in preference to
            // the cached ones.
            if (topupAmounts == null) {
                topupAmounts = (Double[]) PMPCache.get(context).cacheForKey("GetTopupList", new TypeToken<Double[]>() {
                }.getType());
            }

            if (topupAmountsOrg == null) {
                topupAmountsOrg = (Double[]) PMPCache.get(context).cacheForKey("GetTopupListOrg", new TypeToken<Double[]>() {
                }.getType());
            }

            if (topUpLimit == null) {
                topUpLimit = (TopUpLimit) PMPCache.get(context).cacheForKey("GetTopUpMinAndMax", new TypeToken<TopUpLimit>() {
                }.getType());
            }
        }
    }

    public static Double[] getOrgTopUps() {
        return topupAmountsOrg;
    }

    public static TopUpLimit getTopUpLimit(Context context) {

        if (topUpLimit == null) {
            topUpLimit = (TopUpLimit) PMPCache.get(context).cacheForKey("GetTopUpMinAndMax", new TypeToken<TopUpLimit>() {
            }.getType());
        }

        if (topUpLimit == null) {
            // The refresh runs asynchronously, so this call still returns null; a later call sees
            // the downloaded limit.
            refreshTopUps(context);
        }

        return topUpLimit;
    }

    public static Double[] getTopUps() {
        return topupAmounts;
    }

    /**
     * Reads the "topUpList" entry of the response map, cast to a list, and copies it in order into
     * a new Double array; a missing entry throws NullPointerException at list.size().
     */
    private static Double[] getTopupList(WsCouponParkingInterface couponParkingInterface, boolean excludeSpace) {
        Map<String, Object> topupList = couponParkingInterface.getTopupList(excludeSpace);

        ArrayList<Double> list = (ArrayList<Double>) topupList.get("topUpList");

        Double[] amounts;
        amounts = new Double[list.size()];

        for (int i = 0; i < list.size(); i++) {
            amounts[i] = list.get(i).doubleValue();
        }

        return amounts;
    }

    /**
     * Returns without action for a null context. Otherwise it force-downloads on a new thread, and
     * a failure is only printed, leaving the fields unchanged.
     */
    public static void refreshTopUps(final Context context) {

        if (context == null) {
            return;
        }

        // Run this in the background - not the UI thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    WsCouponParkingInterface couponParkingInterface = CommunicationsInterface.getCPInterface(context);

                    downloadTopUps(context, couponParkingInterface, true);

                } catch (PMPDownloadError e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
