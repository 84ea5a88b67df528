package nz.co.norrivio.paymypark.communications.dto

import nz.co.norrivio.paymypark.models.UserFavorite

/**
 * A addUserFavorite request object - from client to backend to add a user favorite
 *   @param authenticationToken - Authentication token
 *   @param userFavorite - A UserFavorite object
 */
data class AddUserFavoriteRequest(
        val authenticationToken: String,
        val userFavorite: UserFavorite
) {}
