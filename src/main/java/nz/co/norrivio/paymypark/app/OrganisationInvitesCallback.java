/*
 * Handles the answer to an organisation invites request. When at least one invite is returned, it
 * shows them in an OrganisationInvitesDialog on the activity from BaseActivity.getInstance(). An
 * empty list, a null list or a failure shows nothing.
 */
package nz.co.norrivio.paymypark.app;

import java.util.List;

import nz.co.norrivio.paymypark.communications.dto.OrganisationInvitesResponse;
import nz.co.norrivio.paymypark.organisations.OrganisationInvitesDialog;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class OrganisationInvitesCallback implements Callback<List<OrganisationInvitesResponse>> {
        public OrganisationInvitesCallback(BaseActivity base) {
           
        }

        @Override
        public void success(final List<OrganisationInvitesResponse> response, Response response2) {
            // A null or empty list means there are no invites, so no dialog is built.
            if (response == null || response.size() == 0) {
                return;
            }
            new OrganisationInvitesDialog(BaseActivity.getInstance())
                    .setOrganisationInvites(response)
                    .show();
        }

        @Override
        public void failure(RetrofitError error) {
            // nothing to do on failure
        }
    }
