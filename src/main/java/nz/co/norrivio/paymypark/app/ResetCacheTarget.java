package nz.co.norrivio.paymypark.app;

/**
 * Carries the activity whose app data download failed to the dialog's Reset Cache button
 * (app.callbacks.ClearCacheClickListener), which clears the cache and downloads again on it.
 */
public class ResetCacheTarget {
    public final BaseActivity activity;

    public ResetCacheTarget(BaseActivity activity) {
        this.activity = activity;
    }
}
