package nz.co.norrivio.paymypark.communications.dto.fcm

/**
 * A settings request object - from the client to the backend and then onto firebase to update the settings
 *   @param authenticationToken - String
 *   @param deviceToken - String
 *   @param monthlyCouponDays - Int
 *   @param weeklyCouponDays - Int
 *   @param startStopWarningMinutes - Int
 *   @param parkingExpiryMinutes - Int
 *   @param parkingExpiryStatus - Boolean
 *   @param endOfDayNotifyStatus - Boolean
 *   @param sound - String
 *   @param androidChannelId - String
 */
data class NotificationSettingsRequest(
        var authenticationToken: String?,
        var deviceToken: String,
        var monthlyCouponDays: Int,
        var weeklyCouponDays: Int,
        var startStopWarningMinutes: Int,
        var parkingExpiryMinutes: Int,
        var parkingExpiryStatus: Boolean,
        var endOfDayNotifyStatus: Boolean,
        var sound: String,
        var androidChannelId: String
)
