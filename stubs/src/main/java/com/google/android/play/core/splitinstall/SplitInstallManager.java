/*
 * Stand-in for Play Core (com.google.android.play:core), whose installs the Play Store app makes,
 * absent here: only the members this app calls. The on-demand modules' code is built into the app
 * here; this keeps which of them count as installed, in the app's preferences (file
 * "play_core_split_install"), so a module is installed from its first request on. startInstall of
 * a module not yet installed starts a session whose states (PENDING, DOWNLOADING, DOWNLOADED,
 * INSTALLING, INSTALLED; nothing to download, so 0 bytes) reach the registered listeners one by
 * one on the main thread; of modules all installed, it answers session 0 and no states, as Play
 * does. A deferred uninstall is left to a later time, which does not come here.
 */
package com.google.android.play.core.splitinstall;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;
import com.google.android.play.core.tasks.Task;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SplitInstallManager {
    private static final String KEY_INSTALLED = "installed_modules";
    private static final String KEY_LAST_SESSION = "last_session_id";

    private final SharedPreferences preferences;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<SplitInstallStateUpdatedListener> listeners = new ArrayList<>();

    SplitInstallManager(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("play_core_split_install", Context.MODE_PRIVATE);
    }

    public void registerListener(SplitInstallStateUpdatedListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(SplitInstallStateUpdatedListener listener) {
        listeners.remove(listener);
    }

    public Set<String> getInstalledModules() {
        return new HashSet<>(preferences.getStringSet(KEY_INSTALLED, new HashSet<>()));
    }

    public Task<Integer> startInstall(SplitInstallRequest request) {
        List<String> modules = request.getModuleNames();
        if (getInstalledModules().containsAll(modules)) {
            return Task.forResult(0);
        }
        int sessionId = preferences.getInt(KEY_LAST_SESSION, 0) + 1;
        preferences.edit().putInt(KEY_LAST_SESSION, sessionId).apply();
        // The states follow the task's own answer, as Play's do.
        mainHandler.post(() -> {
            for (int status : new int[]{SplitInstallSessionStatus.PENDING, SplitInstallSessionStatus.DOWNLOADING,
                    SplitInstallSessionStatus.DOWNLOADED, SplitInstallSessionStatus.INSTALLING}) {
                post(new SplitInstallSessionState(sessionId, status, 0, 0));
            }
            mainHandler.post(() -> {
                Set<String> installed = getInstalledModules();
                installed.addAll(modules);
                preferences.edit().putStringSet(KEY_INSTALLED, installed).apply();
            });
            post(new SplitInstallSessionState(sessionId, SplitInstallSessionStatus.INSTALLED, 0, 0));
        });
        return Task.forResult(sessionId);
    }

    public Task<Void> deferredUninstall(List<String> moduleNames) {
        return Task.forResult(null);
    }

    /** No session here needs the user's confirmation, so there is no dialog to start. */
    public boolean startConfirmationDialogForResult(SplitInstallSessionState state, Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        return false;
    }

    private void post(SplitInstallSessionState state) {
        mainHandler.post(() -> {
            for (SplitInstallStateUpdatedListener listener : new ArrayList<>(listeners)) {
                listener.onStateUpdate(state);
            }
        });
    }
}
