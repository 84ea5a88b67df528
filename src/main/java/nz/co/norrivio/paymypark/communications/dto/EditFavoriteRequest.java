/*
 * Request body that adds one favorite to the inherited authentication token.
 */
package nz.co.norrivio.paymypark.communications.dto;

import nz.co.norrivio.paymypark.models.UserFavorite;

public class EditFavoriteRequest extends RequestBody {
    public UserFavorite userFavorite;
}
