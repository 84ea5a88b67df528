/*
 * Feeds grouped spinner data into the nested spinner library and treats a group as flat when it
 * holds exactly one sub item whose text equals the group text. Each binding, colour and click hook
 * asks groupAtIndexIsFlat. A flat group hides its arrow, uses its sub item colours, collapses its
 * sub row to zero height and selects that sub item directly on click, so it reads as one plain
 * row. While data is null, every group counts as not flat.
 */
package nz.co.norrivio.paymypark.widgets

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.nickwang.nestedspinner.AbstractNestedSpinnerAdapter
import com.nickwang.nestedspinner.AbstractNestedSpinnerAdapter.GroupItemViewHolder
import com.nickwang.nestedspinner.AbstractNestedSpinnerAdapter.SubItemViewHolder
import com.nickwang.nestedspinner.ExpandableListAdapter.DataSource
import com.nickwang.nestedspinner.NestedSpinnerDataSource
import kotlin.properties.Delegates
import nz.co.norrivio.paymypark.R

/**
 * Nested spinner adapter; groups whose only sub item repeats the group text are shown flat.
 */
class GoodNestedSpinnerAdapter<T : NestedSpinnerDataSource> : AbstractNestedSpinnerAdapter {

    /**
     * Assigning a non-null list pushes it to setDataSource, while assigning null leaves the
     * earlier data source in place.
     */
    var data: List<DataSource<String, T>>? by Delegates.observable(null) { _, _, value ->
        value?.let { setDataSource(it) }
    }

    constructor(context: Context) : super(context)

    constructor(
        context: Context,
        data: List<DataSource<String, T>>
    ) : this(context) {
        this.data = data
    }

    override fun d(groupItemIndex: Int): Int {
        val subItem = getSubItem(
            groupItemIndex,
            0
        ) as NestedSpinnerDataSource
        // Colours come from the sub item at index 0, so a flat group's row matches the look of the
        // sub rows.
        return if (groupAtIndexIsFlat(groupItemIndex)) subItem.subBackgroundColour
        else subItem.groupBackgroundColour
    }

    override fun e(groupItemIndex: Int): Int {
        val subItem = getSubItem(
            groupItemIndex,
            0
        ) as NestedSpinnerDataSource
        return if (groupAtIndexIsFlat(groupItemIndex)) subItem.subTextColour
        else subItem.groupTextColour
    }

    override fun getSubBackgroundColour(t: Any): Int {
        return (t as NestedSpinnerDataSource).subBackgroundColour
    }

    override fun getSubText(t: Any): String? {
        return (t as NestedSpinnerDataSource).subText
    }

    override fun getSubTextColour(t: Any): Int {
        return (t as NestedSpinnerDataSource).subTextColour
    }

    // A group is flat when its single sub item has the group's own text.
    fun groupAtIndexIsFlat(groupIndex: Int): Boolean {
        return data?.get(groupIndex)?.let {
            // Example: group "Zone A" with one sub item "Zone A" is flat, but with sub items "Zone
            // A" and "Zone B", or with one item "Zone B", it is not.
            it.subItems.size == 1 && it.subItems.first().subText == it.groupItem
        } ?: false
    }

    override fun onGroupItemBindViewHolder(
        holder: RecyclerView.ViewHolder?,
        groupItemIndex: Int
    ) {
        if (holder is GroupItemViewHolder) {
            holder.ivArrow.visibility =
                if (groupAtIndexIsFlat(groupItemIndex)) View.GONE
                else View.VISIBLE
        }
        super.onGroupItemBindViewHolder(holder, groupItemIndex)
    }

    override fun onSubItemBindViewHolder(
        holder: RecyclerView.ViewHolder?,
        groupItemIndex: Int,
        subItemIndex: Int
    ) {
        // The holder must be a SubItemViewHolder, since any other holder makes the !! throw.
        val subItemViewHolder: SubItemViewHolder = (holder as? SubItemViewHolder)!!
        val rl: RelativeLayout = subItemViewHolder.rlSub
        val lp: ViewGroup.LayoutParams
        // Flat groups get zero height so their only sub row is hidden, and other groups use
        // sub_height with an 8 pixel bottom margin.
        lp = if (groupAtIndexIsFlat(groupItemIndex)) {
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0
            )
        } else {
            ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                subItemViewHolder.itemView.context
                    .resources
                    .getDimensionPixelSize(R.dimen.sub_height)
            ).apply {
                setMargins(0, 0, 0, 8)
            }
        }
        rl.layoutParams = lp
        super.onSubItemBindViewHolder(holder, groupItemIndex, subItemIndex)
    }

    override fun onGroupItemClick(
        isExpand: Boolean?,
        holder: GroupItemViewHolder,
        groupItemIndex: Int
    ) {
        // Clicking a flat group selects its only sub item at once instead of expanding it.
        if (groupAtIndexIsFlat(groupItemIndex)) onSubItemSelected.invoke(groupItemIndex, 0)
        else super.onGroupItemClick(isExpand, holder, groupItemIndex)
    }

}
