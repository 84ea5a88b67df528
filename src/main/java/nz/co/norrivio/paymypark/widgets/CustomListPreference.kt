/*
 * Replaces the standard list preference dialog with an AlertDialog whose button labels can be set,
 * and reports the outcome to an optional listener. Tapping an entry only records the choice and
 * offers it to the change listener. The stored value changes only when confirm is pressed, and
 * then onConfirmClick receives the chosen entry value. Cancel calls onCancelClick and keeps the
 * old value.
 */
package nz.co.norrivio.paymypark.widgets

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.app.AlertDialog
import androidx.preference.ListPreference
import androidx.preference.Preference

/**
 * Custom [ListPreference] that notifies an [OnClickListener] when its dialog is confirmed or cancelled.
 */
class CustomListPreference : ListPreference {

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context) : super(context)

    private var mClickedDialogEntryIndex: Int = 0
    var onClickListener: OnClickListener? = null
    var confirmTitle = "Ok"
    var cancelTitle = "Cancel"

    private val valueIndex: Int
        get() = entryValues.indexOf(value)

    /**
     * Shows the choice dialog with custom confirm and cancel buttons.
     */
    public override fun onClick() {
        // When the current value is not among entryValues, indexOf gives -1, so confirming without
        // a tap stores the first entry, while the dialog itself gets -1 and shows nothing checked.
        mClickedDialogEntryIndex = valueIndex.coerceAtLeast(0)
        AlertDialog.Builder(context)
            .setTitle(title)
            .setSingleChoiceItems(entries, valueIndex) { _, which ->
                mClickedDialogEntryIndex = which
                callChangeListener(entryValues[which].toString())
            }
            .setPositiveButton(confirmTitle) { dialog, _ ->
                setValueIndex(mClickedDialogEntryIndex)
                onClickListener?.onConfirmClick(this, entryValues[mClickedDialogEntryIndex].toString())
                dialog.dismiss()
            }
            .setNegativeButton(cancelTitle) { dialog, _ ->
                onClickListener?.onCancelClick(this)
                dialog.dismiss()
            }
            .create()
            .show()
    }

    interface OnClickListener {
        fun onConfirmClick(preference: Preference, newValue: Any)
        fun onCancelClick(preference: Preference)
    }

}
