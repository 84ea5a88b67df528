package nz.co.norrivio.paymypark.communications;

import com.google.common.base.Optional;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;

import java.util.ArrayList;

import nz.co.norrivio.paymypark.communications.dto.OneClickPurchaseRequest;
import nz.co.norrivio.paymypark.communications.dto.OneClickPurchaseResponse;
import nz.co.norrivio.paymypark.communications.dto.UserFavoriteResponse;
import nz.co.norrivio.paymypark.models.Bay;
import nz.co.norrivio.paymypark.models.Coupon;
import nz.co.norrivio.paymypark.models.CouponUser;
import nz.co.norrivio.paymypark.models.ParkingArea;
import nz.co.norrivio.paymypark.models.SessionCost;
import nz.co.norrivio.paymypark.models.Vehicle;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Single-returning forms of WsCouponParkingInterface endpoints (Retrofit 1 has no RxJava 3
 * support). Each Single sends its request when subscribed, once per subscription, and fails with
 * the RetrofitError of a failed request. Replies that may be empty come as an Optional; for the
 * others an empty reply is an error.
 */
public class RxWsCouponParkingInterface {

    private final WsCouponParkingInterface service;

    /**
     * service should deliver its callbacks on its HTTP thread (see CommunicationsInterface), so
     * results do not wait for the main thread.
     */
    public RxWsCouponParkingInterface(WsCouponParkingInterface service) {
        this.service = service;
    }

    public Single<Bay> getBayDetails(int regionId, int bayId) {
        return Single.create(emitter -> service.getBayDetails(regionId, bayId, new EmitterCallback<>(emitter)));
    }

    public Single<ParkingArea> getAreaDetails(int regionId, int areaId) {
        return Single.create(emitter -> service.getAreaDetails(regionId, areaId, new EmitterCallback<>(emitter)));
    }

    public Single<Coupon> getBayCoupon(int regionId, String bayNumber, String authenticationToken) {
        return Single.create(emitter -> service.getBayCoupon(regionId, bayNumber, authenticationToken, new EmitterCallback<>(emitter)));
    }

    /**
     * Arguments as for WsCouponParkingInterface.getSessionCost; null Integers are left out of the
     * request.
     */
    public Single<Optional<SessionCost>> getSessionCost(String regionId,
                                                        String couponTypeId,
                                                        String startDateString,
                                                        String endDateString,
                                                        String amount,
                                                        Integer userBayId,
                                                        Integer creditProviderId,
                                                        String licplate,
                                                        boolean isCreditCard) {
        return Single.create(emitter -> service.getSessionCost(regionId, couponTypeId, startDateString, endDateString,
                amount, userBayId, creditProviderId, licplate, isCreditCard, new OptionalEmitterCallback<>(emitter)));
    }

    public Single<Optional<CouponUser>> getUserDetails(String authenticationToken) {
        return Single.create(emitter -> service.getUserDetailsAsync(authenticationToken, new OptionalEmitterCallback<>(emitter)));
    }

    /**
     * The blocking endpoint runs on the thread that subscribes.
     */
    public Single<ArrayList<Vehicle>> getVehicleList(String authenticationToken) {
        return Single.fromCallable(() -> service.getVehicleList(authenticationToken));
    }

    public Single<UserFavoriteResponse> getUserFavorites(String authenticationToken) {
        return Single.create(emitter -> service.getUserFavorites(authenticationToken, new EmitterCallback<>(emitter)));
    }

    public Single<OneClickPurchaseResponse> oneClickPurchase(OneClickPurchaseRequest oneClickPurchaseRequest) {
        return Single.create(emitter -> service.oneClickPurchase(oneClickPurchaseRequest, new EmitterCallback<>(emitter)));
    }

    /**
     * Passes the reply to the emitter; an empty reply becomes a NullPointerException error.
     */
    private static class EmitterCallback<T> implements Callback<T> {
        private final SingleEmitter<T> emitter;

        EmitterCallback(SingleEmitter<T> emitter) {
            this.emitter = emitter;
        }

        @Override
        public void success(T t, Response response) {
            if (t == null) {
                emitter.onError(new NullPointerException("Empty reply from " + response.getUrl()));
            } else {
                emitter.onSuccess(t);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            emitter.onError(error);
        }
    }

    /**
     * Passes the reply to the emitter as an Optional, absent for an empty reply.
     */
    private static class OptionalEmitterCallback<T> implements Callback<T> {
        private final SingleEmitter<Optional<T>> emitter;

        OptionalEmitterCallback(SingleEmitter<Optional<T>> emitter) {
            this.emitter = emitter;
        }

        @Override
        public void success(T t, Response response) {
            emitter.onSuccess(Optional.fromNullable(t));
        }

        @Override
        public void failure(RetrofitError error) {
            emitter.onError(error);
        }
    }
}
