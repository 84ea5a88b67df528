/*
 * Declares the client's HTTP contract with the parking server as a Retrofit interface. Retrofit
 * turns it into a runtime proxy that builds each request from the annotations and uses Gson to
 * convert replies into the listed model and DTO types. Methods whose last parameter is a Callback
 * return void and run asynchronously, passing the result or error to that callback. Methods with a
 * return type block until the reply arrives. Several endpoints are declared in both styles so each
 * call site can choose, most POSTs wrap their payload in a CommsWrapper body, and most
 * user-specific reads carry the authentication token as a query parameter.
 */
package nz.co.norrivio.paymypark.communications;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import nz.co.norrivio.paymypark.communications.dto.CommonConfig;
import nz.co.norrivio.paymypark.communications.dto.EditFavoriteRequest;
import nz.co.norrivio.paymypark.communications.dto.EditFavoriteResponse;
import nz.co.norrivio.paymypark.communications.dto.EmailReceiptRequest;
import nz.co.norrivio.paymypark.communications.dto.OccupancyResponse;
import nz.co.norrivio.paymypark.communications.dto.OneClickPurchaseRequest;
import nz.co.norrivio.paymypark.communications.dto.OneClickPurchaseResponse;
import nz.co.norrivio.paymypark.communications.dto.OrganisationInvitesResponse;
import nz.co.norrivio.paymypark.communications.dto.RemoveFavoriteRequest;
import nz.co.norrivio.paymypark.communications.dto.ReorderFavoriteRequest;
import nz.co.norrivio.paymypark.communications.dto.UserEvent;
import nz.co.norrivio.paymypark.communications.dto.UserFavoriteResponse;
import nz.co.norrivio.paymypark.communications.dto.fcm.MuteNotificationRequest;
import nz.co.norrivio.paymypark.communications.dto.fcm.NotificationSettingsRequest;
import nz.co.norrivio.paymypark.communications.payments.PaymentProviderConfig;
import nz.co.norrivio.paymypark.communications.payments.a2a.A2ARequest;
import nz.co.norrivio.paymypark.communications.payments.a2a.A2AResponse;
import nz.co.norrivio.paymypark.communications.payments.a2a.A2ATopUpRequest;
import nz.co.norrivio.paymypark.communications.payments.a2a.A2ATopUpResponse;
import nz.co.norrivio.paymypark.models.AppVersion;
import nz.co.norrivio.paymypark.models.ApprovedPurchase;
import nz.co.norrivio.paymypark.models.Bay;
import nz.co.norrivio.paymypark.models.BaySummary;
import nz.co.norrivio.paymypark.models.Coupon;
import nz.co.norrivio.paymypark.models.CouponType;
import nz.co.norrivio.paymypark.models.CouponUser;
import nz.co.norrivio.paymypark.models.CurrentParkingSession;
import nz.co.norrivio.paymypark.models.DayBoundary;
import nz.co.norrivio.paymypark.models.OSWarning;
import nz.co.norrivio.paymypark.models.Organisation;
import nz.co.norrivio.paymypark.models.ParkingArea;
import nz.co.norrivio.paymypark.models.ParkingAreaSummary;
import nz.co.norrivio.paymypark.models.ParkingHistory;
import nz.co.norrivio.paymypark.models.PurchaseUniqueId;
import nz.co.norrivio.paymypark.models.Region;
import nz.co.norrivio.paymypark.models.RegionImage;
import nz.co.norrivio.paymypark.models.SessionCost;
import nz.co.norrivio.paymypark.models.SimplePayCredentials;
import nz.co.norrivio.paymypark.models.Status;
import nz.co.norrivio.paymypark.models.TopUpLimit;
import nz.co.norrivio.paymypark.models.TopupHistory;
import nz.co.norrivio.paymypark.models.Vehicle;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Query;

/**
 * Each path is appended to the base URL of whatever RestAdapter builds this proxy, and is sent
 * with its casing exactly as written, so "/getCoupons" and "/GetCoupons" are two different path
 * strings.
 */
public interface WsCouponParkingInterface {

    @GET("/getRegionList")
    void getRegionList(Callback<List<Region>> cb);

    /**
     * This call is synchronous: the calling thread waits for the list, and a network or HTTP
     * failure is thrown as a RetrofitError. prevAreaId is an Integer, so it can be null, in which
     * case Retrofit leaves it out of the query string; regionId, being an int, is always sent.
     */
    @GET("/getAreaList")
    List<ParkingAreaSummary> getAreaList(@Query("regionId") int regionId, @Query("prevAreaId") Integer prevAreaId);

    @GET("/getAreaDetails")
    void getAreaDetails(@Query("regionId") int regionId, @Query("areaId") int areaId, Callback<ParkingArea> cb);

    /**
     * maxrecdCode goes into the query as given; a null value drops the parameter rather than
     * sending the text "null".
     */
    @GET("/getBayList")
    List<BaySummary> getBayList(@Query("regionId") int regionId, @Query("maxrecdCode") String maxrecdCode);

    @GET("/getDayBoundaryList")
    List<DayBoundary> getDayBoundaryList(@Query("regionId") int regionId);

    @GET("/getBayDetails")
    void getBayDetails(@Query("regionId") int regionId, @Query("bayId") int bayId, Callback<Bay> cb);

    /**
     * The CommsWrapper is serialized to JSON as the request body. Because the reply is typed
     * Object, Gson hands the callback untyped values, a LinkedTreeMap for a JSON object with
     * numbers as Double, which the caller must read by key.
     */
    @POST("/registerUser")
    void registerUser(@Body CommsWrapper commsWrapper, Callback<Object> cb);

    @POST("/loginUser")
    void loginUser(@Body CommsWrapper commsWrapper, Callback<Object> cb);


    @POST("/emailPassword")
    void emailPassword(@Body CommsWrapper commsWrapper, Callback<Object> cb);


    @POST("/editUser")
    void editUser(@Body CommsWrapper commsWrapper, Callback<Object> cb);


    /**
     * This is the async user details lookup; the token travels in the URL query, not in a header.
     */
    @GET("/getUserDetails")
    void getUserDetailsAsync(@Query("authenticationToken") String authenticationToken, Callback<CouponUser> cb);


    @POST("/addVehicle")
    void addVehicle(@Body CommsWrapper commsWrapper, Callback<Object> cb);

    @POST("/EditVehicle")
    void editVehicle(@Body CommsWrapper commsWrapper, Callback<Object> cb);

    @POST("/deleteVehicle")
    void deleteVehicle(@Body CommsWrapper commsWrapper, Callback<Object> cb);

    @POST("/SetCouponVehicle")
    void setCouponVehicle(@Body CommsWrapper commsWrapper, Callback<Coupon> cb);

    /**
     * This blocking call returns the user's vehicles directly, so it must run on a thread that may
     * wait on the network.
     */
    @GET("/getVehicleList")
    ArrayList<Vehicle> getVehicleList(@Query("authenticationToken") String authenticationToken);

    @GET("/getCoupons")
    ArrayList<Coupon> getCoupons(
            @Query("authenticationToken") String authenticationToken,
            @Query("regionId") int regionId);

    /**
     * Both booleans are primitives and always go out as "true" or "false". zoneId is an int and is
     * also always present, so this method cannot leave the zone out.
     */
    @GET("/getAvailableCouponList")
    List<CouponType> getAvailableCouponList(
            @Query("regionId") int regionId,
            @Query("hourlyRate") boolean hourlyRate,
            @Query("tradeCoupons") boolean tradeCoupons,
            @Query("zoneId") int zoneId);

    /**
     * Here regionId and couponTypeId are Strings, unlike the int region ids elsewhere, and the
     * caller must preformat the dates and the amount. Any of these left null, and the nullable
     * Integer ids, are dropped from the query, while isCreditCard is always sent.
     */
    @GET("/getSessionCost")
    void getSessionCost(
            @Query("regionId") String regionId,
            @Query("couponTypeId") String couponTypeId,
            @Query("startDate") String startDateString,
            @Query("endDate") String endDateString,
            @Query("amount") String amount,
            @Query("userBayId") Integer userBayId,
            @Query("creditProviderId") Integer creditProviderId,
            @Query("licplate") String licplate,
            @Query("isCreditCard") boolean isCreditCard,
            Callback<SessionCost> cb);

    @GET("/getCouponByReceipt")
    void getCouponByReceipt(
            @Query("regionId") int regionId,
            @Query("receipt") String receipt,
            Callback<Coupon> cb);

    @GET("/getBayCoupon")
    void getBayCoupon(
            @Query("regionId") int regionId,
            @Query("bayNumber") String bayNumber,
            @Query("authenticationToken") String authenticationToken,
            Callback<Coupon> cb);

    /**
     * This async form and the blocking getUserOrganisations below issue the same GET on one path;
     * only the threading differs.
     */
    @GET("/getUserOrganisations")
    void getUserOrganisationsAsync(
            @Query("authenticationToken") String authenticationToken,
            Callback<List<Organisation>> cb);

    @GET("/getUserOrganisations")
    List<Organisation> getUserOrganisations(
            @Query("authenticationToken") String authenticationToken);

    @GET("/getPreviousAreaPurchase")
    void getPreviousAreaPurchase(
            @Query("regionId") int regionId,
            @Query("areaId") int areaId,
            @Query("licplate") String licplate,
            @Query("authenticationToken") String authenticationToken,
            Callback<Coupon> cb);

    @GET("/getOccupancyList")
    void getOccupancyList(
            @Query("regionId") int regionId,
           Callback<OccupancyResponse> cb
    );

    @GET("/GetCurrentTimeParked")
    void getCurrentParkingSession(
            @Query("regionId") int regionId,
            @Query("licplate") String licplate,
            Callback<CurrentParkingSession> cb
    );

    /**
     * This blocking purchase sends the caller's UUID, in its string form, in an IdempotentKey
     * header. The async purchaseParking below posts to the same path without that header. It
     * returns the parsed Coupon or throws a RetrofitError.
     */
    @POST("/purchaseParking")
    Coupon purchaseParkingSync(
            @Body CommsWrapper commsWrapper,
            @Header("IdempotentKey") UUID idempotentKey);

    @POST("/purchaseParking")
    void purchaseParking(
            @Body CommsWrapper commsWrapper,
            Callback<Object> cb);

    /**
     * This blocking top-up sends the same IdempotentKey header, and its untyped LinkedTreeMap
     * result leaves the caller to read fields by key.
     */
    @POST("/purchaseTopUp")
    LinkedTreeMap purchaseTopupSync(
            @Body CommsWrapper commsWrapper,
            @Header("IdempotentKey") UUID idempotentKey);

    /**
     * Blocking and async forms share this path; this one returns the reply as a raw map.
     */
    @POST("/getSessionId")
    LinkedTreeMap getSessionIdSync(
            @Body CommsWrapper commsWrapper);

    @POST("/getSessionId")
    void getSessionId(
            @Body CommsWrapper commsWrapper,
            Callback<Object> cb);

    /**
     * The call carries no authentication token, only the isUserOnly flag, which is always sent.
     */
    @GET("/getTopupList")
    LinkedTreeMap getTopupList(
            @Query("isUserOnly") boolean isUserOnly);

    @POST("/parkingTermination")
    void parkingTermination(
            @Body CommsWrapper commsWrapper,
            Callback<Object> cb);

    @POST("/logout")
    void logout(
            @Body CommsWrapper commsWrapper,
            Callback<Object> cb);

    /**
     * This blocking post returns the server Status, and an async form follows on the same path.
     * The body is a UserEvent rather than a CommsWrapper.
     */
    @POST("/AddUserEvent")
    Status addUserEventSync(
            @Body UserEvent userEvent);

    @POST("/AddUserEvent")
    void addUserEvent(
            @Body UserEvent userEvent,
            Callback<Status> cb);

    @POST("/deleteCreditCard")
    void deleteCreditCard(
            @Body CommsWrapper commsWrapper,
            Callback<Object> cb);

    @POST("/SaveCreditCard")
    void saveCreditCard(
            @Body CommsWrapper commsWrapper,
            Callback<Object> cb);

    @POST("/ChangeUserAccess")
    void changeUserAccess(
            @Body CommsWrapper commsWrapper,
            Callback<Object> cb);

    /**
     * There are two forms of one credentials fetch: this one blocks and returns the object, and
     * the next delivers it to a callback.
     */
    @GET("/GetSimplePayCredentials")
    SimplePayCredentials getSimplePayCredentials();

    @GET("/GetSimplePayCredentials")
    void getSimplePayCredentialsAsync(Callback<SimplePayCredentials> cb);

    @GET("/GetActivePaymentProvider")
    PaymentProviderConfig getActivePaymentProvider();

    @GET("/GetTermsInformation")
    void getTermsUpdated(Callback<CommonConfig> cb);

    /**
     * The String parameters and organisationId are omitted when null, while minutes, the int ids
     * and the three boolean flags are always sent. The Java parameter xtend maps to the query key
     * "xtnd".
     */
    @GET("/getApprovedPurchase")
    void getApprovedPurchase(@Query("couponTypeId") int couponTypeId,
                             @Query("regionId") int regionId,
                             @Query("minutes") int minutes,
                             @Query("onDemand") String onDemand,
                             @Query("userBayId") String userBayId,
                             @Query("authenticationToken") String token,
                             @Query("licplate") String licplate,
                             @Query("xtnd") String xtend,
                             @Query("moved") String moved,
                             @Query("organisationId") Integer organisationId,
                             @Query("deviceVersion") String deviceVersion,
                             @Query("movedAsked") boolean movedAsked,
                             @Query("monthShortAsked") boolean monthShortAsked,
                             @Query("changeMonth") boolean changeMonth,
                             @Query("uniqueId") String uniqueId,
                             Callback<ApprovedPurchase> cb);
    @GET("/getMinOsLevel")
    void getMinOsLevel(@Query("os") String platform, Callback<AppVersion> cb);

    @GET("/GetOSWarningMessage")
    void getOSWarningMessage(@Query("platformType") String platformType, @Query("platformVersion") int platformVersion,
                                Callback<OSWarning> cb);

    /**
     * The call blocks, and because paymentProvider is an int, a provider is always named.
     */
    @GET("/GetTopUpMinAndMax")
    TopUpLimit getTopUpMinAndMax(@Query("paymentProvider") int paymentProvider);

    /**
     * Dates are caller-formatted strings, and orgId is an int that is always sent, whereas
     * getUserAccountHistory below takes no organisation.
     */
    @GET("/GetAccountHistory")
    void getTopupHistory(@Query("authenticationToken") String authToken, @Query("organisationId") int orgId,
                              @Query("startDate") String startDate, @Query("endDate") String endDate,
                              Callback<TopupHistory> cb);
    @GET("/GetUserAccountHistory")
    void getUserAccountHistory(@Query("authenticationToken") String authToken, @Query("startDate") String startDate,
                              @Query("endDate") String endDate,
                              Callback<TopupHistory> cb);

    /**
     * This GET to "/GetCoupons" takes a date range and yields history entries through a callback,
     * whereas getCoupons above uses "/getCoupons" without dates and returns coupons synchronously.
     */
    @GET("/GetCoupons")
    void getParkingHistory(@Query("authenticationToken") String authenticationToken,
                            @Query("regionId") int regionId,
                            @Query("startDate") String startDateString,
                            @Query("endDate") String endDateString,
                            Callback<List<ParkingHistory>> cb);

    @GET("/GetRegionImagesVersion")
    void getRegionImagesVersionAsync(@Query("regionId") int regionId,
                                        Callback<List<RegionImage>> cb);
    @GET("/GetRegionImageByName")
    void getRegionImageByNameAync(@Query("regionId") int regionId, @Query("imageName") String name,
                                     Callback<RegionImage> cb);

    @GET("/GetUniqueId")
    void getUniqueId(Callback<PurchaseUniqueId> cb);

    @POST("/EmailReceipt")
    void emailReceipt(@Body EmailReceiptRequest emailReceiptRequest, Callback<Status> cb);

    @GET("/GetUserFavorites")
    void getUserFavorites(@Query("authenticationToken") String authenticationToken, Callback<UserFavoriteResponse> cb);

    @POST("/EditUserFavorite")
    void editUserFavorite(@Body EditFavoriteRequest editFavoriteRequest, Callback<EditFavoriteResponse> cb);

    @POST("/ReorderUserFavourites")
    void reorderUserFavourites(@Body ReorderFavoriteRequest reorderFavoriteRequest, Callback<Status> cb);

    @POST("/RemoveUserFavorite")
    void removeUserFavorite(@Body RemoveFavoriteRequest removeFavoriteRequest, Callback<Status> cb);

    /**
     * This is the only call here that sends the token in an AuthToken header instead of an
     * authenticationToken query parameter.
     */
    @GET("/GetUserPendingInvites")
    void getUserPendingInvites(@Header("AuthToken") String authToken, Callback<List<OrganisationInvitesResponse>> cb);

    /**
     * An invite is answered with a GET that puts the user token, the invite token and an int
     * status in the query string; status is a primitive, so it is always present.
     */
    @GET("/Rsvp")
    void rsvp(@Query("authenticationToken") String authenticationToken,
              @Query("inviteToken") String inviteToken,
              @Query("status") int status,
              Callback<Status> cb);

    /**
     * The two A2A calls block and return typed responses, and errors surface as a thrown
     * RetrofitError.
     */
    @POST("/GenerateA2ARequest")
    A2AResponse generateA2ARequest(@Body A2ARequest a2ARequest);

    @POST("/PurchaseA2ATopUp")
    A2ATopUpResponse purchaseA2ATopUp(@Body A2ATopUpRequest a2ATopUpRequest);

    /**
     * This call is async, and its body is its own request DTO rather than a CommsWrapper.
     */
    @POST("/OneClickPurchase")
    void oneClickPurchase(@Body OneClickPurchaseRequest oneClickPurchaseRequest, Callback<OneClickPurchaseResponse> cb);

    /**
     * Sends this device's push token with the user's notification settings, so the server can
     * send the parking alerts as pushes.
     */
    @POST("/UpdatePushNotification")
    void updatePushNotification(@Body NotificationSettingsRequest notificationSettingsRequest, Callback<Status> cb);

    /**
     * Mutes or unmutes the pushes for one coupon, named by its receipt, on this device.
     */
    @POST("/MutePushNotification")
    void mutePushNotification(@Body MuteNotificationRequest muteNotificationRequest, Callback<Status> cb);
}
