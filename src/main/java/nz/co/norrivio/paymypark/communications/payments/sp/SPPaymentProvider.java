/*
 * Carries out parking purchases and wallet top-ups for the provider whose credentials come from
 * the parking backend. New-card flows first preauthorise the card directly with the gateway
 * through SPPaymentInterface. They then pass the gateway transaction id, and when saving the card
 * its registration id, inside a CardReference to the backend's synchronous purchase call.
 * Saved-card flows skip the gateway and send the stored card. Every outcome becomes a
 * PurchaseResponse whose numeric code marks where the flow stopped. All network calls block, so
 * callers must stay off the main thread.
 */
package nz.co.norrivio.paymypark.communications.payments.sp;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.internal.LinkedTreeMap;
import com.jakewharton.retrofit.Ok3Client;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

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
import nz.co.norrivio.paymypark.models.SimplePayCredentials;
import nz.co.norrivio.paymypark.utils.Constants;
import nz.co.norrivio.paymypark.utils.UserUtils;

import okhttp3.OkHttpClient;

import retrofit.RestAdapter;

public class SPPaymentProvider extends PaymentProvider {
    private static final String TAG = SPPaymentProvider.class.getSimpleName();


    /**
     * Reports that this provider can save a card on its own, without a purchase.
     */
    @Override
    public boolean canProviderDoStandaloneCardSave() {
        return true;
    }

    /**
     * Gives 201 when credentials are missing, 202 when the preauth reply is empty, 203 when its
     * code fails the success pattern, 208 when the backend reply is empty and 209 when the backend
     * status is not success. Only when preauth passes is the backend asked to charge.
     */
    @Override
    public PurchaseResponse parkingPurchaseWithNewCard(Context context, ParkingRequest couponRequest, PaymentInput paymentInput, UUID requestId) {
        // Each call fetches credentials from the backend again, and a null result stops the flow
        // before any card data is sent.
        SimplePayCredentials credentials = getCredentials(context);
        if (credentials == null) {
            Log.d(TAG, "Failed to fetch payment provider credentials");
            return createErrorResponse(null, 201);
        }

        //Do preauth with the card provider
        SPPaymentInterface paymentsInterface = getPaymentInterface(credentials);
        // The amount string goes out unchanged, the currency comes from the credentials, and
        // saveCard is passed as createRegistration so the gateway returns a registrationId only
        // when the card is to be kept.
        SPPreAuthResponse response = paymentsInterface.doPreauth(credentials.userId,
                credentials.password, credentials.entityId,
                couponRequest.purchaseAmount,
                credentials.presentationCurrency, "PA",
                paymentInput.cardNumber, paymentInput.cardholderName,
                paymentInput.expiryMonth, paymentInput.expiryYear,
                paymentInput.cvv, paymentInput.saveCard);

        //Empty response probably indicates failure. Otherwise extract success code and compare it with the expected values
        if (response == null) {
            Log.d(TAG, "Empty response returned on preauth");
            return createErrorResponse(null, 202);
        } else if (response.didFail(credentials.successCode)) {
            Log.d(TAG, "Failure reponse returned on preauth");
            return createErrorResponse(null, 203);
        } else {
            //Create a card reference object and prepare to make actual payment
            CardReference cardReference = new CardReference();
            // The same gateway id is also copied to couponRequest.dpsTransactionId below, so the
            // backend sees it both on the request and on the card.
            cardReference.transactionId = response.id;
            cardReference.creditProviderId = 1; //1 is SP

            // Both expiry fields must be numeric or Integer.valueOf throws NumberFormatException,
            // and response.card must be present. Example: bin "411111" with last4Digits "1234"
            // gives redactCard "411111........34".
            if (paymentInput.saveCard) {
                cardReference.cardReference = response.registrationId;
                cardReference.redactCard = response.card.bin + "........" + response.card.last4Digits.substring(2, 4);
                cardReference.note = paymentInput.cardNote;
                cardReference.expiryMonth = Integer.valueOf(paymentInput.expiryMonth);
                cardReference.expiryYear = Integer.valueOf(paymentInput.expiryYear);
            }

            WsCouponParkingInterface wsCouponParkingInterface = CommunicationsInterface.getCPInterface(context);
            CommsWrapper wrapper = new CommsWrapper();
            // The wrapper holds the same ParkingRequest object, so the fields set on couponRequest
            // after this line still reach the backend.
            wrapper.requiredCoupon = couponRequest;

            couponRequest.dpsTransactionId = response.id;
            couponRequest.creditCard = cardReference;
            // Null when no unique id has been stored under that preference key.
            couponRequest.uniqueId = PreferenceManager.getDefaultSharedPreferences(context).getString("PURCHASE_UNIQUE_ID", null);

            Coupon parkingResponse = wsCouponParkingInterface.purchaseParkingSync(wrapper, requestId);

            // The receipt email is stored before the result is checked, so it is kept even when
            // the purchase fails.
            UserUtils.setReceiptEmail(context, couponRequest.emailAddress);

            // The backend sends GenStatus as an integer, which is compared with the enum ordinal,
            // so the order of Constants.GenStatus must match the server's numbering. A non-null
            // reply must also carry a status.
            if (parkingResponse == null) {
                Log.d(TAG, "Empty response received from purchase call");
                return createErrorResponse(null, 208);
            } else if (parkingResponse.status.GenStatus == Constants.GenStatus.RESULT_SUCCESS.ordinal()) {

                // The coupon is written to the local database only when the request has no
                // authentication token.
                if (couponRequest.authenticationToken == null) {
                    StoredCouponUtils.saveCouponToLocalDatabase(context, parkingResponse);
                }
                NotificationInterface.createNotificationIfNotExist(parkingResponse, context, true);
                return createSuccessResponse(couponRequest.purchaseAmount, parkingResponse.receipt);
            } else {
                PaymentStatus paymentStatus = parkingResponse.paymentStatus;

                String errorMessage = null;
                // A null or empty backend message both become null, so callers never receive an
                // empty error string here.
                if (paymentStatus != null && paymentStatus.getMessage() != null && paymentStatus.getMessage().length() > 0) {
                    errorMessage = paymentStatus.getMessage();
                }
                return createErrorResponse(errorMessage, 209);
            }
        }
    }

    /**
     * No gateway call and no credentials are needed, because the stored card reference is handed
     * straight to the backend. It uses the same 208/209 codes as the new-card path but never saves
     * the coupon locally.
     */
    @Override
    public PurchaseResponse parkingPurchaseWithSavedCard(Context context, ParkingRequest couponRequest, PaymentInput paymentInput, UUID requestId) {
        WsCouponParkingInterface wsCouponParkingInterface = CommunicationsInterface.getCPInterface(context);
        CommsWrapper wrapper = new CommsWrapper();
        wrapper.requiredCoupon = couponRequest;
        couponRequest.creditCard = paymentInput.existingCard;
        couponRequest.uniqueId = PreferenceManager.getDefaultSharedPreferences(context).getString("PURCHASE_UNIQUE_ID", null);

        Coupon parkingResponse = wsCouponParkingInterface.purchaseParkingSync(wrapper, requestId);

        UserUtils.setReceiptEmail(context, couponRequest.emailAddress);

        if (parkingResponse == null) {
            Log.d(TAG, "Empty response received from purchase call");
            return createErrorResponse(null, 208);
        } else if (parkingResponse.status.GenStatus == Constants.GenStatus.RESULT_SUCCESS.ordinal()) {
            NotificationInterface.createNotificationIfNotExist(parkingResponse, context, true);
            return createSuccessResponse(couponRequest.purchaseAmount, parkingResponse.receipt);
        } else {
            PaymentStatus paymentStatus = parkingResponse.paymentStatus;

            String errorMessage = null;
            if (paymentStatus != null && paymentStatus.getMessage() != null && paymentStatus.getMessage().length() > 0) {
                errorMessage = paymentStatus.getMessage();
            }
            return createErrorResponse(errorMessage, 209);
        }
    }

    /**
     * Gives 201–203 for the same credential and preauth failures as the new-card purchase, 204
     * when the backend reports RESULT_TRANSACTION_FAILED and 205 for any other non-success status.
     */
    @Override
    public PurchaseResponse topUpWithNewCard(Context context, TopUpPurchaseInput topUpInput, UUID requestId) {
        SimplePayCredentials credentials = getCredentials(context);
        if (credentials == null) {
            Log.d(TAG, "Failed to fetch payment provider credentials");
            return createErrorResponse(null, 201);
        }

        SPPaymentInterface paymentsInterface = getPaymentInterface(credentials);
        SPPreAuthResponse preAuthResponse = paymentsInterface.doPreauth(credentials.userId,
                credentials.password, credentials.entityId, topUpInput.amount,
                credentials.presentationCurrency, "PA",
                topUpInput.paymentInput.cardNumber, topUpInput.paymentInput.cardholderName,
                topUpInput.paymentInput.expiryMonth, topUpInput.paymentInput.expiryYear,
                topUpInput.paymentInput.cvv, topUpInput.paymentInput.saveCard);

        //Empty response probably indicates failure. Otherwise extract success code and compare it with the expected values
        if (preAuthResponse == null) {
            Log.d(TAG, "Empty response returned on preauth");
            return createErrorResponse(null, 202);
        } else if (preAuthResponse.didFail(credentials.successCode)) {
            Log.d(TAG, "Failure reponse returned on preauth");
            return createErrorResponse(null, 203);
        } else {
            CardReference cardReference = new CardReference();
            cardReference.transactionId = preAuthResponse.id;
            cardReference.creditProviderId = 1; //1 is SP

            if (topUpInput.paymentInput.saveCard) {
                cardReference.cardReference = preAuthResponse.registrationId;
                cardReference.redactCard = preAuthResponse.card.bin + "........" + preAuthResponse.card.last4Digits.substring(2, 4);
                cardReference.note = topUpInput.paymentInput.cardNote;
                cardReference.expiryMonth = Integer.valueOf(topUpInput.paymentInput.expiryMonth);
                cardReference.expiryYear = Integer.valueOf(topUpInput.paymentInput.expiryYear);
            }

            WsCouponParkingInterface wsCouponParkingInterface = CommunicationsInterface.getCPInterface(context);
            // Top-ups fill the wrapper's own fields instead of requiredCoupon, with the new
            // CardReference set directly on the wrapper.
            CommsWrapper wrapper = new CommsWrapper();
            wrapper.authenticationToken = topUpInput.authToken;
            wrapper.topupAmount = topUpInput.amount;
            wrapper.organisationId = topUpInput.organisationId;
            wrapper.creditCard = cardReference;

            // The reply is an untyped Gson map, so it must contain a "status" map with
            // "GenStatus", or the casts below throw.
            LinkedTreeMap response = wsCouponParkingInterface.purchaseTopupSync(wrapper, requestId);

            // Gson parses untyped JSON numbers as Double, hence the cast to Double and intValue
            // before comparing with the enum ordinal.
            if ( ((Double) ((LinkedTreeMap) response.get("status")).get("GenStatus")).intValue() == Constants.GenStatus.RESULT_SUCCESS.ordinal()) {
                // The raw map is passed on so the success response can carry the user data
                // returned with the top-up.
                return createSuccessResponseWithUserData(response, topUpInput.amount);
            } else if (((Double) ((LinkedTreeMap) response.get("status")).get("GenStatus")).intValue() == Constants.GenStatus.RESULT_TRANSACTION_FAILED.ordinal()) {
                PaymentStatus paymentStatus = PaymentUtils.getPaymentStatus(response);
                String errorMessage = null;
                if (paymentStatus != null) {
                    // Unlike the purchase paths, an empty message is passed through as-is rather
                    // than turned into null.
                    errorMessage = paymentStatus.getMessage();
                }
                return createErrorResponse(errorMessage, 204);
            } else {
                Log.d(TAG, "Invalid response received from purchase call");

                PaymentStatus paymentStatus = PaymentUtils.getPaymentStatus(response);
                String errorMessage = null;
                if (paymentStatus != null) {
                    errorMessage = paymentStatus.getMessage();
                }
                return createErrorResponse(errorMessage, 205);
            }
        }
    }

    /**
     * Mirrors topUpWithNewCard without the gateway step, but uses 207 for
     * RESULT_TRANSACTION_FAILED and 206 for any other non-success status.
     */
    @Override
    public PurchaseResponse topUpWithSavedCard(Context context, TopUpPurchaseInput topUpInput, UUID requestId) {
        WsCouponParkingInterface wsCouponParkingInterface = CommunicationsInterface.getCPInterface(context);
        CommsWrapper wrapper = new CommsWrapper();
        wrapper.authenticationToken = topUpInput.authToken;
        wrapper.topupAmount = topUpInput.amount;
        wrapper.creditCard = topUpInput.paymentInput.existingCard;
        wrapper.organisationId = topUpInput.organisationId;

        LinkedTreeMap response = wsCouponParkingInterface.purchaseTopupSync(wrapper, requestId);

        if ( ((Double) ((LinkedTreeMap) response.get("status")).get("GenStatus")).intValue() == Constants.GenStatus.RESULT_SUCCESS.ordinal()) {
            return createSuccessResponseWithUserData(response, topUpInput.amount);
        } else if (((Double) ((LinkedTreeMap) response.get("status")).get("GenStatus")).intValue() == Constants.GenStatus.RESULT_TRANSACTION_FAILED.ordinal()) {
            PaymentStatus paymentStatus = PaymentUtils.getPaymentStatus(response);
            String errorMessage = null;
            if (paymentStatus != null) {
                errorMessage = paymentStatus.getMessage();
            }
            return createErrorResponse(errorMessage, 207);
        } else {
            Log.d(TAG, "Invalid response received from purchase call");

            PaymentStatus paymentStatus = PaymentUtils.getPaymentStatus(response);
            String errorMessage = null;
            if (paymentStatus != null) {
                errorMessage = paymentStatus.getMessage();
            }
            return createErrorResponse(errorMessage, 206);
        }
    }

    /**
     * A blocking backend request made on every call. It may return null, which the new-card flows
     * treat as code 201.
     */
    public SimplePayCredentials getCredentials(Context context) {
        return CommunicationsInterface.getCPInterface(context).getSimplePayCredentials();
    }

    /**
     * Builds a new OkHttp client and adapter on each call, with 30-second connect, read and write
     * timeouts. Redirects are not followed, and log level NONE keeps the form body with card
     * number, CVV and password out of the logs.
     */
    public SPPaymentInterface getPaymentInterface(SimplePayCredentials credentials) {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(30 * 1000, TimeUnit.MILLISECONDS)
                .readTimeout(30 * 1000, TimeUnit.MILLISECONDS)
                .writeTimeout(30 * 1000, TimeUnit.MILLISECONDS)
                .followRedirects(false)
                .build();
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(credentials.paymentsUrl)
                .setClient(new Ok3Client(okHttpClient))
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .build();
        return restAdapter.create(SPPaymentInterface.class);
    }
}
