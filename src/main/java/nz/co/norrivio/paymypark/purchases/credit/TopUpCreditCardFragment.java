/*
 * Tops up an account balance by card. Each pay-button handler shows a progress dialog, builds a
 * TopUpPurchaseInput from sessionCost, the stored token and the organisation id, and sends it
 * through the current payment provider on an IO thread. On the main thread the response dismisses
 * the dialog and shows a ResultFragment. A successful response also saves the returned user
 * details to shared preferences. setTopupDetails passes a "Top up $" label to initPurchase, while
 * the charged amount comes from sessionCost.
 */
package nz.co.norrivio.paymypark.purchases.credit;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import app.common.util.PaymentRequestHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.Locale;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.communications.payments.PaymentInput;
import nz.co.norrivio.paymypark.communications.payments.PaymentProviderFactory;
import nz.co.norrivio.paymypark.communications.payments.TopUpPurchaseInput;
import nz.co.norrivio.paymypark.models.CardReference;
import nz.co.norrivio.paymypark.models.SessionCost;
import nz.co.norrivio.paymypark.purchases.ResultFragment;
import nz.co.norrivio.paymypark.utils.CreditCardUtils;
import nz.co.norrivio.paymypark.utils.SharedPrefsUtils;

public class TopUpCreditCardFragment extends AbstractCreditCardFragment {

    /**
     * Created on each purchase attempt and dismissed when the provider responds or fails.
     */
    private ProgressDialog pd;

    /**
     * The response can arrive after the user has left, so nothing is shown once the activity is
     * gone, finishing or destroyed. The result replaces the container and is added to the back
     * stack. commitAllowingStateLoss lets the commit go through even after the activity's state
     * was saved.
     */
    private void showResultFragment(boolean success, String errorMessage, double amount) {
        FragmentActivity activity = getActivity();

        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        ResultFragment mResultFragment = new ResultFragment();
        mResultFragment.setResult(
                activity,
                ResultFragment.PurchaseType.TOPUP,
                ResultFragment.PurchaseMethod.CREDIT_CARD,
                success,
                errorMessage,
                amount,
                null,
                null,
                null);
        activity
                .getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(
                        R.anim.enter_from_right,
                        R.anim.exit_to_left,
                        R.anim.enter_from_left,
                        R.anim.exit_to_right)
                .replace(R.id.container, mResultFragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both flags are set before the base class creates the view.
        setNotShowAlert(true);
        setUseSliderButton(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void purchaseButtonClickedNewCard(PaymentInput paymentInput) {
        pd =
                ProgressDialog.show(
                        getActivity(),
                        null,
                        getResources().getString(R.string.payment_processing),
                        false,
                        false);

        TopUpPurchaseInput input = new TopUpPurchaseInput();
        // Without a session cost the amount sent is "0.00"; otherwise, e.g., 20 becomes "20.00",
        // with a dot in any locale.
        input.amount =
                String.format(
                        Locale.ENGLISH, "%.2f", sessionCost != null ? sessionCost.getTotalCost() : 0.0);
        input.authToken =
                PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .getString("authentication_token", null);
        input.paymentInput = paymentInput;
        input.organisationId = getOrganisationId();

        PaymentProviderFactory.getCurrentProvider(getActivity())
                .getTopupNewCardObservable(getActivity(), input, instanceId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(
                        response -> {
                            // Dismissed before a result is shown. On success the returned user
                            // data is saved and the response amount is shown; on failure the
                            // server's message is shown with amount 0.
                            pd.dismiss();

                            if (response.success) {
                                SharedPrefsUtils.saveUserDetailsToSharedPrefs(
                                        getActivity(), response.userData);
                                showResultFragment(true, null, response.amount);
                            } else {
                                showResultFragment(false, response.errorMessage, 0);
                            }
                        })
                .doOnError(
                        e -> {
                            // A transport or provider error shows a failure result with no
                            // message. onErrorComplete then ends the stream so the error does not
                            // reach subscribe, which has no error handler.
                            pd.dismiss();
                            showResultFragment(false, null, 0);
                        })
                .onErrorComplete()
                .subscribe();
    }


    @Override
    public void purchaseButtonClickedSavedCard(CardReference existingCard) {
        // An expired card shows the dialog and returns before any progress dialog or request.
        // existingCard must be non-null here, unlike in the parking fragment.
        if (CreditCardUtils.isExpired(existingCard.expiryMonth, existingCard.expiryYear)) {
            ExpiredCreditCardDialog newFragment = new ExpiredCreditCardDialog();
            newFragment.setOrganisationId(getOrganisationId());
            newFragment.show(getActivity().getFragmentManager(), "Credit card expired!");
            return;
        }

        pd =
                ProgressDialog.show(
                        getActivity(),
                        null,
                        getResources().getString(R.string.payment_processing),
                        false,
                        false);

        TopUpPurchaseInput input = new TopUpPurchaseInput();
        // Unlike the new-card path, sessionCost is read without a null check, so it must already
        // be set.
        input.amount = String.format(Locale.ENGLISH, "%.2f", sessionCost.getTotalCost());
        input.authToken =
                PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .getString("authentication_token", null);
        // A fresh input that carries only the saved card.
        input.paymentInput = new PaymentInput();
        input.paymentInput.existingCard = existingCard;
        input.organisationId = getOrganisationId();

        PaymentProviderFactory.getCurrentProvider(getActivity())
                .getTopupSavedCardObservable(getActivity(), input, instanceId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(
                        response -> {
                            pd.dismiss();

                            if (response.success) {
                                SharedPrefsUtils.saveUserDetailsToSharedPrefs(
                                        getActivity(), response.userData);
                                showResultFragment(true, null, response.amount);
                            } else {
                                showResultFragment(false, response.errorMessage, 0);
                            }
                        })
                .doOnError(
                        e -> {
                            pd.dismiss();
                            showResultFragment(false, null, 0);
                        })
                .onErrorComplete()
                .subscribe();
    }

    /**
     * amount is only used for the label and must parse as a number; for example "15" gives "Top up
     * $15.00". A non-numeric string makes Double.valueOf throw NumberFormatException.
     */
    public void setTopupDetails(String amount, SessionCost sc, List<CardReference> availableCards, Context context) {

        initPurchase(
                PaymentRequestHelper.createBuilder("Top up $")
                        .append(String.format(Locale.ENGLISH, "%.2f", Double.valueOf(amount)))
                        .toString(),
                sc,
                availableCards,
                context);
    }

    @Override
    public boolean shouldShowTermsConditionsLink(Context context) {
        // Top-ups never show the terms link.
        return false;
    }
}
