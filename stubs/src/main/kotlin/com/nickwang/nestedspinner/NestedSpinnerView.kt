/*
 * Stand-in for the NestedSpinner library (com.nickwang.nestedspinner, not served here): only the
 * members this app calls. A spinner whose choices are grouped: it shows the selected entry of its
 * flat adapter (setAdapter; the first entry until a choice is made) and, when tapped, a dialog
 * listing the nested adapter's groups, which expand to their sub items. Choosing a sub item selects
 * the flat adapter's entry equal to it, closes the dialog and tells the listeners.
 */
package com.nickwang.nestedspinner

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class NestedSpinnerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var adapter: ArrayAdapter<*>? = null
    private var nestedAdapter: AbstractNestedSpinnerAdapter? = null
    private var itemSelectedListener: AdapterView.OnItemSelectedListener? = null
    private var itemListener: ((Any) -> Unit)? = null
    private var selectedPosition = 0
    private var selectedView: View? = null
    private var dialog: AlertDialog? = null

    init {
        isClickable = true
        setOnClickListener { showNestedList() }
    }

    /** The flat list of entries; the selected one is shown in the view. */
    fun setAdapter(adapter: ArrayAdapter<*>) {
        this.adapter = adapter
        selectedPosition = 0
        showSelected()
    }

    /** The grouped list shown when the view is tapped. */
    fun setNestedAdapter(nestedAdapter: AbstractNestedSpinnerAdapter) {
        this.nestedAdapter = nestedAdapter
        nestedAdapter.onSubItemSelected = { group, sub -> select(group, sub) }
    }

    /** Told the position in the flat adapter of each chosen entry. */
    fun setOnItemSelectedListener(listener: AdapterView.OnItemSelectedListener) {
        itemSelectedListener = listener
    }

    /** Told each chosen sub item. */
    fun setOnItemSelectedListener(listener: (Any) -> Unit) {
        itemListener = listener
    }

    private fun showNestedList() {
        val nested = nestedAdapter ?: return
        val list = RecyclerView(context)
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = nested
        dialog = AlertDialog.Builder(context)
            .setView(list)
            .setOnDismissListener {
                // An adapter can serve only one RecyclerView at a time.
                list.adapter = null
                dialog = null
            }
            .show()
    }

    @Suppress("UNCHECKED_CAST")
    private fun select(groupItemIndex: Int, subItemIndex: Int) {
        val item = nestedAdapter!!.getSubItem(groupItemIndex, subItemIndex)!!
        val flat = adapter as ArrayAdapter<Any?>
        selectedPosition = flat.getPosition(item)
        showSelected()
        dialog?.dismiss()
        itemSelectedListener?.onItemSelected(null, selectedView, selectedPosition, flat.getItemId(selectedPosition))
        itemListener?.invoke(item)
    }

    /** Shows the flat adapter's view of the selected entry, with a drop-down arrow at the end. */
    private fun showSelected() {
        removeAllViews()
        val flat = adapter ?: return
        if (selectedPosition in 0 until flat.count) {
            selectedView = flat.getView(selectedPosition, null, this)
            addView(selectedView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
        val arrow = ImageView(context)
        arrow.setImageResource(android.R.drawable.arrow_down_float)
        addView(arrow, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL))
    }
}
