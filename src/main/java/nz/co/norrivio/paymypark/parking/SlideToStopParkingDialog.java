/*
 * Shows a confirmation dialog that cannot be dismissed by back press or outside touch, for ending
 * a running start-stop parking session. The user either slides a SlideView to confirm or taps
 * Cancel. The session's coupon arrives in the arguments under KEY_COUPON, is saved back under the
 * same key, and fills the message text; the listener is supplied only through the constructor.
 * Both the slide and Cancel store the current time under "last_saved_cancel_date_dialog" in
 * default shared preferences before closing. A finished slide hands the coupon to onSlideFinish,
 * and each dismissal calls onCancel when a listener is set.
 */
package nz.co.norrivio.paymypark.parking;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import cheekiat.slideview.OnFinishListener;
import cheekiat.slideview.SlideView;

import java.util.Date;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.models.Coupon;
import nz.co.norrivio.paymypark.utils.DateHelper;

public class SlideToStopParkingDialog extends DialogFragment {

    /**
     * Host callbacks: onSlideFinish receives the coupon being stopped, while onCancel is called
     * from onDismiss, so it also runs after a completed slide and not only after Cancel.
     */
    public interface SlideToStopInterface {
        void onSlideFinish(Coupon coupon);
        void onCancel();
    }

    /**
     * Bundle key used both for the arguments a caller supplies and for the saved instance state.
     */
    public static final String KEY_COUPON = "startStopCoupon";
    private TextView mTvMessage;
    private Coupon mStartStopCoupon;
    private SlideToStopInterface mSlideToStopInterface;


    @SuppressWarnings("unused")
    public SlideToStopParkingDialog() {

    }


    /**
     * The listener lives only in this field and is never written to the bundle, so a fragment
     * rebuilt through the empty constructor has none, and both callbacks are then skipped.
     */
    @SuppressLint("ValidFragment")
    public SlideToStopParkingDialog(SlideToStopInterface inter) {
        mSlideToStopInterface = inter;
    }

    /**
     * Rebuilds the same text onCreateDialog sets, with the remaining time formatted as H:mm; it
     * does nothing until onCreateDialog has found the text view, or when no coupon is set.
     */
    public void updateMessage() {
        if (mStartStopCoupon != null && mTvMessage != null) {
            mTvMessage.setText("You have a start-stop parking session (" + mStartStopCoupon.getTimerText("H:mm", "short") + " remaining) in progress for " + mStartStopCoupon.licPlate + ", do you want to stop it now?");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence over the arguments, so a recreated fragment keeps the
        // coupon it last saved.
        if (savedInstanceState != null) {
            mStartStopCoupon = savedInstanceState.getParcelable(KEY_COUPON);
        } else {
            Bundle args = getArguments();
            if (args != null) {
                mStartStopCoupon = args.getParcelable(KEY_COUPON);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_confirm_stop, null);
        mTvMessage = v.findViewById(R.id.tv_message);

        mTvMessage.setText("You have a start-stop parking session (" + mStartStopCoupon.getTimerText("H:mm", "short") + " remaining) in progress for " + mStartStopCoupon.licPlate + ", do you want to stop it now?");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v)
                .setTitle("Stop parking")
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The isAdded check skips the work once the fragment is detached, when
                        // getActivity would be null for the preferences call.
                        if(getActivity() != null && isAdded()) {
                            // commit writes the timestamp synchronously here, whereas the slide
                            // path uses apply, which writes in the background.
                            PreferenceManager.getDefaultSharedPreferences(getActivity()).
                                    edit().
                                    putString("last_saved_cancel_date_dialog", DateHelper.dateToString(new Date(), "HH:mm:ss dd-MM-yyyy")).
                                    commit();

                            dismiss();
                        }
                    }
                });

        final SlideView slideView = v.findViewById(R.id.slide_view);
        slideView.setOnFinishListener(new OnFinishListener() {
            @Override
            public void onFinish() {
                if(getActivity() != null && isAdded()) {
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).
                            edit().
                            putString("last_saved_cancel_date_dialog", DateHelper.dateToString(new Date(), "HH:mm:ss dd-MM-yyyy")).
                            apply();

                    // Disabling the slider stops a second finish from firing onSlideFinish again
                    // while the dialog closes.
                    slideView.setEnabled(false);
                    SlideToStopParkingDialog.this.dismiss();

                    if (getSlideToStopInterface(SlideToStopParkingDialog.this) != null) {
                        getSlideToStopInterface(SlideToStopParkingDialog.this).onSlideFinish(getStartStopCoupon(SlideToStopParkingDialog.this));
                    }
                }
            }
        });


        // Back presses and outside touches do not close the dialog, so Cancel and the slider are
        // the only ways out.
        setCancelable(false);
        return builder.create();
    }

    private static SlideToStopInterface getSlideToStopInterface(SlideToStopParkingDialog dialog) {
        return dialog.mSlideToStopInterface;
    }

    private static Coupon getStartStopCoupon(SlideToStopParkingDialog dialog) {
        return dialog.mStartStopCoupon;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if(mSlideToStopInterface != null) {
            mSlideToStopInterface.onCancel();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable(KEY_COUPON, mStartStopCoupon);
    }
}
