/*
 * Runs a parking countdown timer screen: the user picks hours, minutes and an expiry-warning
 * option, and the countdown itself lives in a helper taken from the application object, so it
 * outlives this fragment. onCreateView calls initView before onViewCreated, which binds views,
 * fetches the helper and wires listeners; onViewCreated depends on that helper already being set.
 * Tick and finish events from the helper arrive through EventBus and are routed to updateUI and
 * refreshWhenFinish. Default SharedPreferences hold the chosen hour and minute under SET_HOUR and
 * SET_MINUTE; they are removed when the timer is stopped or reaches its finished state.
 */
package nz.co.norrivio.paymypark.parking;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.Date;

import nz.co.norrivio.paymypark.PayMyParkApplication;
import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.communications.WsCouponParkingInterface;
import nz.co.norrivio.paymypark.models.Coupon;
import nz.co.norrivio.paymypark.utils.CurrentParkingHelper;
import nz.co.norrivio.paymypark.widgets.CircleProgressView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CountdownTimerDetailFragment extends Fragment {

    /**
     * Not annotated for binding; initView assigns it with findViewById.
     */
    public CircleProgressView progressView;
    @BindView(R.id.time_remaining)
    public TextView timerText;
    @BindView(R.id.detail_circle)
    public View detailCircle;
    @BindView(R.id.btn_stop)
    public RelativeLayout btn_stop;
    @BindView(R.id.btn_start)
    public RelativeLayout btn_start;
    @BindView(R.id.spExpiryWarning)
    public Spinner mExpirySpinner;
    @BindView(R.id.alarm_icon)
    public ImageView alarmIcon;
    @BindView(R.id.time_set_area)
    public LinearLayout mTimeSetArea;

    /**
     * Application-wide helper that holds the running state, remaining time and the isChangeTime
     * flag checked before showing the finished state.
     */
    private FreeParkCountdownHelper freeParkCountdownHelper;
    private NumberPicker mHourNumberPicker;
    private NumberPicker mMinuteNumberPicker;
    private Date startDate;
    private Date finishDate;
    private View rootview;
    private Coupon mCoupon;
    private LinearLayout mAlermLayout;

    /**
     * Tints the spinner's first child, the view showing the current selection, and the alarm icon.
     * mutate() gives this drawable its own state, so the colour filter does not spread to other
     * drawables loaded from the same resource.
     */
    private void changeColourOfExpiryInfo(AdapterView<?> parent, int colour) {
        Drawable alarmIcon = getContext().getResources().getDrawable(R.drawable.alarm_icon);
        TextView tv = (TextView) parent.getChildAt(0);
        if (tv != null) {
            tv.setTextColor(colour);
        }
        alarmIcon.mutate().setColorFilter(colour, PorterDuff.Mode.SRC_IN);
        this.alarmIcon.setImageDrawable(alarmIcon);
    }

    /**
     * Reaches NumberPicker's private divider field by reflection and swaps in a solid colour. The
     * loop stops at the first field with that name; if no such field exists the picker is left
     * unchanged, and reflection errors are printed and ignored.
     */
    private void changeDividerColor(NumberPicker picker, int color) {

        java.lang.reflect.Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (java.lang.reflect.Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    ColorDrawable colorDrawable = new ColorDrawable(color);
                    pf.set(picker, colorDrawable);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Example: a 30-minute timer gives 1,800,000 ms, and a 15-minute warning gives 900,000 ms, so
     * the result is true.
     */
    private boolean checkIfExpiryWarningFitsOnPeriod(int timerLength) {
        //is expiry warning time <= timer duration
        int expiryMs = getExpireWarningInMilliSeconds();
        int totalLength = timerLength * 60 * 1000;

        return expiryMs <= totalLength;
    }

    /**
     * Reads the warning minutes from the first two characters of the selected label. A label such
     * as "15 min" gives 15 and 900,000 ms, while "5 min" gives "5 ", which trims to 5. A label
     * shorter than two characters or not starting with a number throws, and the exception is
     * swallowed, giving 0.
     */
    private int getExpireWarningInMilliSeconds() {
        String expiryWarning = mExpirySpinner.getSelectedItem().toString();
        int timeInMinutes = 0;
        try {
            timeInMinutes = Integer.parseInt(expiryWarning.substring(0, 2).trim());
        } catch (Exception e) {
        }
        return timeInMinutes * 60 * 1000;
    }

    /**
     * While the helper's isChangeTime flag is set, the finished state is not shown.
     */
    private void refreshWhenFinish() {
        if (!freeParkCountdownHelper.isChangeTime) {
            updateUI("Timer Finished", 0L, true);
        }

    }

    /**
     * Restores the last chosen duration and warning from preferences. When no keys are stored, the
     * defaults are 1 hour and 0 minutes.
     */
    private void setTimer(NumberPicker hourNumberController, NumberPicker minuteNumberController) {
        Context context = getActivity();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        int hour = settings.getInt("SET_HOUR", 1);
        int minute = settings.getInt("SET_MINUTE", 0);
        String expiryWarningTime = settings.getString("SET_EXPIRED", "");
        if (expiryWarningTime != null && expiryWarningTime != "") {
            int spinnerPosition = ((ArrayAdapter) mExpirySpinner.getAdapter()).getPosition(expiryWarningTime);
            mExpirySpinner.setSelection(spinnerPosition);
        }
        // A non-zero stored duration is treated as a timer in progress, so the input area is
        // hidden and the warning cannot be changed. When no timer is running, initView and
        // onViewCreated later show it again through updateUI.
        if (hour != 0 || minute != 0) {
            mTimeSetArea.setVisibility(View.GONE);
            mExpirySpinner.setEnabled(false);
        }

        minuteNumberController.setMaxValue(59);
        minuteNumberController.setMinValue(0);
        minuteNumberController.setValue(minute);

        hourNumberController.setMaxValue(59);
        hourNumberController.setMinValue(0);
        hourNumberController.setValue(hour);
    }

    /**
     * Does nothing unless a countdown is running. "Yes" calls stopCounter; "No" only dismisses the
     * dialog.
     */
    private void showConfirmStopDialog() {
        if (!freeParkCountdownHelper.isRunning()) {
            return;
        }
        android.app.AlertDialog.Builder confirmCancelBuilder = new android.app.AlertDialog.Builder(getActivity());
        confirmCancelBuilder.setTitle("Stop Timer").setMessage("Are you sure that you want stop the timer?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                stopCounter();
            }
        }).setNegativeButton("No", null);
        confirmCancelBuilder.create().show();
    }

    /**
     * Stops any earlier countdown before starting a new one. Example: 1 hour 30 minutes gives 90
     * minutes and 5,400,000 ms, and finishDate is that far after startDate. The coupon is stored
     * and the current-parking list is downloaded on a separate thread to keep network work off the
     * UI thread; only then is the helper started.
     */
    private void startTimer() {
        freeParkCountdownHelper.stop(true);
        int value1 = mMinuteNumberPicker.getValue();
        int value = (mHourNumberPicker.getValue() * 60) + value1;
        startDate = new Date();
        startDate = new Date(startDate.getTime());
        int millis = value * 60 * 1000;
        finishDate = new Date(startDate.getTime() + millis);
        mCoupon = null;
        mCoupon = FreeParkCountdownHelper.prepareTimerCoupon(startDate, finishDate, false, mExpirySpinner);
        freeParkCountdownHelper.writeTimerToDB(getContext(), mCoupon);
        final WsCouponParkingInterface couponInterface = CommunicationsInterface.getCPInterface(getContext());
        new Thread(new Runnable() {
            @Override
            public void run() {
                CurrentParkingHelper.downloadCurrentParkingList(getContext(), couponInterface, true, false);
            }
        }).start();
        freeParkCountdownHelper.start(millis);
        // The maximum is set in seconds, matching updateUI, which sets progress from milliseconds
        // divided by 1000. Both units come from the helper.
        progressView.setMax(freeParkCountdownHelper.getTotalTimeInSeconds());
        int i = freeParkCountdownHelper.timeRemaining;
        progressView.setProgress(i);
        updateUI("", Long.valueOf(i), false);
    }

    /**
     * Only acts while running. It deletes the stored timer and its notifications, and removes the
     * saved duration so that the next setTimer falls back to the defaults. commit() writes
     * synchronously.
     */
    private void stopCounter() {
        if (freeParkCountdownHelper.isRunning()) {
            freeParkCountdownHelper.stop(false);
            FreeParkCountdownHelper.deleteTimerAndNotifications(getContext());
            updateUI("Stopped", 0L, true);
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = settings.edit();
            editor.remove("SET_HOUR");
            editor.remove("SET_MINUTE");
            editor.commit();

        }
    }

    /**
     * Progress is set in seconds from a millisecond value, for example 125,000 ms becomes 125. A
     * null value leaves the progress unchanged. A running timer, or a set isChangeTime flag, keeps
     * the stop button and the black ring. Otherwise the screen switches to the red finished state,
     * reopens input and clears the saved duration.
     */
    private void updateUI(String label, Long l, boolean finished) {
        timerText.setText(label);
        if (l != null) {
            progressView.setProgress((int) (l / 1000));
        }
        if (!finished || freeParkCountdownHelper.isChangeTime) {
            btn_stop.setVisibility(View.VISIBLE);
            detailCircle.setBackgroundResource(R.drawable.transparent_oval_black);

        } else {
            btn_stop.setVisibility(View.GONE);
            detailCircle.setBackgroundResource(R.drawable.transparent_oval_red);
            mTimeSetArea.setVisibility(View.VISIBLE);
            mExpirySpinner.setEnabled(true);
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = settings.edit();
            editor.remove("SET_HOUR");
            editor.remove("SET_MINUTE");
            editor.commit();
        }
    }

    /**
     * Requires rootview to be inflated first. The cast assumes the application object is
     * PayMyParkApplication. For a timer already running, the progress maximum is restored from the
     * helper so that incoming ticks scale correctly.
     */
    public void initView() {
        ButterKnife.bind(this, rootview);
        progressView = (CircleProgressView) rootview.findViewById(R.id.progress);
        Context application = getActivity().getApplicationContext();
        freeParkCountdownHelper = ((PayMyParkApplication) application).getFreeParkCountdownHelper();
        mAlermLayout = (LinearLayout) rootview.findViewById(R.id.alerm_layout);
        mHourNumberPicker = (NumberPicker) rootview.findViewById(R.id.time_hour_picker);
        mMinuteNumberPicker = (NumberPicker) rootview.findViewById(R.id.time_minute_picker);
        // Turning off the dividers and painting them with an alpha-0 colour leaves the pickers
        // with no visible divider lines.
        mMinuteNumberPicker.setShowDividers(0);
        mHourNumberPicker.setShowDividers(0);
        changeDividerColor(mMinuteNumberPicker, Color.parseColor("#00ffffff"));
        changeDividerColor(mHourNumberPicker, Color.parseColor("#00ffffff"));
        setTimer(mHourNumberPicker, mMinuteNumberPicker);
        if (!freeParkCountdownHelper.isRunning()) {
            refreshWhenFinish();
        } else {
            progressView.setMax(freeParkCountdownHelper.getTotalTimeInSeconds());
        }
        btn_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmStopDialog();
            }
        });
        btn_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A zero duration is rejected before anything is stopped or stored.
                if (mHourNumberPicker.getValue() == 0 && mMinuteNumberPicker.getValue() == 0) {
                    Toast.makeText(getActivity(), "Please choose a valid time", Toast.LENGTH_SHORT).show();
                    return;
                }
                // startTimer reads the pickers and spinner first; the same picker values and
                // warning label are then saved for restoring later.
                startTimer();
                mTimeSetArea.setVisibility(View.GONE);
                mExpirySpinner.setEnabled(false);
                FreeParkCountdownHelper.writeTimerDetailsToSP(getContext(),mHourNumberPicker.getValue(),mMinuteNumberPicker.getValue(),mExpirySpinner.getSelectedItem().toString());
            }
        });
        mAlermLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the whole alarm row opens the spinner's dropdown.
                mExpirySpinner.performClick();
            }
        });

        mExpirySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is shown in gray and any other choice in white.
                if (position == 0) {
                    changeColourOfExpiryInfo(parent, Color.GRAY);
                } else {
                    changeColourOfExpiryInfo(parent, Color.WHITE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public void onActivityResult(int i, int i1, Intent intent) {
        super.onActivityResult(i, i1, intent);
    }

    /**
     * The inflated view is kept and reused when the fragment's view is created again, but initView
     * runs each time, so bindings and listeners are set again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getActivity().setTitle("Timer");
        if (rootview == null) {
            rootview = inflater.inflate(R.layout.fragment_countdown_timer_detail, container, false);
        }
        initView();
        return rootview;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Registration happens in onViewCreated and removal only here, so a second onViewCreated
        // before onDestroy finds the fragment already registered.
        EventBus.getDefault().unregister(this);
    }

    /**
     * ThreadMode.MAIN delivers this on the main thread. The tick carries both a text label and the
     * milliseconds left, and is shown as a running state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FreeParkCountdownHelper.FreeParkCountDownOnTickMessageEvent messageEvent) {
        final FreeParkCountdownHelper.FreeParkCountDownOnTickMessageEvent messageEvent2 = messageEvent;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateUI(messageEvent2.getTime(), messageEvent2.getMillisLeft(), false);
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        // Uses the helper set by initView in onCreateView.
        if (freeParkCountdownHelper.isRunning()) {
            updateUI("", null, false);
        } else {
            updateUI("Set Timer", null, true);
        }
        // EventBus throws if the same subscriber registers twice, so registration is skipped when
        // already registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Shows the finished state when the helper reports that the countdown has ended.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FreeParkCountdownHelper.FreeParkCountDownOnFinishMessageEvent messageEvent) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshWhenFinish();
            }
        });
    }
}
