package app.purchases.a2a.listeners;

import android.content.DialogInterface;

import nz.co.norrivio.paymypark.purchases.a2a.Account2AccountActivity;

/**
 * Synthetic class which finishes the activity when its dialog button is clicked
 */
public final class CloseActivityListener implements DialogInterface.OnClickListener {
    public final Account2AccountActivity owner;

public CloseActivityListener(Account2AccountActivity owner) {
    this.owner = owner;
}

@Override
public final void onClick(DialogInterface dialog, int which) {
    // Ends the hosting activity on any button of the dialog, since the button index is never
    // checked.
    this.owner.finish();
}

}
