/*
 * Exception event, type "ex", whose log is an optional bracketed identifier followed by the
 * throwable's localized message.
 */
package nz.co.norrivio.paymypark.utils.sessiontracker.event;

import android.text.TextUtils;

public class ThrowableEvent extends AbstractEvent {

    public ThrowableEvent(Throwable throwable) {
        this(null, throwable);
    }

    public ThrowableEvent(String identifier, Throwable throwable) {
        // A null throwable or null message adds nothing, so ("sync", null) logs just "[sync]".
        super("ex", (TextUtils.isEmpty(identifier) ? "" : "[" + identifier + "]") + (null != throwable && null != throwable.getLocalizedMessage() ? throwable.getLocalizedMessage() : ""));
    }
}
