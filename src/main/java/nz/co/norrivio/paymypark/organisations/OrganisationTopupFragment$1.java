package nz.co.norrivio.paymypark.organisations;

import android.content.DialogInterface;

/**
 * Payment choice in the organisation top-up dialog: passes the chosen position (see
 * TopupFragment.PAYMENT_CHOICES) to the fragment. Cancel goes through TopupDialogClickListener.
 */
public class OrganisationTopupFragment$1 implements DialogInterface.OnClickListener {
    public final OrganisationTopupFragment this$0;

    public OrganisationTopupFragment$1(OrganisationTopupFragment organisationTopupFragment) {
        this.this$0 = organisationTopupFragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        OrganisationTopupFragment.handleTopupDialogClick(this.this$0, which);
    }
}
