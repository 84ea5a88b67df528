/*
 * Declares Retrofit form posts of card details to /pxfusionauth, once as a blocking call returning
 * the body as a String and once delivering it to a Callback. Both send expiry month and year as
 * strings; DPSPaymentProvider uses the blocking form with a two-digit year and treats an HTTP 302
 * reply as acceptance.
 */
package nz.co.norrivio.paymypark.communications.payments.dps;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface DPSPaymentInterface
{

	// Sync

	@FormUrlEncoded
	@POST("/pxfusionauth")
	String makePXFusionPaymentWithCreditCardSync(@Field("CardNumber") String cardNumber, @Field("ExpiryMonth") String expiryMonth,
											@Field("ExpiryYear") String expiryYear, @Field("SessionId") String sessionId,
											@Field("Cvc2") String cvc2, @Field("CardHolderName") String cardholderName);


	// Callbacks

	@FormUrlEncoded
	@POST("/pxfusionauth")
	void makePXFusionPaymentWithCreditCard(@Field("CardNumber") String cardNumber, @Field("ExpiryMonth") String expiryMonth,
										@Field("ExpiryYear") String expiryYear, @Field("SessionId") String sessionId,
										@Field("Cvc2") String cvc2, @Field("CardHolderName") String cardholderName,
										Callback<String> cb);
}
