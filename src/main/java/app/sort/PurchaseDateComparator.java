/*
 * Comparator for sorting ParkingHistory entries by purchase time. The shared INSTANCE can be
 * reused anywhere because it holds no state.
 */
package app.sort;

import java.util.Comparator;
import java.util.Date;

import nz.co.norrivio.paymypark.models.ParkingHistory;

// Orders newest purchase first; entries without a purchase date compare as equal.
public final class PurchaseDateComparator implements Comparator {
    public static final PurchaseDateComparator INSTANCE = new PurchaseDateComparator();

    @Override
    public final int compare(Object obj, Object obj2) {
        ParkingHistory parkingHistory = (ParkingHistory) obj;
        Date otherDateTime = ((ParkingHistory) obj2).getPurchaseDateTime();
        Date purchaseDateTime = parkingHistory.getPurchaseDateTime();
        // Calling compareTo on the second entry reverses natural order: if the first entry's time
        // is later, the result is negative and that entry sorts ahead.
        return (purchaseDateTime == null || otherDateTime == null) ? 0 : otherDateTime.compareTo(purchaseDateTime);
    }
}
