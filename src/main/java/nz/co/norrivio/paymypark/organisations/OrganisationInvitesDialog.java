/*
 * Walks a queue of pending organisation invites, one dialog at a time. setOrganisationInvites
 * fills the queue, then show() takes the head and offers it; every button path (Later at once,
 * Accept or Decline after the server callback in rsvp, or Ok on the failure dialog) calls show()
 * again. The chain ends when the queue is empty or the activity is closing. The invite list and
 * the activity are the only state, shared by the dialogs and the callbacks.
 */
package nz.co.norrivio.paymypark.organisations;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import nz.co.norrivio.paymypark.app.BaseActivity;
import nz.co.norrivio.paymypark.communications.dto.OrganisationInvitesResponse;
import nz.co.norrivio.paymypark.models.Status;
import nz.co.norrivio.paymypark.utils.Constants;
import nz.co.norrivio.paymypark.utils.OrgUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Offers the user's pending organisation invites one at a time: Accept or Decline answers the
 * invite on the server (Rsvp), Later leaves it for the next start. After an answer the next
 * invite follows. Joining refreshes the organisation list.
 */
public class OrganisationInvitesDialog {

    private final BaseActivity mActivity;
    private final List<OrganisationInvitesResponse> mInvites = new ArrayList<>();

    public OrganisationInvitesDialog(BaseActivity activity) {
        mActivity = activity;
    }

    public OrganisationInvitesDialog setOrganisationInvites(List<OrganisationInvitesResponse> invites) {
        // Replaces any earlier queue rather than appending to it; returns this so show() can be
        // chained.
        mInvites.clear();
        mInvites.addAll(invites);
        return this;
    }

    public void show() {
        // An empty queue ends the chain quietly, and no dialog is built on an activity that is
        // going away.
        if (mInvites.isEmpty() || mActivity == null || mActivity.isFinishing() || mActivity.isDestroyed()) {
            return;
        }
        // The invite leaves the queue before it is shown, so Later or a failed answer never offers
        // it again in this run.
        final OrganisationInvitesResponse invite = mInvites.remove(0);
        new AlertDialog.Builder(mActivity)
                .setTitle("Organisation invite")
                .setMessage(invite.organisationName + " has invited you to join their organisation. Members can park"
                        + " the organisation's vehicles and pay from its balance.")
                .setPositiveButton("Accept", (dialog, which) -> rsvp(invite, OrgUtils.INVITE_ACCEPT))
                .setNegativeButton("Decline", (dialog, which) -> rsvp(invite, OrgUtils.INVITE_REJECT))
                .setNeutralButton("Later", (dialog, which) -> show())
                .setCancelable(false)
                .create()
                .show();
    }

    private void rsvp(final OrganisationInvitesResponse invite, final int inviteAction) {
        // The progress dialog cannot be cancelled, so nothing else can be tapped until the server
        // answers.
        final ProgressDialog pd = ProgressDialog.show(mActivity, null, "Sending your answer", false, false);
        OrgUtils.rsvp(mActivity, invite, inviteAction, new Callback<Status>() {
            @Override
            public void success(Status status, Response response) {
                pd.dismiss();
                // A reply without a success status is handled the same way as a failed request.
                if (status == null || status.GenStatus != Constants.GenStatus.RESULT_SUCCESS.ordinal()) {
                    failure(null);
                    return;
                }
                if (inviteAction == OrgUtils.INVITE_ACCEPT) {
                    OrgUtils.refreshOrganisationList(mActivity.getApplicationContext());
                    Toast.makeText(mActivity, "You have joined " + invite.organisationName, Toast.LENGTH_SHORT).show();
                }
                show();
            }

            @Override
            public void failure(RetrofitError error) {
                pd.dismiss();
                // When the activity is closing, no dialog is shown and the chain stops with the
                // rest of the queue unshown.
                if (mActivity.isFinishing() || mActivity.isDestroyed()) {
                    return;
                }
                new AlertDialog.Builder(mActivity)
                        .setTitle("Unable to answer invite")
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setMessage("Your answer to " + invite.organisationName + " could not be sent. You will be asked again next time.")
                        .setPositiveButton("Ok", (dialog, which) -> show())
                        .setCancelable(false)
                        .create()
                        .show();
            }
        });
    }
}
