/*
 * Hosts the settings screen: it adds SettingsFragment on first creation and passes Smart Lock
 * credential results, expiry picks and save requests to it. After setChanged, a Save action
 * appears in the menu, and back or up navigation asks whether to save or discard. With no changes,
 * back pops the fragment back stack and sets the title from the popped entry's name, or closes the
 * activity when the stack is empty. Expiry months picked in the dialog reach subscribers through
 * the subject returned by getDateSubject.
 */
package nz.co.norrivio.paymypark.registration;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;

import com.codetroopers.betterpickers.expirationpicker.ExpirationPickerDialogFragment;

import io.reactivex.rxjava3.subjects.PublishSubject;

import nz.co.norrivio.paymypark.R;

import org.joda.time.LocalDate;

public class SettingsActivity extends PMPSmartLockActivity implements ExpirationPickerDialogFragment.ExpirationPickerDialogHandler {
    /**
     * Read from the launching intent's isExpiredCreditCard extra; while true, every onResume sends
     * the fragment straight to the saved-card screen.
     */
    private boolean isFromExpiredCardDialog;
    /**
     * Assigned only when the activity is created without saved state, so after recreation it stays
     * null and each null-guarded call is skipped.
     */
    private SettingsFragment sfrag;

    private Menu menu;
    /**
     * Only setChanged sets this, and nothing here clears it.
     */
    private boolean changed;
    private PublishSubject<LocalDate> dateSubject;

    private void checkSave() {
        if (changed) {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setIconAttribute(android.R.attr.alertDialogIcon);
            b.setTitle("Save changes");
            b.setMessage("Do you want to save your changes?");
            b.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    saveChanges();
                }
            });
            b.setNegativeButton("Discard", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Discard finishes the activity without saving.
                    finish();
                }
            });
            b.show();
        } else {
            FragmentManager fm = getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                // The top entry's name is the tag given to addToBackStack; popping new_card_frag
                // returns to the card list, so the title becomes Credit Cards.
                String tag = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();

                if (tag.equals(getString(R.string.saved_card_frag))
                        || tag.equals(getString(R.string.notification_settings))
                        || tag.equals(getString(R.string.debug_settings))) {
                    //Reset home title:
                    setTitle("Settings");
                } else if (tag.equals(getString(R.string.new_card_frag))) {
                    setTitle("Credit Cards");
                }

                fm.popBackStack();
            } else {
                super.onBackPressed();
            }

        }
    }

    @Override
    public void onCredentialDeleted() {
        if (sfrag != null) {
            sfrag.setSmartLockPreference(false);
        }
    }

    @Override
    public void onSaveFailed() {
        if (sfrag != null) {
            sfrag.setSmartLockPreference(false);
        }
    }

    @Override
    public void onNotConnected() {
        super.showErrorDialog("Connect to Google API failed", "Connect to Google API failed, please try again!", null);
    }

    @Override
    public void onCredentialSaved() {
        if (sfrag != null) {
            sfrag.setSmartLockPreference(true);
        }
    }

    @Override
    public void onCredentialRetrieved(String email, String password) {

    }

    public PublishSubject<LocalDate> getDateSubject() {
        if (dateSubject == null) {
            dateSubject = PublishSubject.create();
        }
        return dateSubject;
    }

    @Override
    public void onBackPressed() {
        checkSave();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent callingIntent = getIntent();
        isFromExpiredCardDialog = callingIntent.getBooleanExtra("isExpiredCreditCard", false);

        setContentView(R.layout.activity_settings);

        if (savedInstanceState == null) {
            sfrag = new SettingsFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, sfrag).commit();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        this.menu = menu;
        return true;
    }

    @Override
    public void onDialogExpirationSet(int reference, int year, int month) {
        // The date is pinned to the first day of the picked month, so year Y and month M become
        // day 1 of M in Y.
        LocalDate d = new LocalDate(year, month, 1);

        getDateSubject().onNext(d);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            checkSave();
            return true;
        }

        // The Save item is matched by its title, since setChanged adds it without an id.
        if (item.getTitle() != null && item.getTitle().equals("Save")) {
            saveChanges();
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isFromExpiredCardDialog) {
            if (sfrag != null) {
                sfrag.gotoSaveCard();
            }
        }
        if (sfrag != null) {
            // The Smart Lock preference is enabled only when Google services are available, and
            // this is checked again on every resume.
            sfrag.setSmartLockPreferenceEnable(isGoogleServiceAvailable());
        }
    }

    public void saveChanges() {
        if (sfrag == null) {
            return;
        }
        // The activity finishes only when the fragment reports through this callback that it may
        // exit.
        sfrag.saveChangesToApi(new SettingsFragment.ExitCallback() {
            @Override
            public void onAllowedToExit() {
                finish();
            }
        });

    }

    public void setChanged() {
        if (!changed) {
            changed = true;
            // The changed guard adds the Save item only once; menu must already have been set by
            // onCreateOptionsMenu.
            MenuItem mi = menu.add("Save");
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

}
