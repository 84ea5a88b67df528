package nz.co.norrivio.paymypark.communications.dto.fcm

/**
 * A mute request object - from the client to the backend and then onto firebase to mute the coupon
 *   @param authenticationToken - String
 *   @param devicetoken - String
 *   @param receipt - String
 *   @param couponMute - Boolean
 */
data class MuteNotificationRequest(
    var authenticationToken: String?,
    var devicetoken: String,
    var receipt: String,
    var couponMute: Boolean
)
