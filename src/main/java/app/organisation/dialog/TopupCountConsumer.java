/*
 * Receives an integer amount from an RxJava stream and passes it, as text, to the topup fragment's
 * static amount handler, together with the owner's fragment and the label fixed at construction.
 */
package app.organisation.dialog;

import io.reactivex.rxjava3.functions.Consumer;

import nz.co.norrivio.paymypark.organisations.OrganisationTopupFragment;

public final class TopupCountConsumer implements Consumer {
    public final OrganisationTopupFragment.OtherAmountClickListener owner;
    public final String label;

    public TopupCountConsumer(final OrganisationTopupFragment.OtherAmountClickListener owner, final String label) {
        this.owner = owner;
        this.label = label;
    }

    @Override
    public final void accept(Object obj) {
        Integer integer = (Integer) obj;
        // String concatenation turns the amount into its decimal text, so an emitted 25 arrives as
        // "25".
        OrganisationTopupFragment.handleTopupAmount(owner.fragment, integer + "", label);
    }
}
