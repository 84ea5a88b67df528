package nz.co.norrivio.paymypark.occupancy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import androidx.fragment.app.FragmentManager;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.app.BaseActivity;

/**
 * Safety reminder shown when the occupancy map opens: the map is not to be used while driving.
 * "Don't show again" stores dontShowWarningDialog, which the map checks before showing this.
 */
public class DrivingWarningDialog extends DialogFragment {

    /**
     * The host's support fragment manager, which holds the map screen in R.id.container.
     */
    private FragmentManager manager;

    public void setManager(FragmentManager manager) {
        this.manager = manager;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final CheckBox dontShowAgain = new CheckBox(getActivity());
        dontShowAgain.setText("Don't show this again");
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        dontShowAgain.setPadding(padding, padding, padding, padding);

        return new AlertDialog.Builder(getActivity())
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle("Drive safely")
                .setMessage("Please do not use Find a park while you are driving. Pull over safely or ask a passenger to use it.")
                .setView(dontShowAgain)
                .setPositiveButton("I'm not driving", (dialog, which) -> {
                    // The choice is only stored on this button, so "I'm driving" always asks
                    // again next time.
                    if (dontShowAgain.isChecked()) {
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("dontShowWarningDialog", true).apply();
                    }
                })
                .setNegativeButton("I'm driving", (dialog, which) -> leaveMap())
                .create();
    }

    /**
     * Goes back to Buy parking, but only if the map is still the screen shown; a screen the user
     * has moved on to in the meantime is left alone.
     */
    private void leaveMap() {
        // The manager is not kept when the system recreates the dialog, so then nothing happens.
        if (manager != null && manager.findFragmentById(R.id.container) instanceof OccupancyFragment) {
            ((BaseActivity) getActivity()).goToBuyParking();
        }
    }
}
