package app.callbacks;

import android.content.DialogInterface;

import nz.co.norrivio.paymypark.app.BaseActivity;
import nz.co.norrivio.paymypark.app.BaseActivity$1;
import nz.co.norrivio.paymypark.utils.PMPCache;

/**
 * A dialog click listener that clears the owning activity's {@link PMPCache}
 * and then passes the activity to {@link BaseActivity#downloadData}.
 */
public final class ClearCacheClickListener implements DialogInterface.OnClickListener {
	/**
	 * this$0 on the owner is the activity that both calls operate on.
	 */
	public final BaseActivity$1 owner;

	/**
	 * Initializes a new instance, while taking a reference to
	 * its owning callback object.
	 */
	public ClearCacheClickListener(BaseActivity$1 owner) {
		this.owner = owner;
	}

	@Override
    public final void onClick(DialogInterface dialog, int which) {
        // The cache is cleared before the download, so the fresh data is not wiped afterwards.
        PMPCache.get(owner.this$0).clear();
        BaseActivity.downloadData(owner.this$0);
    }
}
