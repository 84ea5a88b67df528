/*
 * Shows past parking purchases in a RecyclerView, one row per ParkingHistory record.
 * onCreateViewHolder inflates a row and makes its email-receipt text a click target handled by the
 * holder itself. onBindViewHolder copies the record's fields into the row and stores the record on
 * the holder. When the email-receipt view is tapped, the holder passes its stored record to the
 * listener kept in a static field, so the listener last set through any adapter instance is the
 * one every holder calls. setHistoryList only replaces the list reference and does not itself
 * notify the RecyclerView.
 */
package nz.co.norrivio.paymypark.parking.history;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import app.common.util.PaymentRequestHelper;

import java.util.List;
import java.util.Locale;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.models.ParkingHistory;

public class ParkingHistoryListAdapter extends RecyclerView.Adapter<ParkingHistoryListAdapter.ViewHolder> {

    /**
     * Rows to show; may be null, which getItemCount treats as an empty list.
     */
    private List<ParkingHistory> mHistoryList;

    /**
     * Static, so it is shared by all adapter instances and read by the static ViewHolder through
     * getOnItemClickListener.
     */
    private static OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        void onItemEmailReceiptClick(ParkingHistory history);
    }

    public static OnItemClickListener getOnItemClickListener() {
        return mOnItemClickListener;
    }

    /**
     * Converts width from dp to pixels for the current display and applies it to both width and
     * height, so the icon stays square; for example, 20 dp at density 2.0 gives 40 px. The icon's
     * layout params must be RelativeLayout.LayoutParams, or the cast throws.
     */
    private void setSize(Context context, ImageView iv, float width) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) iv.getLayoutParams();
        int sizeInPixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, context.getResources().getDisplayMetrics());
        layoutParams.width = sizeInPixel;
        layoutParams.height = sizeInPixel;
        iv.setLayoutParams(layoutParams);
    }

    public List<ParkingHistory> getHistoryList() {
        return mHistoryList;
    }

    @Override
    public int getItemCount() {
        return mHistoryList != null ? mHistoryList.size() : 0;
    }

    public void setHistoryList(List<ParkingHistory> mHistoryList) {
        this.mHistoryList = mHistoryList;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Only called for positions below getItemCount, so the list is non-null here.
        ParkingHistory parkingHistory = mHistoryList.get(position);

        // Stored so a later tap on the email-receipt view reports this row's record; holders are
        // reused, so this is replaced on every bind.
        holder.setHistory(parkingHistory);

        // Hourly-rate records get one of three labels: on-demand gives "Parking (Start-Stop)",
        // otherwise an extended one gives "Parking (Fixed Period - Ext)", and the rest "Parking
        // (Fixed Period)". Each choice carries its own closing parenthesis. All other records are
        // coupons.
        if (parkingHistory.isHourlyRate()) {
            String parking_type = parkingHistory.onDemand ? "Start-Stop)" : (parkingHistory.alreadyExtended ? "Fixed Period - Ext)" : "Fixed Period)");
            holder.tvParkingType.setText(PaymentRequestHelper.newStringBuilder("Parking (").append(parking_type).toString());
        } else
            holder.tvParkingType.setText("Parking (Coupon)");

        holder.tvReceipt.setText(parkingHistory.receipt);

        holder.tvPurchaseDate.setText(parkingHistory.getPurchaseDate());

        holder.tvRego.setText(parkingHistory.licPlate);

        // Hourly records show the location description with a 20 dp icon; coupon records show the
        // coupon name and shrink the icon to 0 dp, so it takes no space.
        if (parkingHistory.isHourlyRate()) {
            holder.tvLocation.setText(parkingHistory.getLocationDescrition());
            setSize(ViewHolder.getContext(holder), holder.ivLocation, 20);
        } else {
            holder.tvLocation.setText(parkingHistory.couponName);
            setSize(ViewHolder.getContext(holder), holder.ivLocation, 0);
        }

        holder.tvRegion.setText(parkingHistory.regionName);

        holder.tvBeginDate.setText(PaymentRequestHelper.newStringBuilder("Start: ").append(parkingHistory.getStartDate()).toString());

        holder.tvEndDate.setText(PaymentRequestHelper.newStringBuilder("End:   ").append(parkingHistory.getActualEndDate()).toString());

        // An organisationId of 0 removes the whole organisation row from the layout; the name text
        // is still set in both cases.
        holder.llOrg.setVisibility(parkingHistory.organisationId == 0 ? View.GONE : View.VISIBLE);
        holder.tvOrganisation.setText(parkingHistory.getOrganisationName());

        // When there is a fee, the total includes it: an actualCost of 12.5 and a totalFee of 0.5
        // display "$13.00($0.50 fee incl.)", while a zero fee displays just "$12.50".
        // Locale.ENGLISH keeps a period as the decimal mark on every device.
        holder.tvCost.setText(parkingHistory.totalFee > 0 ?
                        String.format(Locale.ENGLISH, "$%.2f($%.2f fee incl.)", parkingHistory.actualCost + parkingHistory.totalFee, parkingHistory.totalFee) :
                        String.format(Locale.ENGLISH, "$%.2f", parkingHistory.actualCost)
        );
    }

    @Override
    public ParkingHistoryListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing parent still
        // lets the row's layout params be resolved.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_row_parking_history, parent, false);
        ViewHolder vh = new ViewHolder(v, parent.getContext());
        // The holder is its own click listener, and only the email-receipt view is wired to it, so
        // tapping elsewhere on the row does nothing here.
        vh.tvEmailReceipt.setOnClickListener(vh);
        return vh;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Parent's context, kept for the dp-to-pixel conversion in setSize.
         */
        private Context context;

        @BindView(R.id.tv_parking_type)
        public TextView tvParkingType;

        @BindView(R.id.tv_receipt)
        public TextView tvReceipt;

        @BindView(R.id.tv_purchase_date)
        public TextView tvPurchaseDate;

        @BindView(R.id.tv_rego)
        public TextView tvRego;

        @BindView(R.id.tv_location)
        public TextView tvLocation;

        @BindView(R.id.tv_region)
        public TextView tvRegion;

        @BindView(R.id.tv_begin_date)
        public TextView tvBeginDate;

        @BindView(R.id.tv_end_date)
        public TextView tvEndDate;

        @BindView(R.id.tv_organisation)
        public TextView tvOrganisation;

        @BindView(R.id.tv_cost)
        public TextView tvCost;

        @BindView(R.id.ll_org)
        public LinearLayout llOrg;

        @BindView(R.id.tv_email_receipt)
        public TextView tvEmailReceipt;

        @BindView(R.id.iv_location)
        public ImageView ivLocation;

        /**
         * Record last bound to this holder; null until onBindViewHolder runs.
         */
        private ParkingHistory history;

        public static Context getContext(ViewHolder holder) {
            return holder.context;
        }

        public ViewHolder(View v, Context context) {
            super(v);
            // Fills the @BindView fields above from v; they can be used only after this call.
            ButterKnife.bind(this, v);
            this.context = context;
        }

        public ParkingHistory getHistory() {
            return history;
        }

        public void setHistory(ParkingHistory history) {
            this.history = history;
        }

        @Override
        public void onClick(View view) {
            // The static listener is read at click time, so a listener set after the row was
            // created still gets the tap; with none set, the tap does nothing.
            if (ParkingHistoryListAdapter.getOnItemClickListener() != null) {
                ParkingHistoryListAdapter.getOnItemClickListener().onItemEmailReceiptClick(history);
            }
        }
    }
}
