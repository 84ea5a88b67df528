/*
 * Carries only the Status of an add-favourite request, nested inside AddUserFavoriteResponse.
 */
package nz.co.norrivio.paymypark.communications.dto

import nz.co.norrivio.paymypark.models.Status

data class AddUserFavoriteResult(
        val status: Status
){
}
