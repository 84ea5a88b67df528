/*
 * Drives a two-level filter list: group rows show a title with a tinted arrow, and sub-item rows
 * show a string with a checkbox. Alongside the shown dataTrees it keeps selectedData, one DataTree
 * per group with the same title that holds only the checked sub-item strings, and the two lists
 * are matched by group index. setData must come before binding, since it both passes the data to
 * the base class and builds selectedData. A tap on a checkbox or on a sub-item row ends in
 * setSelectedData, which brings selectedData in line with the checkbox's current state.
 */
package nz.co.norrivio.paymypark.parking.history;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.widgets.ExpandableListAdapter;

public class ExpandableFilterListAdapter extends ExpandableListAdapter<ExpandableFilterListAdapter.GroupItemViewHolder, ExpandableFilterListAdapter.SubItemViewHolder> {
    private Context context;
    private List<DataTree<String, String>> dataTrees = new ArrayList<>();
    /**
     * Parallel to dataTrees, index for index; each entry lists the text of the checked sub-items
     * of that group.
     */
    private List<DataTree<String, String>> selectedData = new ArrayList<>();

    public static class GroupItemViewHolder extends RecyclerView.ViewHolder {
        public TextView tvGroupTitle;
        public ImageView ivArrow;

        public GroupItemViewHolder(View itemView) {
            super(itemView);
            tvGroupTitle = itemView.findViewById(R.id.tv_group_title);
            ivArrow = itemView.findViewById(R.id.iv_arrow);
            // Each new group row starts with the right arrow, tinted text_dark.
            Drawable imageSrc = itemView.getContext().getResources().getDrawable(R.drawable.icon_right_arrow);
            imageSrc.setColorFilter(itemView.getContext().getResources().getColor(R.color.text_dark), PorterDuff.Mode.SRC_ATOP);
            ivArrow.setImageDrawable(imageSrc);
        }
    }

    public static class SubItemViewHolder extends RecyclerView.ViewHolder {
        public TextView tvSubItem;
        public AppCompatCheckBox checkBox;

        public SubItemViewHolder(View itemView) {
            super(itemView);
            tvSubItem = itemView.findViewById(R.id.tv);
            checkBox = itemView.findViewById(R.id.checkbox);
        }
    }

    public ExpandableFilterListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder groupItemViewHolder(ViewGroup viewGroup) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_filter_group, viewGroup, false);
        return new GroupItemViewHolder(itemView);
    }

    @Override
    public RecyclerView.ViewHolder subItemViewHolder(ViewGroup viewGroup) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_filter_sub, viewGroup, false);
        return new SubItemViewHolder(itemView);
    }

    @Override
    public void onGroupItemBindViewHolder(RecyclerView.ViewHolder holder, int groupPosition) {
        GroupItemViewHolder groupItemViewHolder = (GroupItemViewHolder) holder;
        groupItemViewHolder.tvGroupTitle.setText(dataTrees.get(groupPosition).getGroupItem());
    }

    @Override
    public void onSubItemBindViewHolder(RecyclerView.ViewHolder holder, int groupPosition, int subItemPosition) {
        final ExpandableFilterListAdapter.SubItemViewHolder subItemHolder
                = (ExpandableFilterListAdapter.SubItemViewHolder) holder;
        subItemHolder.tvSubItem.setText(dataTrees.get(groupPosition).getSubItems().get(subItemPosition));
        // The check state comes from selectedData, not from the view, so a recycled holder shows
        // the right state; because matching is by string equality, equal sub-item strings in one
        // group share one state.
        subItemHolder.checkBox.setChecked(selectedData.get(groupPosition).getSubItems()
                .contains(dataTrees.get(groupPosition).getSubItems().get(subItemPosition)));

        // Each bind installs a new listener, so a recycled holder reports its current group; the
        // checkbox has already toggled itself when this runs, so the new state is read.
        subItemHolder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubItemCheckChanged(ExpandableFilterListAdapter.this, subItemHolder, groupPosition);
            }
        });
    }

    /**
     * Static bridge from the anonymous listener to the private setSelectedData of the given
     * adapter.
     */
    public static void onSubItemCheckChanged(ExpandableFilterListAdapter adapter,
                                                SubItemViewHolder subItemHolder, int groupPosition) {
        adapter.setSelectedData(subItemHolder, groupPosition);
    }

    /**
     * Appends one empty DataTree per group with the group's title; for example, groups
     * Registration and Region give two entries with empty lists.
     */
    private void initSelectedData() {
        for(int i = 0; i < dataTrees.size(); i++) {
            DataTree<String, String> dataTree = new DataTree(dataTrees.get(i).getGroupItem(), new ArrayList<String>());
            selectedData.add(dataTree);
        }

    }

    private void setSelectedData(SubItemViewHolder holder, int groupPosition) {
        // The displayed text is the key, which matches the string set in onSubItemBindViewHolder.
        String subItem = holder.tvSubItem.getText().toString();
        List subItems = selectedData.get(groupPosition).getSubItems();
        // The contains checks keep each string at most once, and unchecking a string that is
        // absent changes nothing.
        if (holder.checkBox.isChecked()) {
            if (!subItems.contains(subItem)) {
                subItems.add(subItem);
            }
        } else {
            if (subItems.contains(subItem)) {
                subItems.remove(subItem);
            }
        }
    }

    /**
     * @param dataTreesList a list objects of data tree
     */
    public void setData(List dataTreesList) {
        // Stored by reference, and selectedData is built after the swap, so it gets one entry per
        // new group.
        dataTrees = dataTreesList;
        notifyNewData(dataTreesList);
        initSelectedData();
    }

    public List<DataTree<String, String>> getSelectedData() {
        // Returns the live list, so later checkbox taps also change what the caller holds.
        return selectedData;
    }

    /**
     * isExpand true shows the right arrow and false the down arrow.
     */
    @Override
    public void onGroupItemClick(Boolean isExpand, GroupItemViewHolder holder, int groupPosition) {
        // Swaps the group item's arrow icon to match its state
        Drawable imageSrc = context.getResources().getDrawable(
                isExpand? R.drawable.icon_right_arrow : R.drawable.icon_down_arrow);
        // The new drawable needs the tint again, matching the one set in the holder constructor.
        imageSrc.setColorFilter(context.getResources().getColor(R.color.text_dark), PorterDuff.Mode.SRC_ATOP);
        holder.ivArrow.setImageDrawable(imageSrc);
    }

    @Override
    public void onSubItemClick(SubItemViewHolder viewHolder, int i, int i1) {
        // A row tap flips the checkbox in code and then records the new state; i is the group
        // index and i1 the sub-item index.
        viewHolder.checkBox.setChecked(!viewHolder.checkBox.isChecked());
        setSelectedData(viewHolder, i);
    }
}
