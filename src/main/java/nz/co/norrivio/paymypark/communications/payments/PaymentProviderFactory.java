/*
 * Picks the payment provider from default shared preferences. A string override takes priority
 * over the stored int id, and each call maps the id to a new provider instance.
 */
package nz.co.norrivio.paymypark.communications.payments;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import nz.co.norrivio.paymypark.communications.payments.dps.DPSPaymentProvider;
import nz.co.norrivio.paymypark.communications.payments.sp.SPPaymentProvider;

public class PaymentProviderFactory {

	public static final int PROVIDER_DPS = 0;
	public static final int PROVIDER_SIMPLEPAY = 1;

	public static PaymentProvider getCurrentProvider(Context context) {
		return getProvider(getCurrentProviderId(context));
	}

	public static int getCurrentProviderId(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		// The override is stored as a string, so Integer.valueOf throws NumberFormatException if
		// its value is not numeric.
		if (preferences.contains("payment_provider_override")) {
            return Integer.valueOf(preferences.getString("payment_provider_override", "1"));
        }

		// With neither key set, the id defaults to 1, which selects SimplePay.
		return preferences.getInt("current_provider_id", 1);
	}

	private static PaymentProvider getProvider(int paymentProviderId) {
		switch(paymentProviderId) {
			case PROVIDER_SIMPLEPAY:
				return new SPPaymentProvider();
			// Any id other than 1, including 0 and unknown values, yields DPS.
			default:
				return new DPSPaymentProvider();
		}
	}
}
