/*
 * Starts a request for the user's pending organisation invites each time an Integer arrives,
 * without reading the value, and hands the results to a callback built around the stored activity.
 */
package app.callbacks;

import io.reactivex.rxjava3.functions.Consumer;

import nz.co.norrivio.paymypark.app.BaseActivity;
import nz.co.norrivio.paymypark.app.OrganisationInvitesCallback;
import nz.co.norrivio.paymypark.utils.OrgUtils;

/**
 * Requests the user's pending invites through {@link OrgUtils}
 * whenever a value arrives.
 */
public final class PendingInvitesConsumer implements Consumer<Integer> {
    public final BaseActivity activity;

    public PendingInvitesConsumer(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void accept(Integer result) {
        // The request gets its context from BaseActivity.getInstance(), while the stored activity
        // goes only to the callback.
        OrgUtils.getUserPendingInvites(BaseActivity.getInstance(), new OrganisationInvitesCallback(activity));
    }
}
