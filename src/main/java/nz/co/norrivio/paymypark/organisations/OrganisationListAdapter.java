package nz.co.norrivio.paymypark.organisations;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.models.Organisation;

/**
 * Rows of the user's organisations: the name, marked for administrators, and the available
 * balance (balance less escrow). The row layout's root must be a LinearLayout, since
 * OrganisationListFragment adds the Leave/Manage buttons to the tapped row.
 */
public class OrganisationListAdapter extends ArrayAdapter<Organisation> {

    private final int mResource;

    public OrganisationListAdapter(Context context, int resource, List<Organisation> objects) {
        super(context, resource, objects);
        mResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(mResource, parent, false);
        Organisation organisation = getItem(position);

        ((TextView) view.findViewById(R.id.tv_organisation)).setText(organisation.isAdmin()
                ? organisation.organisationName + " (Administrator)" : organisation.organisationName);
        ((TextView) view.findViewById(R.id.tv_balance)).setText("Balance: $"
                + String.format(Locale.ENGLISH, "%.2f", organisation.balance - organisation.escrow));
        return view;
    }
}
