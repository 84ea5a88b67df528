/*
 * Stand-in for the betterpickers library (com.code-troopers.betterpickers): the served AAR is built
 * on the old support library (its dialog is a support DialogFragment), while this app uses androidx.
 * Only the members this app calls. A dialog with a month (1 to 12) and a year picker; OK hands the
 * choice to the builder's handlers and to the host activity when it is a handler too.
 */
package com.codetroopers.betterpickers.expirationpicker;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ExpirationPickerDialogFragment extends DialogFragment {

    /** Number of years offered from the minimum year on. */
    private static final int YEARS_SHOWN = 20;
    /** The builder gives no reference of its own. */
    private static final int NO_REFERENCE = -1;

    private static final String ARG_STYLE = "style";
    private static final String ARG_MIN_YEAR = "min_year";
    private static final String STATE_MONTH = "month";
    private static final String STATE_YEAR = "year";

    public interface ExpirationPickerDialogHandler {
        void onDialogExpirationSet(int reference, int year, int monthOfYear);
    }

    private List<ExpirationPickerDialogHandler> handlers = new ArrayList<>();
    private NumberPicker monthPicker;
    private NumberPicker yearPicker;

    static ExpirationPickerDialogFragment newInstance(int styleResId, int minYear) {
        Bundle args = new Bundle();
        args.putInt(ARG_STYLE, styleResId);
        args.putInt(ARG_MIN_YEAR, minYear);
        ExpirationPickerDialogFragment fragment = new ExpirationPickerDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    void setExpirationPickerDialogHandlers(List<ExpirationPickerDialogHandler> handlers) {
        this.handlers = new ArrayList<>(handlers);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = new ContextThemeWrapper(requireContext(), requireArguments().getInt(ARG_STYLE));
        int minYear = requireArguments().getInt(ARG_MIN_YEAR);
        Calendar now = Calendar.getInstance();

        monthPicker = new NumberPicker(context);
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        String[] months = new String[12];
        for (int i = 0; i < 12; i++) {
            months[i] = String.format(Locale.ENGLISH, "%02d", i + 1);
        }
        monthPicker.setDisplayedValues(months);
        monthPicker.setValue(savedInstanceState != null
                ? savedInstanceState.getInt(STATE_MONTH) : now.get(Calendar.MONTH) + 1);

        yearPicker = new NumberPicker(context);
        yearPicker.setMinValue(minYear);
        yearPicker.setMaxValue(minYear + YEARS_SHOWN - 1);
        yearPicker.setWrapSelectorWheel(false);
        yearPicker.setValue(savedInstanceState != null
                ? savedInstanceState.getInt(STATE_YEAR) : Math.max(minYear, now.get(Calendar.YEAR)));

        LinearLayout pickers = new LinearLayout(context);
        pickers.setOrientation(LinearLayout.HORIZONTAL);
        pickers.setGravity(Gravity.CENTER);
        pickers.addView(monthPicker);
        pickers.addView(yearPicker);

        return new AlertDialog.Builder(context)
                .setTitle("Expiry date")
                .setView(pickers)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deliver(yearPicker.getValue(), monthPicker.getValue());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void deliver(int year, int monthOfYear) {
        List<ExpirationPickerDialogHandler> receivers = new ArrayList<>(handlers);
        if (getActivity() instanceof ExpirationPickerDialogHandler && !receivers.contains(getActivity())) {
            receivers.add((ExpirationPickerDialogHandler) getActivity());
        }
        for (ExpirationPickerDialogHandler handler : receivers) {
            handler.onDialogExpirationSet(NO_REFERENCE, year, monthOfYear);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_MONTH, monthPicker.getValue());
        outState.putInt(STATE_YEAR, yearPicker.getValue());
    }
}
