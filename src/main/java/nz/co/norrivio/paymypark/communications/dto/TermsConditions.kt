package nz.co.norrivio.paymypark.communications.dto

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Holds the url and version of the terms and conditions
 * @param ver - Int
 * @param url - String
 */
@Parcelize
data class TermsConditions(var url: String?, var ver: Int?) : Parcelable
