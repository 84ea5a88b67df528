/*
 * Runs an account-to-account top-up as two Rx steps against the backend returned by
 * CommunicationsInterface. startTopupRx sends the A2ARequest through generateA2ARequest and emits
 * the backend's A2AResponse, which carries redirect and completion URLs. checkTopupResultRx later
 * sends a result string with purchaseA2ATopUp, stores the returned balance and escrow in the
 * default SharedPreferences on success, and emits a PurchaseResponse. Both read the token from the
 * "authentication_token" preference at subscribe time, emit one item and complete or emit an
 * error, and do their blocking work on whatever thread subscribes unless subscribeOn is applied.
 */
package nz.co.norrivio.paymypark.communications.payments.a2a;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;

import nz.co.norrivio.paymypark.communications.CommsWrapper;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.communications.WsCouponParkingInterface;
import nz.co.norrivio.paymypark.communications.payments.PurchaseResponse;
import nz.co.norrivio.paymypark.utils.Constants;

public class A2APaymentProvider {
    /**
     * Builds a failed result; checkTopupResultRx passes null here rather than an empty message.
     */
    private PurchaseResponse buildTopupFailurePurchaseResponse(String message, int code) {
        PurchaseResponse response = new PurchaseResponse();
        response.success = false;
        response.errorMessage = message;
        response.errorCode = code;

        return response;
    }

    /**
     * Parses the request amount as a double, so "12.50" becomes 12.5; a null amount throws
     * NullPointerException and a non-numeric one NumberFormatException, which checkTopupResultRx
     * turns into onError.
     */
    private PurchaseResponse buildTopupSuccessPurchaseResponse(String amount) {
        PurchaseResponse response = new PurchaseResponse();
        response.success = true;
        response.amount = Double.valueOf(amount);

        return response;
    }

    /**
     * Writes only non-empty balance and escrow values, so an empty value in the reply keeps the
     * one stored before; commit writes synchronously. A null context or response writes nothing.
     */
    private void saveBalance(Context context, A2ATopUpResponse response)
    {
        if (context != null)
        {
            if (response != null)
            {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                if (editor != null)
                {
                    if (!TextUtils.isEmpty(response.balance))
                    {
                        editor.putString("balance", response.balance);
                    }
                    if (!TextUtils.isEmpty(response.escrow))
                    {
                        editor.putString("escrow", response.escrow);
                    }
                    editor.commit();
                }

            }
        }
    }

    /**
     * Sets the token on the caller's A2ARequest, so that object is changed in place. No failure
     * throws here: a non-success reply is returned as is, and a null reply becomes an empty
     * A2AResponse whose status is null, so callers must check status before reading it.
     */
    private A2AResponse startTopupPurchase(Context context, String authToken, A2ARequest request)
    {
        CommsWrapper wrapper = new CommsWrapper();
        wrapper.authenticationToken = authToken;
        wrapper.saveCard = "false";
        wrapper.amount = request.amount;
        wrapper.organisationId = request.organisationId;

        WsCouponParkingInterface cpInterface = CommunicationsInterface.getCPInterface(context);
        request.authenticationToken = authToken;
        A2AResponse response = cpInterface.generateA2ARequest(request);

        if (response != null && response.status.GenStatus == Constants.GenStatus.RESULT_SUCCESS.ordinal())
        {
            return response;
        }
        else
        {
            if (response == null)
            {
                response = new A2AResponse();
            }
            return response;
        }
    }

    /**
     * The emitted amount is the one in the request given here, not a value from the server reply.
     * RESULT_TRANSACTION_FAILED maps to code 105 and every other non-success status to 104, with
     * an empty message passed on as null.
     */
    public Observable<PurchaseResponse> checkTopupResultRx(final Context context, final A2ARequest request, final String result)
    {
        return Observable.create(new ObservableOnSubscribe<PurchaseResponse>() {
            @Override
            public void subscribe(ObservableEmitter<PurchaseResponse> emitter) throws Exception {
                try {
                    WsCouponParkingInterface cpInterface = CommunicationsInterface.getCPInterface(context);
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    String authToken = prefs.getString("authentication_token", null);
                    A2ATopUpResponse response = cpInterface.purchaseA2ATopUp(new A2ATopUpRequest(result, authToken));
                    PurchaseResponse purchaseResponse;

                    if (response.status.GenStatus == Constants.GenStatus.RESULT_SUCCESS.ordinal())
                    {
                        saveBalance(context, response);
                        purchaseResponse = buildTopupSuccessPurchaseResponse(request.amount);
                    }
                    else
                    {
                        if (response.status.GenStatus == Constants.GenStatus.RESULT_TRANSACTION_FAILED.ordinal())
                        {
                            purchaseResponse = buildTopupFailurePurchaseResponse(!TextUtils.isEmpty(response.message) ? response.message : null, 105);
                        }
                        else
                        {
                            purchaseResponse = buildTopupFailurePurchaseResponse(!TextUtils.isEmpty(response.message) ? response.message : null, 104);
                        }
                    }

                    emitter.onNext(purchaseResponse);
                    emitter.onComplete();
                } catch (Exception e) {
                    // Any exception from the call or the reply handling, including a null reply
                    // being dereferenced, reaches the subscriber through onError.
                    e.printStackTrace();
                    emitter.onError(e);
                }
            }
        });
    }

    public Observable<A2AResponse> startTopupRx(final Context context, final A2ARequest request)
    {
        return Observable.create(new ObservableOnSubscribe<A2AResponse>() {
            @Override
            public void subscribe(ObservableEmitter<A2AResponse> emitter) throws Exception {
                try
                {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    // A missing token is read as null and still sent; a failed backend status is
                    // emitted as a normal item, and only thrown exceptions become onError.
                    String authToken = prefs.getString("authentication_token", null);

                    emitter.onNext(startTopupPurchase(context, authToken, request));
                    emitter.onComplete();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    emitter.onError(e);
                }
            }
        });
    }
}
