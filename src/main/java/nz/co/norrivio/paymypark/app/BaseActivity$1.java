package nz.co.norrivio.paymypark.app;

/**
 * Carries the activity whose app data download failed to the dialog's Reset Cache button
 * (app.callbacks.ClearCacheClickListener), which clears the cache and downloads again on it.
 */
public class BaseActivity$1 {
    public final BaseActivity this$0;

    public BaseActivity$1(BaseActivity activity) {
        this.this$0 = activity;
    }
}
