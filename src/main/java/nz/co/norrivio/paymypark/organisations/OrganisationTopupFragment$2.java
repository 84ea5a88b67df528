package nz.co.norrivio.paymypark.organisations;

import android.view.View;

import app.organisation.dialog.TopupCountConsumer;

import nz.co.norrivio.paymypark.purchases.TopUpFacade;

/**
 * "Other amount" button: opens the custom amount dialog, whose amount (checked against the top-up
 * limits) goes on to OrganisationTopupFragment.handleTopupAmount with the organisation's name.
 */
public class OrganisationTopupFragment$2 implements View.OnClickListener {
    public final OrganisationTopupFragment this$0;

    public OrganisationTopupFragment$2(OrganisationTopupFragment organisationTopupFragment) {
        this.this$0 = organisationTopupFragment;
    }

    @Override
    public void onClick(View view) {
        TopUpFacade.getCustomiseTopupObservable(this.this$0.getActivity())
                .subscribe(new TopupCountConsumer(this, this.this$0.getOrganisation().organisationName), Throwable::printStackTrace);
    }
}
