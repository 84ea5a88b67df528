package nz.co.norrivio.paymypark.purchases.a2a;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.purchases.a2a.listeners.CloseActivityListener;
import app.purchases.a2a.listeners.ShowResultListener;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.communications.payments.a2a.A2AResponse;
import nz.co.norrivio.paymypark.models.SessionCost;
import nz.co.norrivio.paymypark.purchases.ResultFragment;
import nz.co.norrivio.paymypark.purchases.TopupFragment;
import nz.co.norrivio.paymypark.utils.OrgUtils;

/**
 * Account2Account (bank transfer) top-up started by TopupFragment or OrganisationTopupFragment,
 * with the amount and cost in the extras. Account2AccountFragment asks the server for the bank's
 * payment page; launchTWA opens it in this activity's web view. When the bank sends the browser on
 * to the transaction-complete address, its "result" query value goes back to the fragment, which
 * checks it with the server and calls showResultFragment. The result's "Buy Parking" finishes with
 * RESULT_OK.
 */
public class Account2AccountActivity extends AppCompatActivity {

    private Account2AccountFragment mFragment;
    private WebView mWebView;
    /**
     * Where the bank page ends up once the payment is done; set by launchTWA.
     */
    private String mTransactionCompleteUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account2account);
        setTitle("Top up");
        mWebView = findViewById(R.id.a2a_web_view);

        if (savedInstanceState == null) {
            SessionCost sessionCost = new SessionCost();
            sessionCost.totalCost = getIntent().getDoubleExtra(TopupFragment.EXTRA_TOTAL_COST, 0.0);
            sessionCost.adminCost = getIntent().getDoubleExtra(TopupFragment.EXTRA_FEE, 0.0);

            mFragment = new Account2AccountFragment();
            mFragment.setTopupDetails(getIntent().getStringExtra(TopupFragment.EXTRA_AMOUNT), sessionCost);
            // The request carries 0 for the personal account.
            mFragment.setOrganisationId(getIntent().getIntExtra(TopupFragment.EXTRA_ORGANISATION_ID, 0));
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, mFragment)
                    .commitAllowingStateLoss();
        } else {
            Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
            if (current instanceof Account2AccountFragment) {
                mFragment = (Account2AccountFragment) current;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving the bank page leaves the payment unfinished.
        if (mWebView.getVisibility() == View.VISIBLE) {
            new AlertDialog.Builder(this)
                    .setTitle("Leave payment?")
                    .setMessage("Your bank transfer has not been completed. Leaving now cancels this top up.")
                    .setPositiveButton("Leave", new CloseActivityListener(this))
                    .setNegativeButton("Stay", null)
                    .create()
                    .show();
            return;
        }
        // Once the result shows there is nothing to go back to.
        if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof ResultFragment) {
            finish();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Opens the bank's payment page over the payment screen.
     */
    public void launchTWA(A2AResponse response) {
        mTransactionCompleteUrl = response.transactionCompleteUrl;
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebViewClient(new BankPageClient());
        mWebView.setVisibility(View.VISIBLE);
        mWebView.loadUrl(response.redirectUrl);
    }

    /**
     * Shows the top-up result in place of the payment screen (and the bank page).
     */
    public void showResultFragment(boolean success, String errorMessage, double amount) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        closeBankPage();

        int organisationId = getIntent().getIntExtra(TopupFragment.EXTRA_ORGANISATION_ID, 0);
        ResultFragment resultFragment = new ResultFragment();
        resultFragment.setResult(this, ResultFragment.PurchaseType.TOPUP, ResultFragment.PurchaseMethod.ACCOUNT2ACCOUNT,
                success, errorMessage, amount, null,
                organisationId != 0 ? OrgUtils.getNameForId(organisationId) : null, null);
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                .replace(R.id.container, resultFragment)
                .commitAllowingStateLoss();
    }

    private void closeBankPage() {
        mWebView.stopLoading();
        mWebView.setVisibility(View.GONE);
    }

    /**
     * The bank page is done when it navigates to the transaction-complete address. Its "result"
     * query value goes to the fragment for checking, and the page closes.
     */
    private boolean onBankPageNavigation(String url) {
        if (mTransactionCompleteUrl == null || !url.startsWith(mTransactionCompleteUrl)) {
            return false;
        }
        // One result per bank page.
        mTransactionCompleteUrl = null;
        closeBankPage();
        mFragment.checkA2AResult(Uri.parse(url).getQueryParameter("result"));
        return true;
    }

    private class BankPageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return onBankPageNavigation(url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only a failure of the page itself ends the payment; missing images and the like do
            // not.
            if (request.isForMainFrame() && view.getVisibility() == View.VISIBLE) {
                new AlertDialog.Builder(Account2AccountActivity.this)
                        .setTitle("Bank page unavailable")
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setMessage("The bank's payment page could not be loaded. Please check your internet connection and try again.")
                        .setPositiveButton("Ok", new ShowResultListener(Account2AccountActivity.this))
                        .setCancelable(false)
                        .create()
                        .show();
            }
        }
    }
}
