package app.callbacks;

import android.content.DialogInterface;

import nz.co.norrivio.paymypark.app.BaseActivity;
import nz.co.norrivio.paymypark.app.ResetCacheTarget;
import nz.co.norrivio.paymypark.utils.PMPCache;

/**
 * A dialog click listener that clears the owning activity's {@link PMPCache}
 * and then passes the activity to {@link BaseActivity#downloadData}.
 */
public final class ClearCacheClickListener implements DialogInterface.OnClickListener {
	/**
	 * The owner's activity is the one that both calls operate on.
	 */
	public final ResetCacheTarget owner;

	/**
	 * Initializes a new instance, while taking a reference to
	 * its owning callback object.
	 */
	public ClearCacheClickListener(ResetCacheTarget owner) {
		this.owner = owner;
	}

	@Override
    public final void onClick(DialogInterface dialog, int which) {
        // The cache is cleared before the download, so the fresh data is not wiped afterwards.
        PMPCache.get(owner.activity).clear();
        BaseActivity.downloadData(owner.activity);
    }
}
