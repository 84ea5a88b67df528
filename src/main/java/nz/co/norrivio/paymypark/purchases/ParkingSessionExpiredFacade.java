package nz.co.norrivio.paymypark.purchases;

import android.app.Activity;

import nz.co.norrivio.paymypark.models.Purchase;

/**
 * Finishes the activity when a parking session has expired.
 */

public class ParkingSessionExpiredFacade {

    public void saveParkingSessionExpired(Activity activity, Purchase purchase) {

        // The finish call is skipped when there is no purchase or no activity, or when the
        // activity is already finishing or destroyed, so finish is never called twice.
        if (purchase != null && activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            activity.finish();
        }
    }
}
