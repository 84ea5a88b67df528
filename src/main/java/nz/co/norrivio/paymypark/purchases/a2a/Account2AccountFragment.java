/*
 * Runs an account-to-account payment screen. The setters store the amount, cost and organisation,
 * onCreateView shows them, and the pay button calls startA2A. startA2A builds the request kept in
 * mA2ARequest and asks A2APaymentProvider, off the main thread, to start a top-up. A usable reply
 * is handed to the hosting Account2AccountActivity to open. The activity later passes the outcome
 * to checkA2AResult, which checks it against the same stored request and shows the result screen.
 * Failures open retry dialogs that either repeat the step or finish the activity.
 */
package nz.co.norrivio.paymypark.purchases.a2a;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Locale;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.communications.payments.a2a.A2APaymentProvider;
import nz.co.norrivio.paymypark.communications.payments.a2a.A2ARequest;
import nz.co.norrivio.paymypark.communications.payments.a2a.A2AResponse;
import nz.co.norrivio.paymypark.models.SessionCost;
import nz.co.norrivio.paymypark.purchases.BaseAlertPaymentFragment;
import nz.co.norrivio.paymypark.utils.ADREvent;
import nz.co.norrivio.paymypark.utils.ADREventLogger;
import nz.co.norrivio.paymypark.utils.NetworkHelper;

public class Account2AccountFragment extends BaseAlertPaymentFragment {

    public static final int DEFAULT_VALUE = 0;

    @BindView(R.id.purchase_description)
    public TextView tvPurchaseDescription;

    @BindView(R.id.fee_label)
    public TextView tvFee;

    @BindView(R.id.btn_text)
    public TextView tvBuyButton;

    /**
     * Replaced by each startA2A call and read by checkA2AResult. It stays null until the first
     * start, so a result check before then does nothing.
     */
    private A2ARequest mA2ARequest;

    private Integer mOrganisationId;
    /**
     * These are filled by the setters and only read in onCreateView, so the setters must run
     * before the view is created for their text to appear.
     */
    private String mPurchaseDescriptionString;
    private SessionCost mSessionCost;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Don't show any alerts on this screen
        setNotShowAlert(true);

        View rootView = inflater.inflate(R.layout.fragment_a2a, container, false);
        ButterKnife.bind(this, rootView);
        getActivity().setTitle("Payment");

        tvPurchaseDescription.setText(mPurchaseDescriptionString);
        if (mSessionCost != null) {
            // For example, a total fee of 0.5 shows as "Incurs a $0.50 fee". Without a
            // SessionCost, the fee and button keep the layout's own text.
            tvFee.setText("Incurs a $" + String.format(Locale.ENGLISH, "%.2f", mSessionCost.getTotalFee()) + " fee");
            tvBuyButton.setText("Pay ($" + String.format(Locale.ENGLISH, "%.2f", mSessionCost.getTotalCost()) + ")");
        }

        return rootView;
    }

    @OnClick(R.id.btn_payment)
    public void onPayButtonClicked() {
        startA2A();
    }

    public void checkA2AResult(String result) {
        if (mA2ARequest == null) {
            return;
        }

        ADREventLogger.getInstance().logEvent(new ADREvent("A2A_Result").putString("result", result));

        // This dialog cannot be cancelled and blocks the screen until the check ends. It is
        // dismissed in both the result branch and the error branch.
        final ProgressDialog dialog = ProgressDialog.show(getActivity(), null, "Checking result..", false, false);
        A2APaymentProvider provider = new A2APaymentProvider();

        provider.checkTopupResultRx(getActivity(), mA2ARequest, result)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(a2aResponse -> {
                    dialog.dismiss();

                    // The activity may have gone while the request ran, so the result is dropped
                    // if the activity is null, finishing or destroyed.
                    Account2AccountActivity activity = (Account2AccountActivity)getActivity();
                    if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                        return;
                    }

                    if (a2aResponse == null) {
                        // No result from the server
                        handleStartA2AFailureRetry("Account2Account Failed", "Failed to get result from the server. Please try again later.");
                    } else {
                        if(a2aResponse.success) {
                            activity.showResultFragment(true, null, a2aResponse.amount);
                        } else {
                            // A failed payment is reported with an amount of 0.0, not the amount
                            // from the server.
                            activity.showResultFragment(false, null, 0.0);
                        }
                    }
                })
                .doOnError(throwable -> {
                    dialog.dismiss();
                    // Retrying passes the same result string, so the check repeats with the same
                    // input.
                    handleCheckA2AFailureRetry(result, "Network Failure", "Could not connect to server. Please check your internet connection and try again.");
                })
                .onErrorComplete()
                .subscribe();
    }

    private void startA2A() {
        final ProgressDialog dialog = ProgressDialog.show(getActivity(), null, "Payment initiating..", false, false);
        // A new request replaces the old one on every start, retries included, so later result
        // checks use the latest request.
        mA2ARequest = new A2ARequest();
        // The English locale keeps the decimal point as '.'. For example, a total of 12.5 becomes
        // "12.50", and with no SessionCost the amount is "0.00".
        mA2ARequest.amount = String.format(Locale.ENGLISH,
                "%.2f", mSessionCost != null ? mSessionCost.getTotalCost() : 0.0);

        mA2ARequest.organisationId = mOrganisationId;
        ADREventLogger.getInstance().logEvent(new ADREvent("A2A_Start")
                .putString("amount", mA2ARequest.amount));

        A2APaymentProvider provider = new A2APaymentProvider();

        provider.startTopupRx(getActivity(), mA2ARequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(a2aResponse -> {
                    dialog.dismiss();

                    // The flow only continues when both URLs are present. A null reply, or one
                    // missing either URL, is treated as a server failure.
                    if (a2aResponse != null && !TextUtils.isEmpty(a2aResponse.redirectUrl) && !TextUtils.isEmpty(a2aResponse.transactionCompleteUrl)) {
                        launchTWA(a2aResponse);
                    } else {
                        // Server error
                        handleStartA2AFailureRetry("Account2Account Failed", "Failed to initial payment from the server. Please try again later.");
                    }
                })
                .doOnError(throwable -> {
                    dialog.dismiss();
                    handleStartA2AFailureRetry("Network Failure", "Could not connect to server. Please check your internet connection and try again.");
                })
                .onErrorComplete()
                .subscribe();
    }

    private void launchTWA(A2AResponse response) {
        Account2AccountActivity activity = (Account2AccountActivity)getActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        activity.launchTWA(response);
    }

    /**
     * The positive button repeats the result check with the same result string, and the negative
     * button closes the activity. Nothing is shown once the activity is gone.
     */
    private void handleCheckA2AFailureRetry(String paymentResult, String title, String message) {
        Account2AccountActivity activity = (Account2AccountActivity)getActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        NetworkHelper.showNetworkFailureRetryDialog(activity,
                title,
                message,
                (dialog, which) -> checkA2AResult(paymentResult),
                (dialog, which) -> activity.finish());
    }

    /**
     * Same dialog as the result-check retry, but its positive button restarts the whole payment
     * with a fresh request.
     */
    private void handleStartA2AFailureRetry(String title, String message) {
        Account2AccountActivity activity = (Account2AccountActivity)getActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        NetworkHelper.showNetworkFailureRetryDialog(activity,
                title,
                message,
                (dialog, which) -> startA2A(),
                (dialog, which) -> activity.finish());
    }

    public void setTopupDetails(String amount, SessionCost sessionCost) {
        // amount must parse as a double, or Double.valueOf throws. For example, "5" gives "Top up
        // $5.00".
        mPurchaseDescriptionString = "Top up $" + String.format(Locale.ENGLISH, "%.2f", Double.valueOf(amount));
        mSessionCost = sessionCost;
    }

    public void setOrganisationId(Integer organisationId) {
        mOrganisationId = organisationId;
    }
}
