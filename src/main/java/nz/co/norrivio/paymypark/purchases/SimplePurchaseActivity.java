/*
 * Runs a simpler parking purchase flow. It reuses the parent purchase activity and, when the flow
 * reaches purchase setup, it goes straight to the pay-with-balance setup screen. That screen is
 * configured as a COUPON purchase, using the price, plate, times, region, zone and area summary
 * held by the parent. It also logs a user-interaction event when the activity is created.
 */
package nz.co.norrivio.paymypark.purchases;

import android.os.Bundle;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.utils.AreaHelper;
import nz.co.norrivio.paymypark.utils.sessiontracker.AdrSessionTracker;
import nz.co.norrivio.paymypark.utils.sessiontracker.event.UserInterEvent;

public class SimplePurchaseActivity extends ParkingPurchaseActivity {

    private void showPayWithBalanceSetup() {
        // The description is rebuilt from the current duration and location each time setup is
        // shown, so it reflects the latest selection.
        purchaseDescription = buildPurchaseDescription(purchaseDuration, parkingLocation);
        PayWithBalanceSetupFragment fragment = new PayWithBalanceSetupFragment();
        fragment.setDetails(
                null,
                parkingLocation,
                purchaseDescription,
                ResultFragment.PurchaseType.COUPON,
                purchasePrice,
                vehiclePlate,
                startTime,
                endTime,
                regionId,
                null,
                zoneId,
                false,
                AreaHelper.getAreaSummary(this, area),
                false,
                false,
                false,
                false,
                null,
                null,
                false
        );
        // The transaction is skipped once the activity is finishing or destroyed.
        // commitAllowingStateLoss keeps the commit from throwing if the state has already been
        // saved.
        if (!isFinishing() && !isDestroyed()) {
            fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
        }
    }

    @Override
    public void proceedToPurchaseSetup() {
        // Overrides the parent's setup step, so every path into purchase setup lands on the
        // balance setup screen.
        showPayWithBalanceSetup();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking_purchase);
        AdrSessionTracker.getInstance()
                .log(new UserInterEvent("[SPA]onCreate"));
    }


}
