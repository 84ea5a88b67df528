package app.tasks.background.refresh.bays;

import android.content.Context;

import nz.co.norrivio.paymypark.app.PMPDownloadError;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.utils.BayHelper;

/**
 * Background task that downloads the current region's bay list from the server, replacing the
 * list in memory and in the cache. A failed download is only printed and the old list stays.
 */
public final class PaymentSession implements Runnable {
    public final Context context;

    public PaymentSession(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        try {
            BayHelper.downloadBayList(this.context, CommunicationsInterface.getCPInterface(this.context), true);
        } catch (PMPDownloadError e) {
            e.printStackTrace();
        }
    }
}
