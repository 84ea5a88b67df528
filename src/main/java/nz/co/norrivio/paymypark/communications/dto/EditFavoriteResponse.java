/*
 * Response wrapper whose single nested result object holds only a status; the field name matches
 * its type name exactly.
 */
package nz.co.norrivio.paymypark.communications.dto;

import nz.co.norrivio.paymypark.models.Status;

public class EditFavoriteResponse {

    public EditUserFavoriteResult EditUserFavoriteResult;

    public static class EditUserFavoriteResult {
        public Status status;
    }
}
