/*
 * Stand-in for the SwitchDateTimePicker library (com.kunzisoft.switchdatetime, JitPack only, not
 * served here): only the members this app calls. A dialog with a date picker and a time picker;
 * the header shows the chosen day and time and switches between the two pickers when tapped. The
 * buttons hand the chosen date, kept within the minimum and maximum, to the listener.
 */
package com.kunzisoft.switchdatetime;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SwitchDateTimeDialogFragment extends DialogFragment {

    private static final String ARG_LABEL = "label";
    private static final String ARG_POSITIVE = "positive";
    private static final String ARG_NEGATIVE = "negative";
    private static final String ARG_NEUTRAL = "neutral";
    private static final String STATE_TIME = "time";
    private static final String STATE_SHOWING_DATE = "showing_date";

    public interface OnButtonWithNeutralClickListener {
        void onPositiveButtonClick(Date date);

        void onNegativeButtonClick(Date date);

        void onNeutralButtonClick(Date date);
    }

    /**
     * Thrown when a day-and-month format holds fields other than the day and the month.
     */
    public static class SimpleDateMonthAndDayFormatException extends Exception {
        public SimpleDateMonthAndDayFormatException(String message) {
            super(message);
        }
    }

    private TimeZone timeZone = TimeZone.getDefault();
    private boolean is24HoursMode;
    /** The framework TimePicker marks the AM/PM choice itself, so this is only kept. */
    private boolean highlightAMPMSelection;
    private Date minimumDateTime;
    private Date maximumDateTime;
    private SimpleDateFormat dayAndMonthFormat = new SimpleDateFormat("MMMM dd", Locale.getDefault());
    private boolean startAtCalendarView;
    private OnButtonWithNeutralClickListener listener;

    private Calendar selected;
    private boolean showingDate;
    private TextView header;
    private DatePicker datePicker;
    private TimePicker timePicker;

    /**
     * @param label          the dialog's title
     * @param positiveButton the positive button's text
     * @param negativeButton the negative button's text
     * @param neutralButton  the neutral button's text, or null for no neutral button
     */
    public static SwitchDateTimeDialogFragment newInstance(String label, String positiveButton,
                                                           String negativeButton, String neutralButton) {
        Bundle args = new Bundle();
        args.putString(ARG_LABEL, label);
        args.putString(ARG_POSITIVE, positiveButton);
        args.putString(ARG_NEGATIVE, negativeButton);
        args.putString(ARG_NEUTRAL, neutralButton);
        SwitchDateTimeDialogFragment fragment = new SwitchDateTimeDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
        dayAndMonthFormat.setTimeZone(timeZone);
    }

    public void set24HoursMode(boolean is24HoursMode) {
        this.is24HoursMode = is24HoursMode;
    }

    public void setHighlightAMPMSelection(boolean highlightAMPMSelection) {
        this.highlightAMPMSelection = highlightAMPMSelection;
    }

    public void setMinimumDateTime(Date minimumDateTime) {
        this.minimumDateTime = minimumDateTime;
    }

    public void setMaximumDateTime(Date maximumDateTime) {
        this.maximumDateTime = maximumDateTime;
    }

    /**
     * Sets how the header shows the day; the pattern may hold only day and month fields, e.g.
     * "MMMM dd".
     */
    public void setSimpleDateMonthAndDayFormat(SimpleDateFormat format) throws SimpleDateMonthAndDayFormatException {
        String pattern = format.toPattern();
        boolean quoted = false;
        for (char c : pattern.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && Character.isLetter(c) && c != 'M' && c != 'L' && c != 'd') {
                throw new SimpleDateMonthAndDayFormatException(
                        "The pattern \"" + pattern + "\" may only hold day (d) and month (M) fields");
            }
        }
        dayAndMonthFormat = format;
        dayAndMonthFormat.setTimeZone(timeZone);
    }

    public void setOnButtonClickListener(OnButtonWithNeutralClickListener listener) {
        this.listener = listener;
    }

    /**
     * Opens on the date picker instead of the time picker.
     */
    public void startAtCalendarView() {
        startAtCalendarView = true;
    }

    @NonNull
    @Override
    @SuppressWarnings("deprecation")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();

        selected = Calendar.getInstance(timeZone);
        selected.set(Calendar.SECOND, 0);
        selected.set(Calendar.MILLISECOND, 0);
        showingDate = startAtCalendarView;
        if (savedInstanceState != null) {
            selected.setTimeInMillis(savedInstanceState.getLong(STATE_TIME));
            showingDate = savedInstanceState.getBoolean(STATE_SHOWING_DATE);
        }
        clampSelected();

        LinearLayout content = new LinearLayout(requireContext());
        content.setOrientation(LinearLayout.VERTICAL);

        header = new TextView(requireContext());
        header.setGravity(Gravity.CENTER);
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getResources().getDisplayMetrics()));
        header.setPadding(padding, padding, padding, padding);
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showingDate = !showingDate;
                showPicker();
            }
        });
        content.addView(header);

        datePicker = new DatePicker(requireContext());
        if (minimumDateTime != null) {
            datePicker.setMinDate(minimumDateTime.getTime());
        }
        if (maximumDateTime != null) {
            datePicker.setMaxDate(maximumDateTime.getTime());
        }
        datePicker.init(selected.get(Calendar.YEAR), selected.get(Calendar.MONTH),
                selected.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        selected.set(year, monthOfYear, dayOfMonth);
                        updateHeader();
                    }
                });
        content.addView(datePicker);

        timePicker = new TimePicker(requireContext());
        timePicker.setIs24HourView(is24HoursMode);
        // setCurrentHour/setCurrentMinute, unlike setHour/setMinute, exist below API 23 too.
        timePicker.setCurrentHour(selected.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(selected.get(Calendar.MINUTE));
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                selected.set(Calendar.HOUR_OF_DAY, hourOfDay);
                selected.set(Calendar.MINUTE, minute);
                updateHeader();
            }
        });
        content.addView(timePicker);

        showPicker();

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(args.getString(ARG_LABEL))
                .setView(content)
                .setPositiveButton(args.getString(ARG_POSITIVE), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onPositiveButtonClick(chosenDate());
                        }
                    }
                })
                .setNegativeButton(args.getString(ARG_NEGATIVE), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onNegativeButtonClick(chosenDate());
                        }
                    }
                });
        if (args.getString(ARG_NEUTRAL) != null) {
            builder.setNeutralButton(args.getString(ARG_NEUTRAL), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onNeutralButtonClick(chosenDate());
                    }
                }
            });
        }
        return builder.create();
    }

    private void showPicker() {
        datePicker.setVisibility(showingDate ? View.VISIBLE : View.GONE);
        timePicker.setVisibility(showingDate ? View.GONE : View.VISIBLE);
        updateHeader();
    }

    private void updateHeader() {
        SimpleDateFormat timeFormat = new SimpleDateFormat(is24HoursMode ? "HH:mm" : "h:mm a", Locale.getDefault());
        timeFormat.setTimeZone(timeZone);
        Date date = selected.getTime();
        header.setText(selected.get(Calendar.YEAR) + "  " + dayAndMonthFormat.format(date) + "  " + timeFormat.format(date));
    }

    private void clampSelected() {
        if (minimumDateTime != null && selected.getTime().before(minimumDateTime)) {
            selected.setTime(minimumDateTime);
        }
        if (maximumDateTime != null && selected.getTime().after(maximumDateTime)) {
            selected.setTime(maximumDateTime);
        }
    }

    private Date chosenDate() {
        clampSelected();
        return selected.getTime();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (selected != null) {
            outState.putLong(STATE_TIME, selected.getTimeInMillis());
            outState.putBoolean(STATE_SHOWING_DATE, showingDate);
        }
    }
}
