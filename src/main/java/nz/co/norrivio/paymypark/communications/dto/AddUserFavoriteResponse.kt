/*
 * Holds one AddUserFavoriteResult, which in turn carries the request's status.
 */
package nz.co.norrivio.paymypark.communications.dto

data class AddUserFavoriteResponse(
        val AddUserFavoriteResult: AddUserFavoriteResult
)
{
}
