/*
 * Error event for network failures: the log puts the current connection description, optionally
 * tagged with an identifier, before the throwable's message, and the type is changed from the
 * parent's "ex" to "ne" after construction.
 */
package nz.co.norrivio.paymypark.utils.sessiontracker.event;

import android.content.Context;
import android.text.TextUtils;

import nz.co.norrivio.paymypark.utils.NetworkHelper;

public class NetworkThrowableEvent extends ThrowableEvent {

    public NetworkThrowableEvent(Context context, String identifier, Throwable throwable) {
        // The combined text goes to ThrowableEvent as its identifier, so it is bracketed again:
        // identifier "pay" gives "[[pay]<description>]<message>".
        super((TextUtils.isEmpty(identifier) ? "" : "[" + identifier + "]") + NetworkHelper.getNetworkConnectionDescription(context), throwable);
        type = "ne";
    }

    public NetworkThrowableEvent(Context context, Throwable throwable) {
        super(NetworkHelper.getNetworkConnectionDescription(context), throwable);
        type = "ne";
    }
}
