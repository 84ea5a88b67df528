/*
 * Declares the two gateway calls as Retrofit 1 form posts. Each call sends the user id, password
 * and entity id with the card details, to a path relative to the endpoint set when the adapter is
 * built.
 */
package nz.co.norrivio.paymypark.communications.payments.sp;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface SPPaymentInterface {

    /**
     * Synchronous, so it blocks until the reply is parsed and must run off the main thread.
     * Retrofit 1 throws a RetrofitError on network or non-2xx failures rather than returning null.
     * The boolean is sent as the text "true" or "false", and it decides whether the reply carries
     * a registrationId.
     */
    @FormUrlEncoded
    @POST("/payments")
    SPPreAuthResponse doPreauth(@Field("authentication.userId") String userID,
                                                    @Field("authentication.password") String password,
                                                    @Field("authentication.entityId") String entityId,
                                                    @Field("amount") String amount,
                                                    @Field("currency") String currency,
                                                    @Field("paymentType") String paymentType,
                                                    @Field("card.number") String cardNumber,
                                                    @Field("card.holder") String cardHolder,
                                                    @Field("card.expiryMonth") String expiryMonth,
                                                    @Field("card.expiryYear") String expiryYear,
                                                    @Field("card.cvv") String cvv,
                                                    @Field("createRegistration") boolean createRegistration);

    /**
     * A void return with a Callback makes Retrofit 1 run this asynchronously. The result or error
     * arrives only through the callback. No amount or payment type is sent, so only the card is
     * registered.
     */
    @FormUrlEncoded
    @POST("/registrations")
    void doRegistration(@Field("authentication.userId") String userID,
                        @Field("authentication.password") String password,
                        @Field("authentication.entityId") String entityId,
                        @Field("card.number") String cardNumber,
                        @Field("card.holder") String cardHolder,
                        @Field("card.expiryMonth") String expiryMonth,
                        @Field("card.expiryYear") String expiryYear,
                        @Field("card.cvv") String cvv,
                        Callback<SPRegistrationResponse> cb);
}
