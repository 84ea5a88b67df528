/*
 * Stand-in for the NestedSpinner library (com.nickwang.nestedspinner, not served here): only the
 * members this app calls. A RecyclerView adapter over groups of sub items: each group is a row,
 * followed by rows for its sub items while it is expanded. Tapping a group expands or collapses it;
 * tapping a sub item goes to onSubItemClick.
 */
package com.nickwang.nestedspinner

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

abstract class ExpandableListAdapter<G : RecyclerView.ViewHolder, S : RecyclerView.ViewHolder> :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** One group and its sub items. */
    class DataSource<G, S>(val groupItem: G, val subItems: MutableList<S>)

    private var dataSource: List<DataSource<*, *>> = emptyList()
    private val expandedGroups = mutableSetOf<Int>()

    /** Shows these groups, all collapsed. */
    fun setDataSource(data: List<DataSource<*, *>>) {
        dataSource = data
        expandedGroups.clear()
        notifyDataSetChanged()
    }

    fun getGroupItem(groupItemIndex: Int): Any? = dataSource[groupItemIndex].groupItem

    fun getSubItem(groupItemIndex: Int, subItemIndex: Int): Any? =
        dataSource[groupItemIndex].subItems[subItemIndex]

    fun isExpanded(groupItemIndex: Int): Boolean = groupItemIndex in expandedGroups

    protected abstract fun groupItemViewHolder(parent: ViewGroup): G

    protected abstract fun subItemViewHolder(parent: ViewGroup): S

    abstract fun onGroupItemBindViewHolder(holder: RecyclerView.ViewHolder?, groupItemIndex: Int)

    abstract fun onSubItemBindViewHolder(holder: RecyclerView.ViewHolder?, groupItemIndex: Int, subItemIndex: Int)

    /** Collapses an expanded group (isExpand true) and expands a collapsed one. */
    open fun onGroupItemClick(isExpand: Boolean?, holder: G, groupItemIndex: Int) {
        val position = groupPosition(groupItemIndex)
        val count = dataSource[groupItemIndex].subItems.size
        if (isExpand == true) {
            expandedGroups.remove(groupItemIndex)
            notifyItemRangeRemoved(position + 1, count)
        } else {
            expandedGroups.add(groupItemIndex)
            notifyItemRangeInserted(position + 1, count)
        }
        notifyItemChanged(position)
    }

    abstract fun onSubItemClick(holder: S, groupItemIndex: Int, subItemIndex: Int)

    override fun getItemCount(): Int =
        dataSource.indices.sumOf { 1 + if (isExpanded(it)) dataSource[it].subItems.size else 0 }

    override fun getItemViewType(position: Int): Int =
        if (locate(position).second < 0) TYPE_GROUP else TYPE_SUB

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_GROUP) {
            groupItemViewHolder(parent).also { holder ->
                holder.itemView.setOnClickListener {
                    val position = holder.bindingAdapterPosition
                    if (position != RecyclerView.NO_POSITION) {
                        val group = locate(position).first
                        onGroupItemClick(isExpanded(group), holder, group)
                    }
                }
            }
        } else {
            subItemViewHolder(parent).also { holder ->
                holder.itemView.setOnClickListener {
                    val position = holder.bindingAdapterPosition
                    if (position != RecyclerView.NO_POSITION) {
                        val (group, sub) = locate(position)
                        onSubItemClick(holder, group, sub)
                    }
                }
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val (group, sub) = locate(position)
        if (sub < 0) onGroupItemBindViewHolder(holder, group)
        else onSubItemBindViewHolder(holder, group, sub)
    }

    /** The adapter position of a group's row. */
    private fun groupPosition(groupItemIndex: Int): Int =
        (0 until groupItemIndex).sumOf { 1 + if (isExpanded(it)) dataSource[it].subItems.size else 0 }

    /** The group and sub item shown at an adapter position; the sub item is -1 on a group row. */
    private fun locate(position: Int): Pair<Int, Int> {
        var cursor = 0
        for (group in dataSource.indices) {
            if (position == cursor) return Pair(group, -1)
            cursor++
            if (isExpanded(group)) {
                val count = dataSource[group].subItems.size
                if (position < cursor + count) return Pair(group, position - cursor)
                cursor += count
            }
        }
        throw IndexOutOfBoundsException("No row at position $position")
    }

    private companion object {
        const val TYPE_GROUP = 0
        const val TYPE_SUB = 1
    }
}
