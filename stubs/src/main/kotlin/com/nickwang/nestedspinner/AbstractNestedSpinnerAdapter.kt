/*
 * Stand-in for the NestedSpinner library (com.nickwang.nestedspinner, not served here): only the
 * members this app calls. The list a NestedSpinnerView drops down: a row per group (text and
 * an arrow showing whether it is expanded, in the colours d() and e() give) and, under an expanded
 * group, a row per sub item (text and colours from the get* methods). Choosing a sub item calls
 * onSubItemSelected with its group and sub item indexes. Rows are built in code.
 */
package com.nickwang.nestedspinner

import android.content.Context
import android.graphics.PorterDuff
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

abstract class AbstractNestedSpinnerAdapter(private val context: Context) :
    ExpandableListAdapter<AbstractNestedSpinnerAdapter.GroupItemViewHolder, AbstractNestedSpinnerAdapter.SubItemViewHolder>() {

    class GroupItemViewHolder(itemView: View, val tvGroup: TextView, val ivArrow: ImageView) :
        RecyclerView.ViewHolder(itemView)

    class SubItemViewHolder(val rlSub: RelativeLayout, val tvSub: TextView) : RecyclerView.ViewHolder(rlSub)

    /** Called with the group and sub item indexes of the chosen sub item. */
    var onSubItemSelected: (Int, Int) -> Unit = { _, _ -> }

    /** The background colour of a group's row. */
    abstract fun d(groupItemIndex: Int): Int

    /** The text colour of a group's row. */
    abstract fun e(groupItemIndex: Int): Int

    abstract fun getSubBackgroundColour(t: Any): Int

    abstract fun getSubText(t: Any): String?

    abstract fun getSubTextColour(t: Any): Int

    override fun groupItemViewHolder(parent: ViewGroup): GroupItemViewHolder {
        val row = LinearLayout(context)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        row.minimumHeight = dp(48)
        row.setPadding(dp(16), dp(8), dp(16), dp(8))

        val text = TextView(context)
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        row.addView(text, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        val arrow = ImageView(context)
        arrow.setImageResource(android.R.drawable.arrow_down_float)
        row.addView(arrow, LinearLayout.LayoutParams(dp(24), dp(24)))

        row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return GroupItemViewHolder(row, text, arrow)
    }

    override fun subItemViewHolder(parent: ViewGroup): SubItemViewHolder {
        val row = RelativeLayout(context)
        row.setPadding(dp(32), 0, dp(16), 0)

        val text = TextView(context)
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        row.addView(text, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { addRule(RelativeLayout.CENTER_VERTICAL) })

        row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48))
        return SubItemViewHolder(row, text)
    }

    /** Shows the group's text in its colours, with the arrow up while it is expanded. */
    override fun onGroupItemBindViewHolder(holder: RecyclerView.ViewHolder?, groupItemIndex: Int) {
        if (holder is GroupItemViewHolder) {
            holder.itemView.setBackgroundColor(d(groupItemIndex))
            holder.tvGroup.text = getGroupItem(groupItemIndex)?.toString()
            holder.tvGroup.setTextColor(e(groupItemIndex))
            holder.ivArrow.setColorFilter(e(groupItemIndex), PorterDuff.Mode.SRC_IN)
            holder.ivArrow.rotation = if (isExpanded(groupItemIndex)) 180f else 0f
        }
    }

    /** Shows the sub item's text in its colours. */
    override fun onSubItemBindViewHolder(holder: RecyclerView.ViewHolder?, groupItemIndex: Int, subItemIndex: Int) {
        if (holder is SubItemViewHolder) {
            val item = getSubItem(groupItemIndex, subItemIndex)!!
            holder.rlSub.setBackgroundColor(getSubBackgroundColour(item))
            holder.tvSub.text = getSubText(item)
            holder.tvSub.setTextColor(getSubTextColour(item))
        }
    }

    override fun onSubItemClick(holder: SubItemViewHolder, groupItemIndex: Int, subItemIndex: Int) {
        onSubItemSelected.invoke(groupItemIndex, subItemIndex)
    }

    private fun dp(value: Int): Int = Math.round(
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), context.resources.displayMetrics)
    )
}
