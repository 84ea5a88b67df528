package nz.co.norrivio.paymypark.widgets;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Two-level RecyclerView adapter: every group row can be expanded to show its sub-item rows right
 * below it. Subclasses create and bind both kinds of row; this class maps adapter positions to
 * group and sub-item positions and expands or collapses a group when its row is tapped.
 */
public abstract class ExpandableListAdapter<G extends RecyclerView.ViewHolder, S extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_GROUP = 0;
    private static final int VIEW_TYPE_SUB_ITEM = 1;

    private List<DataTree> dataTrees = new ArrayList<>();
    /**
     * One flag per group, in the same order as dataTrees.
     */
    private List<Boolean> expandedGroups = new ArrayList<>();
    private boolean initExpanded;

    /**
     * A group item and the sub-items listed under it.
     */
    public static class DataTree<K, V> {
        private K groupItem;
        private List<V> subItems;

        public DataTree(K groupItem, List<V> subItems) {
            this.groupItem = groupItem;
            this.subItems = subItems;
        }

        public K getGroupItem() {
            return groupItem;
        }

        /**
         * The list given to the constructor, not a copy, so changes to it show in the adapter.
         */
        public List<V> getSubItems() {
            return subItems;
        }
    }

    public abstract RecyclerView.ViewHolder groupItemViewHolder(ViewGroup parent);

    public abstract RecyclerView.ViewHolder subItemViewHolder(ViewGroup parent);

    public abstract void onGroupItemBindViewHolder(RecyclerView.ViewHolder holder, int groupPosition);

    public abstract void onSubItemBindViewHolder(RecyclerView.ViewHolder holder, int groupPosition, int subItemPosition);

    /**
     * isExpand is the state before the tap: true means the group was open and is now collapsing.
     */
    public abstract void onGroupItemClick(Boolean isExpand, G holder, int groupPosition);

    public abstract void onSubItemClick(S holder, int groupPosition, int subItemPosition);

    /**
     * Whether groups start expanded when new data arrives. Set it before notifyNewData.
     */
    public void setInitExpanded(boolean initExpanded) {
        this.initExpanded = initExpanded;
    }

    /**
     * Replaces the data with a list of DataTree and resets every group to the initial expanded
     * state.
     */
    public void notifyNewData(List dataTrees) {
        this.dataTrees = dataTrees;
        expandedGroups = new ArrayList<>();
        for (int i = 0; i < dataTrees.size(); i++) {
            expandedGroups.add(initExpanded);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (int i = 0; i < dataTrees.size(); i++) {
            count += 1 + visibleSubItemCount(i);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return toTreePosition(position)[1] < 0 ? VIEW_TYPE_GROUP : VIEW_TYPE_SUB_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == VIEW_TYPE_GROUP ? groupItemViewHolder(parent) : subItemViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        int[] treePosition = toTreePosition(position);
        if (treePosition[1] < 0) {
            onGroupItemBindViewHolder(holder, treePosition[0]);
        } else {
            onSubItemBindViewHolder(holder, treePosition[0], treePosition[1]);
        }
        // The position is looked up again when the tap happens, because rows above may have been
        // expanded or collapsed since this row was bound.
        holder.itemView.setOnClickListener((View v) -> onItemClicked(holder));
    }

    @SuppressWarnings("unchecked")
    private void onItemClicked(RecyclerView.ViewHolder holder) {
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int[] treePosition = toTreePosition(position);
        int groupPosition = treePosition[0];
        if (treePosition[1] >= 0) {
            onSubItemClick((S) holder, groupPosition, treePosition[1]);
            return;
        }
        boolean wasExpanded = expandedGroups.get(groupPosition);
        int subItemCount = dataTrees.get(groupPosition).getSubItems().size();
        expandedGroups.set(groupPosition, !wasExpanded);
        // Only the sub-item rows are inserted or removed, so the group row keeps its holder and
        // whatever the subclass changed on it in onGroupItemClick.
        if (wasExpanded) {
            notifyItemRangeRemoved(position + 1, subItemCount);
        } else {
            notifyItemRangeInserted(position + 1, subItemCount);
        }
        onGroupItemClick(wasExpanded, (G) holder, groupPosition);
    }

    private int visibleSubItemCount(int groupPosition) {
        return expandedGroups.get(groupPosition) ? dataTrees.get(groupPosition).getSubItems().size() : 0;
    }

    /**
     * Returns {groupPosition, subItemPosition} for an adapter position; the sub-item position is
     * -1 for a group row. For example, with group 0 expanded over 2 sub-items, position 2 is
     * {0, 1} and position 3 is group 1.
     */
    private int[] toTreePosition(int position) {
        int remaining = position;
        for (int group = 0; group < dataTrees.size(); group++) {
            if (remaining == 0) {
                return new int[]{group, -1};
            }
            remaining--;
            int subItems = visibleSubItemCount(group);
            if (remaining < subItems) {
                return new int[]{group, remaining};
            }
            remaining -= subItems;
        }
        throw new IndexOutOfBoundsException("No row at position " + position);
    }
}
