/*
 * Card helpers around the payment services. getUserCreditCardsLenient turns the stored
 * authentication token into a Single of card results, and getProviderCards filters a card list by
 * provider id. deleteCreditCard sends a delete request and reports the outcome through
 * DeleteCallback. Both network paths read the token from the default SharedPreferences under
 * Constants.AUTHENTICATION_TOKEN.
 */
package nz.co.norrivio.paymypark.utils;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.common.base.Optional;

import app.ui.payment.cards.state.PaymentState;

import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.List;

import nz.co.norrivio.paymypark.communications.CommsWrapper;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.communications.WsCouponParkingInterface;
import nz.co.norrivio.paymypark.models.CardReference;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CreditCardHelper {
	/**
	 * Pairs whether a token was found with an optional card list. hasUser false with absent cards
	 * is what comes back when no token is stored.
	 */
	public static class UserCreditCardsResult {
		public boolean hasUser;
		public Optional<List<CardReference>> userCards;

		public UserCreditCardsResult(boolean hasUser, Optional<List<CardReference>> userCards) {
			this.hasUser = hasUser;
			this.userCards = userCards;
		}
	}

	/**
	 * With no stored token it returns an already-completed Single and makes no request. Otherwise
	 * lookup errors are replaced before the mapper runs, so only an error thrown by
	 * userCardsMapper itself can reach subscribers.
	 */
	public static Single<UserCreditCardsResult> getUserCreditCardsLenient(Context context) {
		String authToken = PreferenceManager.getDefaultSharedPreferences(context).getString(Constants.AUTHENTICATION_TOKEN, null);
		if(authToken == null) {
			return Single.just(new UserCreditCardsResult(false, Optional.absent()));
		}

		// Failed lookups are treated as a user without card details
		Single<UserCreditCardsResult> userCardsSingle = CommunicationsInterface.getRxCpService(context)
				.getUserDetails(authToken)
				.onErrorReturnItem(Optional.absent())
				.map(PaymentState.userCardsMapper);

		return userCardsSingle;
	}

	/**
	 * A null list yields null, not an empty list, so callers must null-check. Otherwise matching
	 * cards keep their input order, and an empty result means no card uses that provider.
	 */
	public static List<CardReference> getProviderCards(int paymentProviderId, List<CardReference> cardReferences)
	{
		if(cardReferences == null)
			return null;
		List<CardReference> providerCards = new ArrayList<>();

		for(CardReference cardReference : cardReferences)
		{
			if(cardReference.creditProviderId == paymentProviderId)
				providerCards.add(cardReference);
		}

		return providerCards;
	}

	/**
	 * Returns at once and reports later through deleteCallback, which may be null. The
	 * organisation id and card reference come from the given card, and a missing token is still
	 * sent, as null.
	 */
	public static void deleteCreditCard(CardReference cardReference, Context context, final DeleteCallback deleteCallback)
	{
		WsCouponParkingInterface cpInterface = CommunicationsInterface.getCPInterface(context);
		CommsWrapper commsWrapper = new CommsWrapper();

		commsWrapper.authenticationToken = PreferenceManager.getDefaultSharedPreferences(context).getString(Constants.AUTHENTICATION_TOKEN, null);
		commsWrapper.organisationId = cardReference.organisationId;
		commsWrapper.cardReference = cardReference.cardReference;

		cpInterface.deleteCreditCard(commsWrapper, new Callback<Object>() {
			@Override
			public void success(Object o, Response response) {
				Log.d("cred", "Delete success");
				if(deleteCallback != null)
					deleteCallback.onDeleteSuccess();
			}

			@Override
			public void failure(RetrofitError error) {
				Log.d("cred", "Delete fail");
				if(deleteCallback != null)
					deleteCallback.onDeleteFail(error.getMessage());
			}
		});
	}

	public interface DeleteCallback
	{
		public void onDeleteSuccess();
		public void onDeleteFail(String error);
	}
}
