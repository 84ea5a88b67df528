/*
 * Shows one top-up transaction read from the "transaction" extra, writing each of its fields into
 * a labelled TextView through setText. The organisation row is shown only for organisation
 * top-ups, and the Up arrow closes the screen.
 */
package nz.co.norrivio.paymypark.purchases;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.models.TopupTransaction;

/**
 * Details of one top-up from the top-up history; the transaction comes in the extra
 * "transaction".
 */
public class TopupHistoryDetailActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topup_history_detail);
        setTitle("Top up details");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The caller must put a TopupTransaction under "transaction"; every row below is read from
        // it.
        TopupTransaction transaction = getIntent().getParcelableExtra("transaction");

        setText(R.id.tv_receipt, transaction.getReceipt());
        setText(R.id.tv_purchase_date, transaction.getPurchaseDate());
        setText(R.id.tv_amount, "$" + transaction.getAmount());
        setText(R.id.tv_transaction_fee, "$" + transaction.getTransactionFee());
        setText(R.id.tv_net_amount, "$" + transaction.getNetAmount());
        // Only GST is formatted here, to two decimals with an English locale, so 1.5 shows as
        // "$1.50"; the other amounts are shown as the getters return them.
        setText(R.id.tv_gst, "$" + String.format(Locale.ENGLISH, "%.2f", transaction.getGstCost()));
        setText(R.id.tv_transaction_reference, transaction.getTransactionReference());
        setText(R.id.tv_status, transaction.isPending() ? "Pending" : "Complete");
        setText(R.id.tv_user_name, transaction.getUserName());

        // Personal top-ups have no organisation row.
        if (transaction.getOrganisationId() != 0) {
            setText(R.id.tv_organisation_name, transaction.getOrganisationName());
        } else {
            findViewById(R.id.organisation_row).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the Up arrow enabled in onCreate; finishing returns to the previous
        // screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each id must name a TextView in this layout, or the cast throws.
     */
    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }
}
