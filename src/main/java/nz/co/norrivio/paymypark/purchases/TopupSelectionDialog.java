/*
 * Loads the organisations the user administers behind a progress dialog, then reports the personal
 * account straight away or shows a picker listing the accounts. Results reach the caller only
 * through TopupSelectionDialogCallback, and nothing is reported if the activity is finishing or
 * destroyed when the load returns.
 */
package nz.co.norrivio.paymypark.purchases;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;

import java.util.List;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.models.Organisation;
import nz.co.norrivio.paymypark.utils.OrgUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Asks which account to top up: the personal account (row 0) or one of the organisations the user
 * administers. A user who administers none, or whose organisations cannot be loaded, goes straight
 * to the personal account.
 */
public class TopupSelectionDialog {

    public interface TopupSelectionDialogCallback {
        /**
         * organisation is null for the personal account.
         */
        void didSelectAccount(Organisation organisation);

        void didClickCancel();
    }

    public static void show(Activity activity, TopupSelectionDialogCallback callback) {
        showDialog(activity, callback);
    }

    public static void showDialog(final Activity activity, final TopupSelectionDialogCallback callback) {
        // Not cancelable, so the user cannot dismiss it while the list loads.
        final ProgressDialog pd = ProgressDialog.show(activity, null, "Loading accounts", false, false);
        OrgUtils.getAdminOrganisationList(activity, new Callback<List<Organisation>>() {
            @Override
            public void success(List<Organisation> organisations, Response response) {
                pd.dismiss();
                // The callback is skipped here, so the caller gets no answer when the activity has
                // gone.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                if (organisations.isEmpty()) {
                    callback.didSelectAccount(null);
                } else {
                    showAccounts(activity, organisations, callback);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                pd.dismiss();
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                // A failed load is treated like having no organisations.
                callback.didSelectAccount(null);
            }
        });
    }

    /**
     * Row indexes are one ahead of the organisations list because row 0 is the personal account.
     */
    private static void showAccounts(Activity activity, final List<Organisation> organisations,
                                     final TopupSelectionDialogCallback callback) {
        // A tap on row 2 gives organisations.get(1), and row 0 gives null. Both the Cancel button
        // and a back press or outside tap report didClickCancel.
        new AlertDialog.Builder(activity)
                .setTitle("Top up which account?")
                .setAdapter(new AccountListAdapter(activity, R.layout.list_item_account, organisations),
                        (dialog, which) -> callback.didSelectAccount(which == 0 ? null : organisations.get(which - 1)))
                .setNegativeButton("Cancel", (dialog, which) -> callback.didClickCancel())
                .setOnCancelListener(dialog -> callback.didClickCancel())
                .create()
                .show();
    }
}
