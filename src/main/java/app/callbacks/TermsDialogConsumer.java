/*
 * Opens the terms-and-conditions dialog on the stored activity each time a Long arrives, ignoring
 * the value itself. The two stored version fields are packed into a TermsConditions object and
 * handed to the dialog's factory.
 */
package app.callbacks;

import io.reactivex.rxjava3.functions.Consumer;

import nz.co.norrivio.paymypark.app.BaseActivity;
import nz.co.norrivio.paymypark.communications.dto.TermsConditions;
import nz.co.norrivio.paymypark.registration.TermsConditionsDialogFragment;

/**
 * Shows the 'Terms and Conditions' popup dialog on the given activity
 * whenever a value arrives.
 */
public final class TermsDialogConsumer implements Consumer<Long> {
    public final BaseActivity activity;

    public final String versionRequired;
    public final int acceptedVersion;

    public TermsDialogConsumer(BaseActivity activity, String versionRequired, int acceptedVersion) {
        this.activity = activity;
        this.versionRequired = versionRequired;
        this.acceptedVersion = acceptedVersion;
    }

    @Override
    public final void accept(Long aLong) {
        // Any exception from building or showing the dialog is only printed, so accept never
        // passes it on to the stream that called it.
        try {
            TermsConditionsDialogFragment.Companion
                    .newInstance(new TermsConditions(this.versionRequired, this.acceptedVersion))
                    .show(activity.getSupportFragmentManager(), "TermsAndConditionsDialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
