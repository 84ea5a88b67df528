package nz.co.norrivio.paymypark.communications;

import android.content.Context;
import android.preference.PreferenceManager;

import app.coupons.CouponPurchaseSubscriber;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import nz.co.norrivio.paymypark.app.NotificationInterface;
import nz.co.norrivio.paymypark.communications.payments.PurchaseResponse;
import nz.co.norrivio.paymypark.communications.payments.TerminateParkingResponse;
import nz.co.norrivio.paymypark.models.Coupon;
import nz.co.norrivio.paymypark.models.CouponType;
import nz.co.norrivio.paymypark.models.ParkingRequest;
import nz.co.norrivio.paymypark.utils.BalanceHelper;
import nz.co.norrivio.paymypark.utils.Constants;
import nz.co.norrivio.paymypark.utils.UserUtils;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

/**
 * Buys parking paid from the user's or an organisation's balance, and stops a running parking,
 * through the purchaseParking and parkingTermination endpoints. Results arrive on the main thread.
 */
public class CouponPurchaseInterface {

    /**
     * Result of a balance purchase. resultCode is the GenStatus ordinal the server sent, or -1
     * when no reply arrived; message may be null.
     */
    public interface Callback {
        void onCouponPurchaseSuccess(PurchaseResponse purchaseResponse);

        void onCouponPurchaseFailure(int resultCode, String message);
    }

    /**
     * Result of stopping a parking. Any reply from the server is a success, whatever its status;
     * the caller reads the status. A failure is an error reply, with its HTTP status code and
     * message (for example "Already Terminated"), or no reply at all, with -1 and a null message.
     */
    public interface TerminateCallback {
        void onCouponTerminateSuccess(TerminateParkingResponse response);

        void onCouponTerminateFailure(int statusCode, String message);
    }

    /**
     * The error of purchaseCouponWithBalanceRx when the purchase is refused or fails; status and
     * errorMessage are the values a Callback would have received.
     */
    public static class CouponPurchaseFailure extends Exception {
        public final int status;
        public final String errorMessage;

        public CouponPurchaseFailure(int status, String errorMessage) {
            super(errorMessage);
            this.status = status;
            this.errorMessage = errorMessage;
        }
    }

    /**
     * Buys the approved parking with the balance. The dates are the approved ones and are sent in
     * the server's "yyyy-MM-dd HH:mm:ss" form. couponType is null for timed parking. An on-demand
     * (start-stop) purchase sends no amount, since the cost is known only when it stops.
     * organisationId 0 means the user's own balance. lat and lng may be null.
     */
    public static void purchaseCouponWithBalance(final Context context,
                                                 CouponType couponType,
                                                 final Callback callback,
                                                 String licplate,
                                                 final String email,
                                                 final double netCost,
                                                 Date startDate,
                                                 Date endDate,
                                                 String bayNumber,
                                                 String extendedReceipt,
                                                 boolean onDemand,
                                                 int offeringId,
                                                 int organisationId,
                                                 Double lat,
                                                 Double lng,
                                                 String jobCode,
                                                 boolean saveFavorite) {
        SimpleDateFormat commsFormat = new SimpleDateFormat(Constants.COMMS_DATE_FORMAT, Locale.ENGLISH);
        String authToken = PreferenceManager.getDefaultSharedPreferences(context).getString(Constants.AUTHENTICATION_TOKEN, null);

        ParkingRequest request = new ParkingRequest();
        request.authenticationToken = authToken;
        request.couponType = couponType;
        request.bayNumber = bayNumber;
        request.startDate = startDate != null ? commsFormat.format(startDate) : null;
        request.endDate = endDate != null ? commsFormat.format(endDate) : null;
        request.emailAddress = email;
        if (!onDemand) {
            request.purchaseAmount = String.format(Locale.ENGLISH, "%.2f", netCost);
        }
        request.onDemand = String.valueOf(onDemand);
        request.extended = extendedReceipt;
        request.jobNote = jobCode;
        request.offeringId = offeringId;
        request.organisationId = organisationId > 0 ? organisationId : null;
        request.latitude = lat;
        request.longitude = lng;
        request.saveFavorite = saveFavorite;
        request.regionId = PreferenceManager.getDefaultSharedPreferences(context).getInt(Constants.REGION_ID, 0);
        request.uniqueId = PreferenceManager.getDefaultSharedPreferences(context).getString(Constants.PURCHASE_UNIQUE_ID, null);

        CommsWrapper wrapper = new CommsWrapper();
        wrapper.authenticationToken = authToken;
        wrapper.licplate = licplate;
        wrapper.requiredCoupon = request;

        CommunicationsInterface.getCPInterface(context).purchaseParking(wrapper, new PurchaseCallback(context, callback, email, netCost));
    }

    /**
     * The same purchase as a Single, sent when subscribed. A refused or failed purchase is a
     * CouponPurchaseFailure error.
     */
    public static Single<PurchaseResponse> purchaseCouponWithBalanceRx(Context context,
                                                                       CouponType couponType,
                                                                       String licplate,
                                                                       String email,
                                                                       double netCost,
                                                                       Date startDate,
                                                                       Date endDate,
                                                                       String bayNumber,
                                                                       String extendedReceipt,
                                                                       boolean onDemand,
                                                                       int offeringId,
                                                                       int organisationId,
                                                                       Double lat,
                                                                       Double lng,
                                                                       String jobCode,
                                                                       boolean saveFavorite) {
        return Single.create(new CouponPurchaseSubscriber(context, couponType, licplate, email, netCost, startDate, endDate,
                bayNumber, extendedReceipt, onDemand, offeringId, organisationId, lat, lng, jobCode, saveFavorite));
    }

    /**
     * Stops the parking with the coupon's receipt in the coupon's region.
     */
    public static void terminateParking(Context context, Coupon coupon, final TerminateCallback callback) {
        CommsWrapper wrapper = new CommsWrapper();
        wrapper.authenticationToken = PreferenceManager.getDefaultSharedPreferences(context).getString(Constants.AUTHENTICATION_TOKEN, null);
        wrapper.receipt = coupon.receipt;
        wrapper.regionId = String.valueOf(coupon.regionId);

        CommunicationsInterface.getCPInterface(context).parkingTermination(wrapper, new TerminateParkingCallback(callback));
    }

    /**
     * The text of an error reply: its "message" when the body is a JSON object holding one,
     * otherwise the body as it is. Null when there was no reply or it had no body.
     */
    private static String getErrorMessage(RetrofitError error) {
        Response response = error.getResponse();
        if (response == null) {
            return null;
        }
        TypedInput body = response.getBody();
        if (!(body instanceof TypedByteArray)) {
            return null;
        }
        String text = new String(((TypedByteArray) body).getBytes(), StandardCharsets.UTF_8).trim();
        if (text.startsWith("{")) {
            try {
                Object message = new Gson().fromJson(text, LinkedTreeMap.class).get("message");
                if (message != null) {
                    return message.toString();
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        return text.isEmpty() ? null : text;
    }

    /**
     * A reply number that Gson read as a Double, or 0 when it is missing.
     */
    private static double toNumber(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            return Double.parseDouble((String) value);
        }
        return 0;
    }

    /**
     * Turns the purchase reply, a coupon, into a PurchaseResponse. On success the coupon's alerts
     * are scheduled and the balance is fetched again, since the purchase changed it.
     */
    private static class PurchaseCallback implements retrofit.Callback<Object> {
        private final Context context;
        private final Callback callback;
        private final String email;
        private final double netCost;

        PurchaseCallback(Context context, Callback callback, String email, double netCost) {
            this.context = context;
            this.callback = callback;
            this.email = email;
            this.netCost = netCost;
        }

        @Override
        public void success(Object o, Response response) {
            Gson gson = new Gson();
            Coupon coupon = o == null ? null : gson.fromJson(gson.toJsonTree(o), Coupon.class);

            UserUtils.setReceiptEmail(context, email);

            if (coupon == null || coupon.status == null) {
                callback.onCouponPurchaseFailure(Constants.GenStatus.RESULT_TRANSACTION_FAILED.ordinal(), null);
                return;
            }

            if (coupon.status.GenStatus == Constants.GenStatus.RESULT_SUCCESS.ordinal()) {
                NotificationInterface.createNotificationIfNotExist(coupon, context, true);
                BalanceHelper.refreshBalance(context, null);

                PurchaseResponse purchaseResponse = new PurchaseResponse();
                purchaseResponse.success = true;
                purchaseResponse.receipt = coupon.receipt;
                purchaseResponse.amount = netCost;
                purchaseResponse.freeMinutes = coupon.freeMinutes;
                callback.onCouponPurchaseSuccess(purchaseResponse);
            } else {
                // The payment status message is the more specific one when the server sent both.
                String message = coupon.message;
                if (coupon.paymentStatus != null && coupon.paymentStatus.getMessage() != null
                        && coupon.paymentStatus.getMessage().length() > 0) {
                    message = coupon.paymentStatus.getMessage();
                }
                callback.onCouponPurchaseFailure(coupon.status.GenStatus, message);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            callback.onCouponPurchaseFailure(-1, getErrorMessage(error));
        }
    }

    /**
     * Reads the termination reply. Its status is either a status object, whose GenStatus is used,
     * or the number itself; the refund is shown with two decimals.
     */
    private static class TerminateParkingCallback implements retrofit.Callback<Object> {
        private final TerminateCallback callback;

        TerminateParkingCallback(TerminateCallback callback) {
            this.callback = callback;
        }

        @Override
        public void success(Object o, Response response) {
            Map map = o instanceof Map ? (Map) o : new LinkedTreeMap();

            TerminateParkingResponse terminateParkingResponse = new TerminateParkingResponse();
            Object status = map.get("status");
            terminateParkingResponse.status = status instanceof Map ? toNumber(((Map) status).get("GenStatus")) : toNumber(status);
            terminateParkingResponse.refundAmount = String.format(Locale.ENGLISH, "%.2f", toNumber(map.get("refundAmount")));
            Object freeMinutes = map.get("freeMinutes");
            terminateParkingResponse.freeMinutes = freeMinutes != null ? (int) toNumber(freeMinutes) : null;

            callback.onCouponTerminateSuccess(terminateParkingResponse);
        }

        @Override
        public void failure(RetrofitError error) {
            int statusCode = error.getResponse() != null ? error.getResponse().getStatus() : -1;
            callback.onCouponTerminateFailure(statusCode, getErrorMessage(error));
        }
    }

    /**
     * Purchase callback that reports to a Single: a success emits the response, a failure emits a
     * CouponPurchaseInterface.CouponPurchaseFailure error with the code and message.
     */
    public static class SinglePurchaseCallback implements CouponPurchaseInterface.Callback {
        public final SingleEmitter<PurchaseResponse> emitter;

        public SinglePurchaseCallback(SingleEmitter<PurchaseResponse> emitter) {
            this.emitter = emitter;
        }

        @Override
        public void onCouponPurchaseSuccess(PurchaseResponse purchaseResponse) {
            this.emitter.onSuccess(purchaseResponse);
        }

        @Override
        public void onCouponPurchaseFailure(int resultCode, String message) {
            this.emitter.onError(new CouponPurchaseInterface.CouponPurchaseFailure(resultCode, message));
        }
    }
}
