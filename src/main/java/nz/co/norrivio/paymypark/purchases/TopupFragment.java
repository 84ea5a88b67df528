package nz.co.norrivio.paymypark.purchases;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.purchase.TopupAmountConsumer;
import app.purchase.TopupCancelClickListener;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.app.BaseActivity;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.communications.payments.PaymentProviderFactory;
import nz.co.norrivio.paymypark.models.SessionCost;
import nz.co.norrivio.paymypark.purchases.a2a.Account2AccountActivity;
import nz.co.norrivio.paymypark.purchases.credit.TopUpCreditCardActivity;
import nz.co.norrivio.paymypark.utils.Constants;
import nz.co.norrivio.paymypark.utils.NumberHelper;
import nz.co.norrivio.paymypark.utils.TopUpHelper;
import nz.co.norrivio.paymypark.utils.sessiontracker.AdrSessionTracker;

/**
 * Tops up the personal account balance. The user picks one of the server's top-up amounts, or
 * types another one (OtherAmountClickListener), then chooses card or Account2Account payment
 * (PaymentChoiceListener). The cost with fees is fetched and the payment runs in its own activity
 * (TopUpCreditCardActivity or Account2AccountActivity); "Buy Parking" on its result returns
 * RESULT_OK, which leads back to buying parking.
 *
 * No anonymous classes are used here: the listeners are the nested classes PaymentChoiceListener
 * and OtherAmountClickListener.
 */
public class TopupFragment extends Fragment {

    /**
     * Request code of the payment activities.
     */
    public static final int TOPUP_PAYMENT = 2;

    /**
     * Extras of the payment activities: the amount as typed or listed, the total and fee from the
     * server's cost, and the organisation topped up (0 for the personal account).
     */
    public static final String EXTRA_AMOUNT = "TOPUP_AMOUNT";
    public static final String EXTRA_TOTAL_COST = "TOPUP_TOTAL_COST";
    public static final String EXTRA_FEE = "TOPUP_FEE";
    public static final String EXTRA_ORGANISATION_ID = "ORGANISATION_ID";

    /**
     * Positions of the payment choices in the dialog.
     */
    public static final int PAY_BY_CARD = 0;
    public static final int PAY_BY_ACCOUNT2ACCOUNT = 1;
    public static final String[] PAYMENT_CHOICES = {"Credit card", "Bank transfer (Account2Account)"};

    static final String PERSONAL_ACCOUNT = "Personal";

    private static final int MENU_HISTORY = 1;

    private boolean mHideOptionsMenu;
    /**
     * Amount waiting for the payment choice; cleared once a choice or cancel arrives.
     */
    private String mPendingAmount;
    private TextView mBalanceText;
    private ListView mAmountList;
    private final CompositeDisposable disposables = new CompositeDisposable();

    public TopupFragment() {
    }

    /**
     * Hides the History menu item, for when the screen is a tab of Buy parking. Call before the
     * fragment is created.
     */
    public void setHideOptionsMenu(boolean hideOptionsMenu) {
        mHideOptionsMenu = hideOptionsMenu;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(!mHideOptionsMenu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(Menu.NONE, MENU_HISTORY, Menu.NONE, "History");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_HISTORY && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).goToPage(BaseActivity.HISTORY);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_topup, container, false);
        mBalanceText = view.findViewById(R.id.topup_balance);
        mAmountList = view.findViewById(R.id.topup_amount_list);
        ((TextView) view.findViewById(R.id.topup_account)).setText("Personal account");
        view.findViewById(R.id.btn_custom_topup).setOnClickListener(new OtherAmountClickListener(this));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The balance may have changed through a top-up or a purchase since the last visit.
        double balance = NumberHelper.parseDoubleTL(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("balance", "0.00"));
        double escrow = NumberHelper.parseDoubleTL(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("escrow", "0.00"));
        mBalanceText.setText("Balance: $" + String.format(Locale.ENGLISH, "%.2f", balance - escrow));

        // The amounts come with the app data. While they are missing a background refresh starts
        // and the list stays empty until the next visit.
        final Double[] amounts = TopUpHelper.getTopUps();
        if (amounts == null) {
            TopUpHelper.refreshTopUps(getActivity());
        }
        mAmountList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, amountLabels(amounts)));
        mAmountList.setOnItemClickListener((parent, view, position, id) ->
                requestTopup(this, amountText(amounts[position]), PERSONAL_ACCOUNT));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposables.dispose();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // "Buy Parking" on the top-up result
        if (requestCode == TOPUP_PAYMENT && resultCode == Activity.RESULT_OK && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).goToBuyParking();
        }
    }

    /**
     * The amounts as list labels, e.g. "$20.00"; none while the amounts are not loaded.
     */
    public static List<String> amountLabels(Double[] amounts) {
        List<String> labels = new ArrayList<>();
        if (amounts != null) {
            for (Double amount : amounts) {
                labels.add("$" + amountText(amount));
            }
        }
        return labels;
    }

    /**
     * The amount as sent on, e.g. "20.00".
     */
    public static String amountText(Double amount) {
        return String.format(Locale.ENGLISH, "%.2f", amount);
    }

    /**
     * Asks how to pay for a top-up of amount to the account named reference. The choice, or
     * Cancel, arrives in handleDialogChoice.
     */
    public static void requestTopup(TopupFragment fragment, String amount, String reference) {
        if (fragment.getActivity() == null) {
            return;
        }
        fragment.mPendingAmount = amount;
        PaymentChoiceListener listener = new PaymentChoiceListener(fragment);
        new AlertDialog.Builder(fragment.getActivity())
                .setTitle(reference + ": top up $" + amountText(Double.valueOf(amount)))
                .setItems(PAYMENT_CHOICES, listener)
                .setNegativeButton("Cancel", new TopupCancelClickListener(listener))
                .create()
                .show();
    }

    /**
     * choice is a position in PAYMENT_CHOICES, or null when the dialog was cancelled.
     */
    public static void handleDialogChoice(TopupFragment fragment, Integer choice) {
        String amount = fragment.mPendingAmount;
        fragment.mPendingAmount = null;
        if (choice == null || amount == null) {
            return;
        }
        fragment.disposables.add(startTopupPayment(fragment, amount, 0, choice == PAY_BY_ACCOUNT2ACCOUNT));
    }

    /**
     * Fetches the cost of topping up amount (the amount plus any fee for the chosen way of paying)
     * and then starts the payment activity for a result. A failed or unsuccessful cost stops with
     * a dialog. organisationId is 0 for the personal account.
     */
    public static Disposable startTopupPayment(final Fragment host, final String amount, final int organisationId,
                                               final boolean account2Account) {
        final Activity activity = host.getActivity();
        final ProgressDialog pd = ProgressDialog.show(activity, null, "Calculating cost", false, false);
        Integer providerId = account2Account ? null : PaymentProviderFactory.getCurrentProviderId(activity);

        return CommunicationsInterface.getRxCpService(activity)
                .getSessionCost(
                        PreferenceManager.getDefaultSharedPreferences(activity).getInt("region_id", 0) + "",
                        "0",
                        null,
                        null,
                        amount,
                        null,
                        providerId,
                        null,
                        !account2Account)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(pd::dismiss)
                .subscribe(result -> {
                    pd.dismiss();
                    if (host.getActivity() == null) {
                        return;
                    }
                    if (!result.isPresent() || result.get().status.GenStatus != Constants.GenStatus.RESULT_SUCCESS.ordinal()) {
                        showCostFailure(activity, "Failed to retrieve fees for this top up from the server. Please try again later.");
                        return;
                    }
                    SessionCost cost = result.get();
                    Intent intent = new Intent(activity, account2Account ? Account2AccountActivity.class : TopUpCreditCardActivity.class);
                    intent.putExtra(EXTRA_AMOUNT, amount);
                    intent.putExtra(EXTRA_TOTAL_COST, cost.getTotalCost());
                    intent.putExtra(EXTRA_FEE, cost.getTotalFee());
                    intent.putExtra(EXTRA_ORGANISATION_ID, organisationId);
                    host.startActivityForResult(intent, TOPUP_PAYMENT);
                }, throwable -> {
                    pd.dismiss();
                    AdrSessionTracker.getInstance().logNetworkThrowable("GSC", throwable);
                    if (host.getActivity() != null) {
                        showCostFailure(activity, "Could not connect to server. Please check your internet connection and try again.");
                    }
                });
    }

    private static void showCostFailure(Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle("Fee retrieval failed")
                .setMessage(message)
                .setPositiveButton("Ok", null)
                .create()
                .show();
    }

    /**
     * Payment choice in the top-up dialog: passes the chosen position (see
     * TopupFragment.PAYMENT_CHOICES) to the fragment. Cancel goes through TopupCancelClickListener.
     */
    public static class PaymentChoiceListener implements DialogInterface.OnClickListener {
        public final TopupFragment fragment;

        public PaymentChoiceListener(TopupFragment topupFragment) {
            this.fragment = topupFragment;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            TopupFragment.handleDialogChoice(this.fragment, which);
        }
    }

    /**
     * "Other amount" button: opens the custom amount dialog, whose amount (checked against the top-up
     * limits) goes on to TopupFragment.requestTopup for the personal account.
     */
    public static class OtherAmountClickListener implements View.OnClickListener {
        public final TopupFragment fragment;

        public OtherAmountClickListener(TopupFragment topupFragment) {
            this.fragment = topupFragment;
        }

        @Override
        public void onClick(View view) {
            TopUpFacade.getCustomiseTopupObservable(this.fragment.getActivity())
                    .subscribe(new TopupAmountConsumer(this, TopupFragment.PERSONAL_ACCOUNT), Throwable::printStackTrace);
        }
    }
}
