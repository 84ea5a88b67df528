/*
 * Request body carrying an ordered list of favorites alongside the inherited authentication token.
 */
package nz.co.norrivio.paymypark.communications.dto;

import java.util.List;

import nz.co.norrivio.paymypark.models.UserFavorite;

public class ReorderFavoriteRequest extends RequestBody {

    public List<UserFavorite> userFavorites;
}
