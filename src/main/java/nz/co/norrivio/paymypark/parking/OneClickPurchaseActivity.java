/*
 * Shows the outcome of a one-click purchase. Its result details come from intent extras, with the
 * type and method turned into ResultFragment enum constants by ordinal, and a ResultFragment is
 * placed in the container. completionButtonPressed() closes this screen and asks the BaseActivity
 * instance to show current parking.
 */
package nz.co.norrivio.paymypark.parking;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.app.BaseActivity;
import nz.co.norrivio.paymypark.purchases.ResultFragment;
import nz.co.norrivio.paymypark.utils.OrgUtils;

public class OneClickPurchaseActivity extends AppCompatActivity {

    /**
     * Keys for the extras read in onCreate(); type and method are sent as enum ordinals.
     */
    public static final String INTENT_TYPE = "OCP_INTENT_TYPE";
    public static final String INTENT_METHOD = "OCP_INTENT_METHOD";
    public static final String INTENT_RESULT = "OCP_INTENT_RESULT";
    public static final String INTENT_MESSAGE = "OCP_INTENT_MESSAGE";
    public static final String INTENT_AMOUNT = "OCP_INTENT_AMOUNT";
    public static final String INTENT_RECEIPT = "OCP_INTENT_RECEIPT";
    public static final String INTENT_ORGID = "OCP_INTENT_ORGID";
    public static final String INTENT_FREE_MINUTES = "OCP_INTENT_FREE_MINUTES";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oneclickpurchase);

        int _type = getIntent().getIntExtra(INTENT_TYPE, 0);
        int _method = getIntent().getIntExtra(INTENT_METHOD, 0);
        boolean _result = getIntent().getBooleanExtra(INTENT_RESULT, false);
        String _message = getIntent().getStringExtra(INTENT_MESSAGE);
        double _amount = getIntent().getDoubleExtra(INTENT_AMOUNT, 0d);
        String _receipt = getIntent().getStringExtra(INTENT_RECEIPT);
        int _orgId = getIntent().getIntExtra(INTENT_ORGID, 0);
        int _freeMinutes = getIntent().getIntExtra(INTENT_FREE_MINUTES, 0);

        // A free-minutes value of 0 or less becomes null, so the fragment receives no free-minutes
        // value.
        Integer _oldFreeMinutes = (_freeMinutes > 0) ? _freeMinutes : null;

        ResultFragment.PurchaseType purchaseType;
        ResultFragment.PurchaseMethod purchaseMethod;

        // An out-of-range ordinal throws and is caught here; both values then fall back together,
        // even when only one of them was bad.
        try {
            purchaseType = ResultFragment.PurchaseType.values()[_type];
            purchaseMethod = ResultFragment.PurchaseMethod.values()[_method];
        } catch (Exception ex) {
            purchaseType = ResultFragment.PurchaseType.HOURLY;
            purchaseMethod = ResultFragment.PurchaseMethod.BALANCE;
        }
        ResultFragment resultFragment = new ResultFragment();
        resultFragment.setResult(this, purchaseType, purchaseMethod, _result, _message, _amount, _receipt, OrgUtils.getNameForId(_orgId), _oldFreeMinutes);

        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction transaction = fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                ;
        // commitAllowingStateLoss() lets the commit go through after the state was saved, but such
        // a commit is lost if the activity is later restored.
        transaction.replace(R.id.container, resultFragment).commitAllowingStateLoss();
    }

    /**
     * Has the signature of a layout onClick handler. finish() runs first, and any exception from
     * getInstance() or the navigation call is swallowed.
     */
    public void completionButtonPressed(View v) {
        try {
            finish();
            BaseActivity.getInstance().goToCurrentParking();
        } catch (Exception ex) {
        }
    }
}
