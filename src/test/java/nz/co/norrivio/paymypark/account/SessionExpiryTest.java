/*
 * Walks a signed-in user to the balance payment screen and expires their token on the test server.
 * It then taps pay and checks the timed-out alert, that the token is dropped, and that accepting
 * the alert finishes the purchase.
 */
package nz.co.norrivio.paymypark.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.purchases.PayTestCase;
import nz.co.norrivio.paymypark.purchases.PayWithBalanceSetupFragment;

import org.junit.Test;

/** Job 17: the server says the session token has expired while paying; the app drops it and says so. */
public class SessionExpiryTest extends PayTestCase {
    @Test
    public void anExpiredSessionIsDroppedAndReported() {
        signInSam();
        openBayA1();
        vehicleNext("ABC123");
        PayWithBalanceSetupFragment pay = waitFor(PayWithBalanceSetupFragment.class);
        // The token is expired only once the pay screen is up, so sign-in and bay choice still
        // succeed and the refusal comes from the payment request.
        server.store().expireToken(token());
        tap(pay.getView().findViewById(R.id.btn_payment));
        AlertDialog timedOut = alert("Session timed out");
        assertEquals("Your session has timed out. Please exit the app and log back in.", message(timedOut));
        assertNull(token());
        press(timedOut, DialogInterface.BUTTON_POSITIVE);
        assertTrue(purchase.isFinishing());
    }
}
