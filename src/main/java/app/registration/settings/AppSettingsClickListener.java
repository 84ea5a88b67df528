/*
 * Opens the system's application details settings screen for this app when the view is clicked.
 */
package app.registration.settings;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import nz.co.norrivio.paymypark.registration.SettingsFragment;

/**
 * Synthetic class which takes the user to their phone's app settings
 */
public final class AppSettingsClickListener implements View.OnClickListener {

    public final SettingsFragment fragment;

    public AppSettingsClickListener(SettingsFragment fragment){
        this.fragment = fragment;
    }
    @Override
    public final void onClick(View v) {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.addFlags(268435456);
        // The package URI from the app's package name picks which details page opens; the fragment
        // must be attached so getContext() is non-null.
        intent.setData(Uri.fromParts("package", fragment.getContext().getApplicationContext().getPackageName(), null));
        fragment.startActivity(intent);
    }
}
