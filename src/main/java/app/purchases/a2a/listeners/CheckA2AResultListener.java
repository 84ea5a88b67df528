package app.purchases.a2a.listeners;

import android.content.DialogInterface;

import nz.co.norrivio.paymypark.purchases.a2a.Account2AccountFragment;

/**
 * Synthetic class which checks the A2A result when its dialog button is clicked
 */
public final class CheckA2AResultListener implements DialogInterface.OnClickListener {

    public final Account2AccountFragment fragment;
    public final String result;

    public CheckA2AResultListener(Account2AccountFragment fragment, String result){
        this.fragment = fragment;
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Passes on the result string captured when the listener was built, so every click
        // rechecks that same value.
        fragment.checkA2AResult(result);
    }
}
