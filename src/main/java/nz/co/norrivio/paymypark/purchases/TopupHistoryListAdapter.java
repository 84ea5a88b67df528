/*
 * Displays top-up history as day groups with their transactions beneath, built on the
 * ExpandableListAdapter base. The fragment passes the grouped list through setData, which keeps
 * the list for binding and hands it to the base with notifyNewData. Group rows show the day label,
 * and sub-rows show the amount and an underlined receipt number. Sub-row taps go to the listener's
 * onItemClick, and taps on the receipt text go to onItemEmailReceiptClick.
 */
package nz.co.norrivio.paymypark.purchases;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.common.util.PaymentRequestHelper;

import java.util.ArrayList;
import java.util.List;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.models.TopupTransaction;
import nz.co.norrivio.paymypark.widgets.ExpandableListAdapter;

public class TopupHistoryListAdapter
        extends ExpandableListAdapter<TopupHistoryListAdapter.GroupItemViewHolder,
        TopupHistoryListAdapter.SubItemViewHolder> {

    private Context context;
    private OnItemClickListener mOnItemClickListener = null;
    private List<DataTree<String, TopupTransaction>> dataTrees = new ArrayList<>();

    public TopupHistoryListAdapter(Context context) {
        this.context = context;
        // Groups start expanded, so every transaction is visible without tapping a day.
        setInitExpanded(true);
    }

    @Override
    public RecyclerView.ViewHolder groupItemViewHolder(ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View itemView =
                layoutInflater.inflate(R.layout.list_item_topup_group, parent, false);
        return new GroupItemViewHolder(itemView);
    }

    @Override
    public void onGroupItemBindViewHolder(RecyclerView.ViewHolder holder, int groupPosition) {
        GroupItemViewHolder groupHolder = (GroupItemViewHolder) holder;
        // With no data, the group label binds to an empty string.
        groupHolder.dateView.setText(
                dataTrees != null && dataTrees.size() > 0 ? dataTrees.get(groupPosition)
                        .getGroupItem() : "");
    }

    @Override
    public void onSubItemBindViewHolder(RecyclerView.ViewHolder holder, int groupPosition,
                                        int subItemPosition) {
        SubItemViewHolder subHolder = (SubItemViewHolder) holder;
        // Nothing is bound when there is no data, so the holder keeps whatever it showed before.
        if (dataTrees == null || dataTrees.size() == 0) return;

        final TopupTransaction transaction =
                dataTrees.get(groupPosition).getSubItems().get(subItemPosition);
        // The amount text is built from "+$" followed by the raw net-amount string, for example
        // "12.50".
        subHolder.netAmountView.setText(PaymentRequestHelper.newBuilder("+$")
                .append(transaction.getNetAmount()).toString());
        SpannableString spanString = new SpannableString(transaction.getReceipt());
        // The underline spans the receipt's full length so the whole number looks like a link.
        spanString.setSpan(new UnderlineSpan(), 0, transaction.getReceipt().length(), 0);
        subHolder.receiptView.setText(spanString);
        // A new listener is set on each bind because holders are recycled; it captures this row's
        // transaction.
        subHolder.receiptView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemEmailReceiptClick(transaction);
                }
            }
        });
    }

    /**
     * Stores the caller's list reference as-is, so the fragment and this adapter share the same
     * list object.
     */
    public void setData(List dataTrees) {
        this.dataTrees = dataTrees;
        notifyNewData(dataTrees);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(TopupTransaction result);

        void onItemEmailReceiptClick(TopupTransaction result);
    }

    @Override
    public RecyclerView.ViewHolder subItemViewHolder(ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View itemView = layoutInflater.inflate(R.layout.list_item_topup_sub,
                parent, false);
        return new SubItemViewHolder(context, itemView);
    }

    @Override
    public void onGroupItemClick(Boolean collapsing, GroupItemViewHolder holder,
                                 int groupPosition) {

    }

    @Override
    public void onSubItemClick(SubItemViewHolder holder, int groupPosition,
                               int subItemPosition) {
        // The transaction is looked up only when a listener is set, using the same group and
        // sub-item positions as the bind.
        if (mOnItemClickListener != null) {
            final TopupTransaction transaction =
                    dataTrees.get(groupPosition).getSubItems().get(subItemPosition);
            mOnItemClickListener.onItemClick(transaction);
        }
    }

    public class GroupItemViewHolder extends RecyclerView.ViewHolder {
        public TextView dateView;

        public GroupItemViewHolder(View itemView) {
            super(itemView);
            dateView = (TextView) itemView.findViewById(R.id.tv_group_date);
        }
    }

    public class SubItemViewHolder extends RecyclerView.ViewHolder {
        public TextView netAmountView;
        public TextView receiptView;

        private Context context;

        public SubItemViewHolder(Context context, View itemView) {
            super(itemView);
            netAmountView = (TextView) itemView.findViewById(R.id.tv_net_amount);
            receiptView = (TextView) itemView.findViewById(R.id.tv_receipt);
            ImageView ivArrow = (ImageView) itemView.findViewById(R.id.iv_arrow);
            // The right-arrow icon is tinted with text_dark using SRC_ATOP, which keeps the icon's
            // shape and replaces its colour.
            Drawable drawable =
                    context.getResources().getDrawable(R.drawable.icon_right_arrow);
            drawable.setColorFilter(context.getResources().getColor(R.color.text_dark),
                    PorterDuff.Mode.SRC_ATOP);
            ivArrow.setImageDrawable(drawable);
        }
    }
}
