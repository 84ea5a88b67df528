/*
 * Stand-in for the NestedSpinner library (com.nickwang.nestedspinner, not served here): only the
 * members this app calls. A spinner (the app finds it as a Spinner) whose choices are grouped: it
 * shows the selected entry of its flat adapter (setAdapter; the first entry until a choice is made)
 * and, when tapped, a dialog listing the nested adapter's groups, which expand to their sub items.
 * Choosing a sub item selects the flat adapter's entry equal to it (or, for a flat adapter of names,
 * equal to the sub item's public name field), closes the dialog and tells the listeners: a
 * Spinner's OnItemSelectedListener as any selection does, the function listener at once.
 */
package com.nickwang.nestedspinner

import android.content.Context
import android.util.AttributeSet
import android.widget.ArrayAdapter
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatSpinner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class NestedSpinnerView : AppCompatSpinner {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private var nestedAdapter: AbstractNestedSpinnerAdapter? = null
    private var itemListener: ((Any) -> Unit)? = null
    private var dialog: AlertDialog? = null

    /** The grouped list shown when the view is tapped. */
    fun setNestedAdapter(nestedAdapter: AbstractNestedSpinnerAdapter) {
        this.nestedAdapter = nestedAdapter
        nestedAdapter.onSubItemSelected = { group, sub -> select(group, sub) }
    }

    /** Told each chosen sub item. */
    fun setOnItemSelectedListener(listener: (Any) -> Unit) {
        itemListener = listener
    }

    /** A tap opens the grouped list instead of the spinner's own drop-down. */
    override fun performClick(): Boolean {
        val nested = nestedAdapter ?: return super.performClick()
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
        return true
    }

    private fun select(groupItemIndex: Int, subItemIndex: Int) {
        val item = nestedAdapter!!.getSubItem(groupItemIndex, subItemIndex)!!
        val name = try { item.javaClass.getField("name").get(item) } catch (e: ReflectiveOperationException) { null }
        val flat = adapter as ArrayAdapter<*>
        val position = (0 until flat.count).firstOrNull { flat.getItem(it) == item || (name != null && flat.getItem(it) == name) }
        if (position != null) {
            setSelection(position)
        }
        dialog?.dismiss()
        itemListener?.invoke(item)
    }
}
