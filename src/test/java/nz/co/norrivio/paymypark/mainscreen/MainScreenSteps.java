package nz.co.norrivio.paymypark.mainscreen;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;


import nz.co.norrivio.paymypark.MainScreenTestCase;
import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.app.BaseActivity;
import nz.co.norrivio.paymypark.app.LocationForegroundService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Steps shared by the main screen and region tests: start the main screen, run its clock, answer its dialogs. */
public abstract class MainScreenSteps extends MainScreenTestCase {
    protected ActivityController<BaseActivity> controller;

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Starts the main screen as HomeActivity or the launcher does (extras as given) and waits for its first page. */
    protected BaseActivity start(Intent intent) {
        // LocationForegroundService hands its LocalBinder to the screens that bind it, as the system does.
        LocationForegroundService service = Robolectric.buildService(LocationForegroundService.class).create().get();
        shadowOf((Application) context).setComponentNameAndServiceForBindService(
                new ComponentName(context, LocationForegroundService.class), service.onBind(null));
        controller = Robolectric.buildActivity(BaseActivity.class, intent.setClass(context, BaseActivity.class)).setup();
        BaseActivity activity = controller.get();
        settle(() -> page(activity) != null);
        return activity;
    }

    protected static Fragment page(BaseActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected static AlertDialog dialogTitled(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    protected static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
