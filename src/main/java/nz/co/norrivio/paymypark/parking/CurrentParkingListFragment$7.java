package nz.co.norrivio.paymypark.parking;

/**
 * Carries the current parking list to the buttons of its stop-parking failure dialog
 * (app.parking.listener.CouponTerminateListener and CouponReloadListener), which stop the parking
 * again or reload the list on it.
 */
public class CurrentParkingListFragment$7 {
    public final CurrentParkingListFragment this$0;

    public CurrentParkingListFragment$7(CurrentParkingListFragment fragment) {
        this.this$0 = fragment;
    }
}
