package nz.co.norrivio.paymypark.purchases.credit;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.models.CardReference;
import nz.co.norrivio.paymypark.models.Organisation;
import nz.co.norrivio.paymypark.models.SessionCost;
import nz.co.norrivio.paymypark.purchases.ResultFragment;
import nz.co.norrivio.paymypark.purchases.TopupFragment;
import nz.co.norrivio.paymypark.utils.CreditCardHelper;
import nz.co.norrivio.paymypark.utils.OrgUtils;

/**
 * Hosts TopUpCreditCardFragment for a card top-up started by TopupFragment or
 * OrganisationTopupFragment, with the amount and cost in the extras. The fragment shows its result
 * in this activity's container; the result's "Buy Parking" finishes with RESULT_OK.
 * An organisation top-up offers the organisation's saved cards, a personal one the user's.
 */
public class TopUpCreditCardActivity extends AppCompatActivity {

    private final CompositeDisposable disposables = new CompositeDisposable();
    private ProgressDialog pd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        setTitle("Top up");

        // After a recreation the fragment manager restores the screen, if one was shown.
        if (savedInstanceState == null || getSupportFragmentManager().findFragmentById(R.id.container) == null) {
            loadCards();
        }
    }

    @Override
    public void onDestroy() {
        disposables.dispose();
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
        // Once the result shows there is nothing to go back to.
        if (current instanceof ResultFragment) {
            finish();
            return;
        }
        // New-card entry first steps back to the saved cards.
        if (current instanceof AbstractCreditCardFragment && ((AbstractCreditCardFragment) current).handlesBackPress()) {
            return;
        }
        super.onBackPressed();
    }

    private void loadCards() {
        int organisationId = getIntent().getIntExtra(TopupFragment.EXTRA_ORGANISATION_ID, 0);
        if (organisationId != 0) {
            Organisation organisation = OrgUtils.getOrgForId(organisationId);
            showCardFragment(organisation != null ? organisation.savedCards : null);
            return;
        }

        pd = ProgressDialog.show(this, null, "Loading saved cards", false, false);
        disposables.add(CreditCardHelper.getUserCreditCardsLenient(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    pd.dismiss();
                    // The payment can still go ahead with a new card.
                    if (result.hasUser && !result.userCards.isPresent()) {
                        Toast.makeText(this, "Unable to retrieve your saved cards", Toast.LENGTH_SHORT).show();
                    }
                    showCardFragment(result.userCards.orNull());
                }));
    }

    private void showCardFragment(List<CardReference> cards) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        int organisationId = getIntent().getIntExtra(TopupFragment.EXTRA_ORGANISATION_ID, 0);

        SessionCost sessionCost = new SessionCost();
        sessionCost.totalCost = getIntent().getDoubleExtra(TopupFragment.EXTRA_TOTAL_COST, 0.0);
        sessionCost.adminCost = getIntent().getDoubleExtra(TopupFragment.EXTRA_FEE, 0.0);

        TopUpCreditCardFragment fragment = new TopUpCreditCardFragment();
        fragment.setTopupDetails(getIntent().getStringExtra(TopupFragment.EXTRA_AMOUNT), sessionCost, cards, this);
        fragment.setOrganisationId(organisationId != 0 ? organisationId : null);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .commitAllowingStateLoss();
    }
}
