/*
 * Shows a list of UserFavorite entries in a RecyclerView, each row inflated from
 * list_row_user_favorite and filled field by field in onBindViewHolder. The adapter itself is the
 * click and long-click listener of every row view, and it forwards the clicked View to one
 * optional OnRecyclerViewItemClickListener, which must work out the row from that view.
 * setUserFavoriteList only swaps the list reference and does not notify RecyclerView of the
 * change.
 */
package nz.co.norrivio.paymypark.parking;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.List;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.models.UserFavorite;

public class UserFavoriteListAdapter extends RecyclerView.Adapter<UserFavoriteListAdapter.ViewHolder> implements View.OnClickListener, View.OnLongClickListener {


    /**
     * Held by reference, not copied; null until set, which getItemCount reports as zero rows.
     */
    private List<UserFavorite> mUserFavoriteList;
    private OnRecyclerViewItemClickListener mOnItemClickListener = null;

    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View view);
        void onItemLongClick(View view);
    }

    @Override
    public int getItemCount() {
        return mUserFavoriteList != null ? mUserFavoriteList.size() : 0;
    }

    @Override
    public void onClick(View view) {
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(view);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemLongClick(view);
        }
        // Returning false reports the long click to Android as unhandled, even when a listener
        // received it.
        return false;
    }

    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener){
        mOnItemClickListener = listener;
    }

    public void setUserFavoriteList(List<UserFavorite> userFavoriteList) {
        this.mUserFavoriteList = userFavoriteList;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Only called for positions below getItemCount, so the list is non-null here.
        UserFavorite userFavorite = mUserFavoriteList.get(position);
        holder.tvTariff.setText(userFavorite.getTariff());
        // Unavailable favourites get a fixed gray background in place of the selector, and the
        // else branch restores the selector on recycled holders.
        if (userFavorite.isNotAvailable()) {
            holder.itemView.setBackgroundResource(R.drawable.row_bg_user_favorite_gray);

        }else {
            holder.itemView.setBackgroundResource(R.drawable.selector_bg_user_favorite);
        }
        // Title fallback: the nickname if non-empty, else the coupon or bay area name if non-null,
        // else the bay area id as text; for example an empty nickname, a null name and id 42 show
        // "42".
        if (TextUtils.isEmpty(userFavorite.getNickname())){
            holder.tvBayAreaCouponName.setText(userFavorite.getCouponBayAreaName() != null ? userFavorite.getCouponBayAreaName() : userFavorite.getBayAreaId() + "");
        } else {
            holder.tvBayAreaCouponName.setText(userFavorite.getNickname());
        }
        holder.tvLicPlate.setText(userFavorite.getLicplate());
        holder.tvAccount.setText(userFavorite.getAccountName());
        // The account name must be non-null here; any name containing "Personal" gets the personal
        // icon, and every other name gets the group icon.
        if (userFavorite.getAccountName().contains("Personal")) {
            holder.ivAccount.setImageResource(R.drawable.ic_personal_light);
        } else {
            holder.ivAccount.setImageResource(R.drawable.ic_social_group_light);
        }
        holder.tvRegion.setText(userFavorite.getRegionName());
        holder.tvPayment.setText(userFavorite.getPaymentType());
        // Even positions use bar1 and odd ones bar2, so rows alternate; position 3 gets bar2, and
        // both branches set a resource because holders are recycled.
        if ((position%2)==0){
            holder.llBar.setBackgroundResource(R.drawable.row_user_favorite_bar1);
        }else {
            holder.llBar.setBackgroundResource(R.drawable.row_user_favorite_bar2);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_row_user_favorite, parent, false);
        // One adapter instance listens on every row, so onClick and onLongClick get the row view,
        // not a position.
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        return new ViewHolder(view);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.ll_bar)
        public LinearLayout llBar;
        @BindView(R.id.tv_tariff)
        public TextView tvTariff;
        @BindView(R.id.tv_bayAreaCouponName)
        public TextView tvBayAreaCouponName;
        @BindView(R.id.tv_plate)
        public TextView tvLicPlate;
        @BindView(R.id.tv_account)
        public TextView tvAccount;
        @BindView(R.id.tv_region)
        public TextView tvRegion;
        @BindView(R.id.iv_account)
        public ImageView ivAccount;
        @BindView(R.id.tv_payment)
        public TextView tvPayment;

        public ViewHolder(View itemView) {
            super(itemView);
            // Fills the @BindView fields through the generated binding, which onBindViewHolder
            // relies on.
            ButterKnife.bind(this, itemView);
        }
    }

}
