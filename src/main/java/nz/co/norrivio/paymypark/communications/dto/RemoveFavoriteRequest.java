/*
 * Request body naming one favorite by its id, plus the inherited authentication token.
 */
package nz.co.norrivio.paymypark.communications.dto;

public class RemoveFavoriteRequest extends RequestBody {

    public int favoriteId;
}
