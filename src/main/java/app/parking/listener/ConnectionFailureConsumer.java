/*
 * Shows the fragment's connection-failed dialog for a one-click purchase request fixed at
 * construction whenever an RxJava stream delivers a value here.
 */
package app.parking.listener;

import io.reactivex.rxjava3.functions.Consumer;

import nz.co.norrivio.paymypark.communications.dto.OneClickPurchaseRequest;
import nz.co.norrivio.paymypark.parking.AdvancedTimedParkingFragment2;

public final class ConnectionFailureConsumer implements Consumer {
    public final AdvancedTimedParkingFragment2 fragment;
    public final OneClickPurchaseRequest request;

    public ConnectionFailureConsumer(AdvancedTimedParkingFragment2 fragment, OneClickPurchaseRequest request) {
        this.fragment = fragment;
        this.request = request;
    }

    @Override
    public final void accept(Object object) {
        // The emitted value is never inspected; the dialog always receives the stored request.
        fragment.showConnectionFailedDialog(request);
    }
}
