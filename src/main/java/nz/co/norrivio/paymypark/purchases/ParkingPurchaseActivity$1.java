package nz.co.norrivio.paymypark.purchases;

import android.content.DialogInterface;

/**
 * OK button of the "Fetch purchase info failed" dialog: without a purchase id no purchase can be
 * made, so the purchase screen closes.
 */
public class ParkingPurchaseActivity$1 implements DialogInterface.OnClickListener {
    public final ParkingPurchaseActivity this$0;

    public ParkingPurchaseActivity$1(ParkingPurchaseActivity parkingPurchaseActivity) {
        this.this$0 = parkingPurchaseActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.this$0.finish();
    }
}
