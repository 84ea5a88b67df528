/*
 * Response pairing a status with a list of favorites; the list stays null unless it is set.
 */
package nz.co.norrivio.paymypark.communications.dto;

import java.util.ArrayList;

import nz.co.norrivio.paymypark.models.Status;
import nz.co.norrivio.paymypark.models.UserFavorite;

public class UserFavoriteResponse {

    public Status status;

    public ArrayList<UserFavorite> userFavorites;
}
