/*
 * Answers an RxJava predicate by whether the fragment is currently added to its activity, never
 * examining the tested value, so items are judged by fragment state alone.
 */
package app.parking.listener;

import io.reactivex.rxjava3.functions.Predicate;

import nz.co.norrivio.paymypark.parking.AdvancedTimedParkingFragment2;

public final class FragmentAttachedPredicate implements Predicate<Object> {
    public final AdvancedTimedParkingFragment2 fragment;

    public FragmentAttachedPredicate(AdvancedTimedParkingFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean test(Object object) {
        return fragment.isAdded();
    }
}
