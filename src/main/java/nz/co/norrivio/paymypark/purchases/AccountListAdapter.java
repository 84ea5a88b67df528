/*
 * Lists the user's accounts: a fixed "Personal" row first, then one row per Organisation. getCount
 * adds one for the personal row, and getView shifts later positions down by one to find the
 * organisation. Each balance shown is the balance minus the escrow amount, formatted to two
 * decimals.
 */
package nz.co.norrivio.paymypark.purchases;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.common.util.PaymentRequestHelper;

import java.util.List;
import java.util.Locale;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.models.Organisation;
import nz.co.norrivio.paymypark.utils.NumberHelper;

public class AccountListAdapter extends ArrayAdapter<Organisation> {

    public AccountListAdapter(Context context, int resource, List<Organisation> objects) {
        super(context, resource, objects);
    }

    @Override
    public int getCount() {
        // One extra row for the personal account, which is not in the backing list.
        return super.getCount() + 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call; convertView is not reused.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.list_item_account, null);

        ImageView ivType = v.findViewById(R.id.iv_type);
        TextView tvName = v.findViewById(R.id.tv_name);
        TextView tvBalance = v.findViewById(R.id.tv_balance);

        if (position == 0) {
            ivType.setImageResource(R.drawable.ic_personal_black);
            tvName.setText("Personal");

            // The personal balance and escrow are strings in the default shared preferences,
            // defaulting to "0.00". For example, a balance of "25.00" and an escrow of "5.50" show
            // "Balance: $19.50".
            final double balance = NumberHelper.parseDoubleTL(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("balance", "0.00"));
            final double escrow = NumberHelper.parseDoubleTL(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("escrow", "0.00"));

            tvBalance.setText(PaymentRequestHelper.newStringBuilder("Balance: $").append(String.format(Locale.ENGLISH, "%.2f", balance - escrow)).toString());
        } else {
            // Position 1 maps to organisation 0, because position 0 is the personal row.
            final Organisation organisation = getItem(position - 1);
            tvName.setText(organisation.organisationName);
            tvBalance.setText("Balance: $" + String.format(Locale.ENGLISH, "%.2f", organisation.balance - organisation.escrow));
        }

        return v;
    }
}
