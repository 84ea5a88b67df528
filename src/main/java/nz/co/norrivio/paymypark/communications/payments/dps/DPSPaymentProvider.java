/*
 * Implements PaymentProvider for card payments that combine a hosted card gateway, reached through
 * DPSPaymentInterface, with the app's backend, reached through WsCouponParkingInterface.
 * Saved-card flows make one backend purchase call with the stored CardReference. New-card flows
 * run three steps in order: fetch a session ID from the backend, post the raw card details under
 * that session to the gateway and expect an HTTP 302, then make the backend purchase call with a
 * CardReference whose transactionId is the session ID. Each outcome becomes a PurchaseResponse
 * from the inherited builders, with a numeric error code marking the step that failed, and every
 * network call here blocks the calling thread.
 */
package nz.co.norrivio.paymypark.communications.payments.dps;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.internal.LinkedTreeMap;
import com.jakewharton.retrofit.Ok3Client;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import nz.co.norrivio.paymypark.app.NotificationInterface;
import nz.co.norrivio.paymypark.communications.CommsWrapper;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.communications.WsCouponParkingInterface;
import nz.co.norrivio.paymypark.communications.payments.PaymentInput;
import nz.co.norrivio.paymypark.communications.payments.PaymentProvider;
import nz.co.norrivio.paymypark.communications.payments.PaymentUtils;
import nz.co.norrivio.paymypark.communications.payments.PurchaseResponse;
import nz.co.norrivio.paymypark.communications.payments.TopUpPurchaseInput;
import nz.co.norrivio.paymypark.database.StoredCouponUtils;
import nz.co.norrivio.paymypark.models.CardReference;
import nz.co.norrivio.paymypark.models.Coupon;
import nz.co.norrivio.paymypark.models.ParkingRequest;
import nz.co.norrivio.paymypark.models.PaymentStatus;
import nz.co.norrivio.paymypark.utils.Constants;
import nz.co.norrivio.paymypark.utils.UserUtils;
import nz.co.norrivio.paymypark.utils.sessiontracker.AdrSessionTracker;
import nz.co.norrivio.paymypark.utils.sessiontracker.event.ApiRequestEvent;
import nz.co.norrivio.paymypark.utils.sessiontracker.event.ApiResponseEvent;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

import retrofit.RestAdapter;
import retrofit.RetrofitError;

public class DPSPaymentProvider extends PaymentProvider
{
	private static final String TAG = DPSPaymentProvider.class.getSimpleName();

	/**
	 * No separate card-save step is offered; in this class a card is kept only by sending the
	 * saveCard flag and card details with a new-card purchase.
	 */
	@Override
	public boolean canProviderDoStandaloneCardSave() {
		return false;
	}

	/**
	 * On API levels below 22 the builder gets a socket factory that limits every SSL socket to TLS
	 * 1.2 and a connection spec list led by a TLS 1.2 only MODERN_TLS spec; from 22 up it is
	 * returned untouched.
	 */
	private static OkHttpClient.Builder enableTls12OnPreLollipop(OkHttpClient.Builder client) {
		if (Build.VERSION.SDK_INT < 22) {
			try {
				SSLContext sc = SSLContext.getInstance("TLSv1.2");
				// Null key managers, trust managers and random source make the SSLContext use the
				// platform defaults.
				sc.init(null, null, null);
				client.sslSocketFactory(new Tls12SocketFactory(sc.getSocketFactory()));

				ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
						.tlsVersions(TlsVersion.TLS_1_2)
						.build();

				List<ConnectionSpec> specs = new ArrayList<>();
				specs.add(cs);
				specs.add(ConnectionSpec.COMPATIBLE_TLS);
				specs.add(ConnectionSpec.CLEARTEXT);

				client.connectionSpecs(specs);
			} catch (Throwable exc) {
				exc.printStackTrace();
			}
		}

		return client;
	}

	/**
	 * Shared gateway client, built on the first getDPSInterface call and reused afterwards;
	 * nothing in this class resets it.
	 */
	private static DPSPaymentInterface dpsService = null;

	/**
	 * The context argument is not used to build the client; the endpoint can be replaced through
	 * the "paymypark.dpsUrl" system property.
	 */
	public static DPSPaymentInterface getDPSInterface(Context context) {

		if (dpsService == null) {
			OkHttpClient.Builder builder = enableTls12OnPreLollipop(new OkHttpClient.Builder());
			// followRedirects(false) keeps the gateway's 302 from being followed, so Retrofit
			// raises it as a RetrofitError whose response the new-card flows inspect; following it
			// would hide that signal. Each timeout is 30 seconds.
			OkHttpClient client = builder
					.connectTimeout(30000L, TimeUnit.MILLISECONDS)
					.readTimeout(30000L, TimeUnit.MILLISECONDS)
					.writeTimeout(30000L, TimeUnit.MILLISECONDS)
					.followRedirects(false)
					.build();

			// Request bodies carry card details, so they are not logged
			RestAdapter adapter = new RestAdapter.Builder()
					.setEndpoint(System.getProperty("paymypark.dpsUrl", "https://sec.talbenex.com/pxmi3"))
					.setClient(new Ok3Client(client)).setLogLevel(RestAdapter.LogLevel.NONE).build();
			dpsService = adapter.create(DPSPaymentInterface.class);
		}
		return dpsService;
	}

	/**
	 * Pays for parking with a card on file in one blocking purchaseParkingSync call, attaching
	 * paymentInput.existingCard to the caller's ParkingRequest, which is changed in place. Returns
	 * code 108 when the backend returns nothing and 109 for any non-success status.
	 */
	@Override
	public PurchaseResponse parkingPurchaseWithSavedCard(Context context, ParkingRequest requiredCoupon, PaymentInput paymentInput, UUID distinctId) {
		WsCouponParkingInterface cpInterface = CommunicationsInterface.getCPInterface(context);

		CommsWrapper wrapper = new CommsWrapper();
		wrapper.requiredCoupon = requiredCoupon;
		requiredCoupon.creditCard = paymentInput.existingCard;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// If no purchase unique ID is stored, the field is set to null and sent that way.
		requiredCoupon.uniqueId = prefs.getString("PURCHASE_UNIQUE_ID", null);

		Coupon purchasedCoupon = cpInterface.purchaseParkingSync(wrapper, distinctId);

		// The receipt email is stored before the result is checked, so it is kept even when the
		// purchase fails or returns nothing.
		UserUtils.setReceiptEmail(context, requiredCoupon.emailAddress);

		if (purchasedCoupon == null) {
			AdrSessionTracker.getInstance().log(new ApiResponseEvent("[DPS]Empty response received from purchase call"));
			return createErrorResponse(null, 108);
		}

		if (purchasedCoupon.status.GenStatus == Constants.GenStatus.RESULT_SUCCESS.ordinal()) {
			AdrSessionTracker.getInstance().log(new ApiResponseEvent("[DPS]Success"));
			// This path creates a notification for the coupon and never writes it to the local
			// database, unlike the new-card flow.
			NotificationInterface.createNotificationIfNotExist(purchasedCoupon, context, true);
			return createSuccessResponse(requiredCoupon.purchaseAmount, purchasedCoupon.receipt);
		} else {
			String errorMessage = null;
			PaymentStatus paymentStatus = purchasedCoupon.paymentStatus;
			// A missing or empty payment status message leaves errorMessage null rather than
			// passing an empty string on.
			if (paymentStatus != null && paymentStatus.getMessage() != null && paymentStatus.getMessage().length() > 0) {
				errorMessage = paymentStatus.getMessage();
			}

			AdrSessionTracker.getInstance().log(new ApiResponseEvent("[DPS]paymentStatus:", paymentStatus));
			return createErrorResponse(errorMessage, 109);
		}
	}

	/**
	 * Pays for parking with a new card in three blocking steps: session ID from the backend, card
	 * post to the gateway, then the backend purchase using the session ID as transaction ID. Codes
	 * mark where it stopped: 101 no session ID, 102 gateway replied without an error, 103 gateway
	 * error other than 302 or no HTTP response, 108 empty purchase reply, 109 purchase not
	 * successful.
	 */
	@Override
	public PurchaseResponse parkingPurchaseWithNewCard(Context context, final ParkingRequest requiredCoupon, PaymentInput paymentInput, UUID distinctId) {
		CommsWrapper wrapper = new CommsWrapper();
		wrapper.authenticationToken = requiredCoupon.authenticationToken;
		// saveCard is sent as the string "true" or "false", and the region ID as a string, "0"
		// when none is stored.
		wrapper.saveCard = paymentInput.saveCard + "";
		wrapper.amount = requiredCoupon.purchaseAmount;
		wrapper.regionId = PreferenceManager.getDefaultSharedPreferences(context).getInt("region_id", 0) + "";

		final WsCouponParkingInterface cpInterface = CommunicationsInterface.getCPInterface(context);
		LinkedTreeMap response = cpInterface.getSessionIdSync(wrapper);

		LinkedTreeMap temp = (LinkedTreeMap) response.get("status");
		// The reply is an untyped Gson map, so JSON numbers arrive as Double; a GenStatus of 2
		// arrives as 2.0 and intValue turns it into 2 before the ordinal comparison.
		int getSessionResponseStatus = ((Double) temp.get("GenStatus")).intValue();
		String sessionId = "";
		// A success status alone is not enough: the session ID must also be present and non-empty,
		// otherwise the flow ends with code 101 and the gateway is never contacted.
		if (getSessionResponseStatus == Constants.GenStatus.RESULT_SUCCESS.ordinal()
				&& response.get("sessionId") != null && ((String) response.get("sessionId")).length() > 0) {
			sessionId = (String) response.get("sessionId");

			// DPS

			DPSPaymentInterface service = DPSPaymentProvider.getDPSInterface(context);
			try {
				// The gateway receives only the last two digits of expiryYear through substring(2,
				// 4), so "2027" is sent as "27"; a year shorter than four characters throws
				// StringIndexOutOfBoundsException, which propagates to the caller.
				AdrSessionTracker.getInstance().log(new ApiRequestEvent("[DPS]"));
				// We're not expecting anything to be returned from the call here,
				// because success will always be in the form of a HTTP 302, meaning
				// we get forcibly jumped into the retrofit catch block regardless.
				service.makePXFusionPaymentWithCreditCardSync(paymentInput.cardNumber, paymentInput.expiryMonth,
						paymentInput.expiryYear.substring(2, 4), sessionId, paymentInput.cvv, paymentInput.cardholderName);

				// Shouldn't reach here. If we do, it means we weren't forcibly
				// forwarded by retrofit (i.e. bad response from DPS).
				AdrSessionTracker.getInstance().log(new ApiResponseEvent("[DPS]Invalid response from DPS"));
				return createErrorResponse(null, 102);
			} catch (RetrofitError error) {
				// A 302 is the only gateway reply taken as the card being accepted; the backend
				// purchase call that follows reports the final result.
				if (error.getResponse() != null && error.getResponse().getStatus() == 302) {
					// Forwarded by HTTP 302 the response status code received from DPS.
					CommsWrapper wrapper1 = new CommsWrapper();
					wrapper1.requiredCoupon = requiredCoupon;
					// The session ID is sent both as the request's dpsTransactionId and as the
					// CardReference's transactionId.
					requiredCoupon.dpsTransactionId = sessionId;

					CardReference creditCard = new CardReference();
					creditCard.transactionId = sessionId;
					creditCard.creditProviderId = 0;
					// Note and expiry are attached only when the card is to be saved; here the
					// year is parsed whole, so "2027" becomes 2027, and a non-numeric month or
					// year throws NumberFormatException.
					if (paymentInput.saveCard) {
						AdrSessionTracker.getInstance().log(new ApiRequestEvent("[DPS]save card, build up a card object"));
						creditCard.note = paymentInput.cardNote;
						creditCard.expiryMonth = Integer.valueOf(paymentInput.expiryMonth);
						creditCard.expiryYear = Integer.valueOf(paymentInput.expiryYear);
					}

					requiredCoupon.creditCard = creditCard;

					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					requiredCoupon.uniqueId = prefs.getString("PURCHASE_UNIQUE_ID", null);

					// wrapper1 carries the same ParkingRequest object, now holding the card
					// reference and unique ID.
					Coupon purchasedCoupon = cpInterface.purchaseParkingSync(wrapper1, distinctId);

					UserUtils.setReceiptEmail(context, requiredCoupon.emailAddress);

					if (purchasedCoupon == null) {
						AdrSessionTracker.getInstance().log(new ApiResponseEvent("[DPS]Empty response received from purchase call"));
						return createErrorResponse(null, 108);
					}

					if (purchasedCoupon.status.GenStatus == Constants.GenStatus.RESULT_SUCCESS.ordinal()) {
						AdrSessionTracker.getInstance().log(new ApiResponseEvent("[DPS]Success"));
						// Only when the request has no auth token is the purchased coupon written
						// to the local database.
						if (requiredCoupon.authenticationToken == null) {
							StoredCouponUtils.saveCouponToLocalDatabase(context, purchasedCoupon);
						}
						return createSuccessResponse(requiredCoupon.purchaseAmount, purchasedCoupon.receipt);
					} else {
						String errorMessage = null;
						PaymentStatus paymentStatus = purchasedCoupon.paymentStatus;
						if (paymentStatus != null && paymentStatus.getMessage() != null && paymentStatus.getMessage().length() > 0) {
							errorMessage = paymentStatus.getMessage();
						}
						AdrSessionTracker.getInstance().log(new ApiResponseEvent("[DPS]paymentStatus:", paymentStatus));
						return createErrorResponse(errorMessage, 109);
					}
				} else {
					// Not the appropriate status code.
					Object status;
					// With no HTTP response at all, as on a network failure, the logged status is
					// empty.
					if (error.getResponse() != null) {
						status = error.getResponse().getStatus();
					} else {
						status = "";
					}
					AdrSessionTracker.getInstance().log(new ApiResponseEvent("[DPS]Failed to connect to DPS:" + status));
					return createErrorResponse(null, 103);
				}
			}
		} else {
			AdrSessionTracker.getInstance().log(new ApiResponseEvent("[DPS]Failed to fetch session ID"));
			return createErrorResponse(null, 101);
		}
	}

	/**
	 * Tops up with a stored card in one blocking purchaseTopupSync call. Success hands the raw
	 * response map and amount to createSuccessResponseWithUserData; RESULT_TRANSACTION_FAILED
	 * gives code 107 and any other status 106, each with the message from
	 * PaymentUtils.getPaymentStatus, or null when there is no payment status.
	 */
	@Override
	public PurchaseResponse topUpWithSavedCard(Context context, TopUpPurchaseInput topupInput, UUID distinctId) {
		WsCouponParkingInterface cpInterface = CommunicationsInterface.getCPInterface(context);

		CommsWrapper wrapper = new CommsWrapper();
		wrapper.authenticationToken = topupInput.authToken;
		wrapper.topupAmount = topupInput.amount;
		wrapper.organisationId = topupInput.organisationId;
		wrapper.creditCard = topupInput.paymentInput.existingCard;

		LinkedTreeMap rsp = cpInterface.purchaseTopupSync(wrapper, distinctId);
		LinkedTreeMap temp = (LinkedTreeMap) rsp.get("status");

		if (((Double) temp.get("GenStatus")).intValue() == Constants.GenStatus.RESULT_SUCCESS.ordinal()) {
			return createSuccessResponseWithUserData(rsp, topupInput.amount);
		} else {
			if (((Double) temp.get("GenStatus")).intValue() == Constants.GenStatus.RESULT_TRANSACTION_FAILED.ordinal()) {
				PaymentStatus paymentStatus = PaymentUtils.getPaymentStatus(rsp);
				String errorMessage = paymentStatus != null ? paymentStatus.getMessage() : null;
				return createErrorResponse(errorMessage, 107);
			} else {
				Log.d(TAG, "Invalid response received from purchase call");
				PaymentStatus paymentStatus = PaymentUtils.getPaymentStatus(rsp);
				String errorMessage = paymentStatus != null ? paymentStatus.getMessage() : null;
				return createErrorResponse(errorMessage, 106);
			}
		}
	}

	/**
	 * Top-up counterpart of parkingPurchaseWithNewCard, with the same three steps and codes 101,
	 * 102 and 103 for the session and gateway steps. The final purchaseTopupSync call maps
	 * RESULT_TRANSACTION_FAILED to 105 and any other failure to 104, and this flow logs through
	 * Log.d rather than the session tracker.
	 */
	@Override
	public PurchaseResponse topUpWithNewCard(Context context, TopUpPurchaseInput topupInput, UUID distinctId) {
		CommsWrapper wrapper = new CommsWrapper();
		wrapper.authenticationToken = topupInput.authToken;
		// The session request here carries the organisation ID where the parking flow sends a
		// region ID.
		wrapper.saveCard = topupInput.paymentInput.saveCard + "";
		wrapper.amount = topupInput.amount;
		wrapper.organisationId = topupInput.organisationId;

		final WsCouponParkingInterface cpInterface = CommunicationsInterface.getCPInterface(context);
		LinkedTreeMap rsp = cpInterface.getSessionIdSync(wrapper);

		LinkedTreeMap temp = (LinkedTreeMap) rsp.get("status");
		int getSessionResponseStatus = ((Double) temp.get("GenStatus")).intValue();
		String sessionId = "";
		if (getSessionResponseStatus == Constants.GenStatus.RESULT_SUCCESS.ordinal()
				&& rsp.get("sessionId") != null && ((String) rsp.get("sessionId")).length() > 0) {
			sessionId = (String) rsp.get("sessionId");

			// DPS
			DPSPaymentInterface service = DPSPaymentProvider.getDPSInterface(context);
			try {
				// Same two-digit year as the parking flow, so expiryYear must have at least four
				// characters.
				service.makePXFusionPaymentWithCreditCardSync(topupInput.paymentInput.cardNumber, topupInput.paymentInput.expiryMonth,
						topupInput.paymentInput.expiryYear.substring(2, 4), sessionId, topupInput.paymentInput.cvv,
						topupInput.paymentInput.cardholderName);

				// Shouldn't reach here. If we do, it means we weren't forcibly
				// forwarded by retrofit (i.e. bad response from DPS).
				Log.d(TAG, "Invalid response from DPS");
				return createErrorResponse(null, 102);
			} catch (RetrofitError error) {
				if (error.getResponse() != null && error.getResponse().getStatus() == 302) {
					// Forwarded by HTTP 302 the response status code received from DPS.

					final WsCouponParkingInterface crInterface = CommunicationsInterface.getCPInterface(context);

					CommsWrapper wrapper1 = new CommsWrapper();
					wrapper1.authenticationToken = topupInput.authToken;
					wrapper1.topupAmount = topupInput.amount;
					wrapper1.organisationId = topupInput.organisationId;
					// The session ID is sent both as dpsTransactionId on the wrapper and as the
					// card reference's transactionId.
					wrapper1.dpsTransactionId = sessionId;

					CardReference creditCard = new CardReference();
					creditCard.transactionId = sessionId;
					creditCard.creditProviderId = 0;
					// As in the parking flow, a saved card gets the full four-digit year parsed as
					// an int.
					if (topupInput.paymentInput.saveCard) {
						creditCard.note = topupInput.paymentInput.cardNote;
						creditCard.expiryMonth = Integer.valueOf(topupInput.paymentInput.expiryMonth);
						creditCard.expiryYear = Integer.valueOf(topupInput.paymentInput.expiryYear);
					}

					wrapper1.creditCard = creditCard;

					LinkedTreeMap rsp1 = crInterface.purchaseTopupSync(wrapper1, distinctId);
					if (((Double) ((LinkedTreeMap) rsp1.get("status")).get("GenStatus")).intValue() == Constants.GenStatus.RESULT_SUCCESS.ordinal()) {
						return createSuccessResponseWithUserData(rsp1, topupInput.amount);
					} else if (((Double) ((LinkedTreeMap) rsp1.get("status")).get("GenStatus")).intValue() == Constants.GenStatus.RESULT_TRANSACTION_FAILED.ordinal()) {
						// The top-level message is read only for the debug log; the returned error
						// text comes from the payment status.
						String message = (String) rsp1.get("message");
						Log.d(TAG, "message:" + message);
						PaymentStatus paymentStatus = PaymentUtils.getPaymentStatus(rsp1);
						String errorMessage = paymentStatus != null ? paymentStatus.getMessage() : null;
						return createErrorResponse(errorMessage, 105);
					} else {
						Log.d(TAG, "Invalid response received from purchase call");
						PaymentStatus paymentStatus = PaymentUtils.getPaymentStatus(rsp1);
						String errorMessage = paymentStatus != null ? paymentStatus.getMessage() : null;
						return createErrorResponse(errorMessage, 104);
					}
				} else {
					// Not the appropriate status code.
					Log.d(TAG, "Failed to connect to DPS");
					// Covers both HTTP errors other than 302 and errors with no response at all.
					return createErrorResponse(null, 103);
				}
			}
		} else {
			Log.d(TAG, "Failed to fetch session ID");
			return createErrorResponse(null, 101);
		}
	}
}
