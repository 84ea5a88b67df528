package nz.co.norrivio.paymypark.organisations;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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

import app.organisation.dialog.TopupCountConsumer;
import app.organisation.dialog.TopupDialogClickListener;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.Locale;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.app.BaseActivity;
import nz.co.norrivio.paymypark.models.Organisation;
import nz.co.norrivio.paymypark.purchases.TopUpFacade;
import nz.co.norrivio.paymypark.purchases.TopupFragment;
import nz.co.norrivio.paymypark.utils.TopUpHelper;

/**
 * Tops up an organisation's balance, the same way TopupFragment tops up the personal one: the
 * organisation amounts, or another amount (OtherAmountClickListener), then the payment choice
 * (PaymentChoiceListener), then the payment activity for the organisation.
 *
 * No anonymous classes are used here: the listeners are the nested classes PaymentChoiceListener
 * and OtherAmountClickListener.
 */
public class OrganisationTopupFragment extends Fragment {

    private static final int MENU_HISTORY = 1;

    private Organisation mOrganisation;
    private boolean mHideOptionsMenu;
    /**
     * Amount waiting for the payment choice; cleared once a choice or cancel arrives.
     */
    private String mPendingAmount;
    private View mRootView;
    private final CompositeDisposable disposables = new CompositeDisposable();

    public OrganisationTopupFragment() {
    }

    /**
     * The organisation to top up. The screen follows at once if it is already showing.
     */
    public void setOrganisation(Organisation organisation) {
        mOrganisation = organisation;
        if (mRootView != null) {
            showOrganisation();
        }
    }

    /**
     * Hides the History menu item, for when the screen is a tab of Buy parking. Call before the
     * fragment is created.
     */
    public void setHideOptionsMenu(boolean hideOptionsMenu) {
        mHideOptionsMenu = hideOptionsMenu;
    }

    Organisation getOrganisation() {
        return mOrganisation;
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
        mRootView = inflater.inflate(R.layout.fragment_topup, container, false);
        mRootView.findViewById(R.id.btn_custom_topup).setOnClickListener(new OtherAmountClickListener(this));
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        showOrganisation();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mRootView = null;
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
        if (requestCode == TopupFragment.TOPUP_PAYMENT && resultCode == Activity.RESULT_OK && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).goToBuyParking();
        }
    }

    /**
     * Shows the organisation's name, its available balance (balance less escrow) and the
     * organisation top-up amounts.
     */
    private void showOrganisation() {
        if (mOrganisation == null) {
            return;
        }
        ((TextView) mRootView.findViewById(R.id.topup_account)).setText(mOrganisation.organisationName);
        ((TextView) mRootView.findViewById(R.id.topup_balance)).setText("Balance: $"
                + String.format(Locale.ENGLISH, "%.2f", mOrganisation.balance - mOrganisation.escrow));

        // The amounts come with the app data. While they are missing a background refresh starts
        // and the list stays empty until the next visit.
        final Double[] amounts = TopUpHelper.getOrgTopUps();
        if (amounts == null) {
            TopUpHelper.refreshTopUps(getActivity());
        }
        ListView amountList = mRootView.findViewById(R.id.topup_amount_list);
        amountList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, TopupFragment.amountLabels(amounts)));
        amountList.setOnItemClickListener((parent, view, position, id) ->
                handleTopupAmount(this, TopupFragment.amountText(amounts[position]), mOrganisation.organisationName));
    }

    /**
     * Asks how to pay for a top-up of amount to the organisation named label. The choice, or
     * Cancel, arrives in handleTopupDialogClick.
     */
    public static void handleTopupAmount(OrganisationTopupFragment fragment, String amount, String label) {
        if (fragment.getActivity() == null) {
            return;
        }
        fragment.mPendingAmount = amount;
        PaymentChoiceListener listener = new PaymentChoiceListener(fragment);
        new AlertDialog.Builder(fragment.getActivity())
                .setTitle(label + ": top up $" + TopupFragment.amountText(Double.valueOf(amount)))
                .setItems(TopupFragment.PAYMENT_CHOICES, listener)
                .setNegativeButton("Cancel", new TopupDialogClickListener(listener))
                .create()
                .show();
    }

    /**
     * choice is a position in TopupFragment.PAYMENT_CHOICES, or null when the dialog was
     * cancelled.
     */
    public static void handleTopupDialogClick(OrganisationTopupFragment fragment, Integer choice) {
        String amount = fragment.mPendingAmount;
        fragment.mPendingAmount = null;
        if (choice == null || amount == null) {
            return;
        }
        fragment.disposables.add(TopupFragment.startTopupPayment(fragment, amount, fragment.mOrganisation.id,
                choice == TopupFragment.PAY_BY_ACCOUNT2ACCOUNT));
    }

    /**
     * Payment choice in the organisation top-up dialog: passes the chosen position (see
     * TopupFragment.PAYMENT_CHOICES) to the fragment. Cancel goes through TopupDialogClickListener.
     */
    public static class PaymentChoiceListener implements DialogInterface.OnClickListener {
        public final OrganisationTopupFragment fragment;

        public PaymentChoiceListener(OrganisationTopupFragment organisationTopupFragment) {
            this.fragment = organisationTopupFragment;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            OrganisationTopupFragment.handleTopupDialogClick(this.fragment, which);
        }
    }

    /**
     * "Other amount" button: opens the custom amount dialog, whose amount (checked against the top-up
     * limits) goes on to OrganisationTopupFragment.handleTopupAmount with the organisation's name.
     */
    public static class OtherAmountClickListener implements View.OnClickListener {
        public final OrganisationTopupFragment fragment;

        public OtherAmountClickListener(OrganisationTopupFragment organisationTopupFragment) {
            this.fragment = organisationTopupFragment;
        }

        @Override
        public void onClick(View view) {
            TopUpFacade.getCustomiseTopupObservable(this.fragment.getActivity())
                    .subscribe(new TopupCountConsumer(this, this.fragment.getOrganisation().organisationName), Throwable::printStackTrace);
        }
    }
}
