/*
 * Stand-in for card.io (io.card.payment), the card scanner of the on-demand "iocard" module, which
 * reads cards through the camera, absent here: only what this app uses. The app starts it by class
 * name and reads the card back from the result extra "io.card.payment.scanResult". With no camera,
 * the card it "sees" is the one in that same extra of its launching intent, if any: it returns it
 * (RESULT_OK); otherwise it is left as a user leaves the scanner (RESULT_CANCELED, no card). The
 * activity needs an <activity android:name="io.card.payment.CardIOActivity"/> in the manifest.
 */
package io.card.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CardIOActivity extends Activity {
    public static final String EXTRA_SCAN_RESULT = "io.card.payment.scanResult";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CreditCard card = getIntent().getParcelableExtra(EXTRA_SCAN_RESULT);
        if (card != null) {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_SCAN_RESULT, card));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
