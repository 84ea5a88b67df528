package nz.co.norrivio.paymypark.communications.dto

/**
 * Generic config value.
 * @param keyDescription - the key description value
 * @param value - the value of the key description
 */

data class CommonConfig(
        val keyDescription: String?,
        val value: String?
) {
    /**
     * Config values are strings, so a boolean setting is compared against VALUE_BOOLEAN_TRUE by
     * text.
     */
    companion object {
        const val DESC_PUSH_NOTIFICATION = "FirebasePushNotification"
        const val VALUE_BOOLEAN_TRUE = "true"
    }
}
