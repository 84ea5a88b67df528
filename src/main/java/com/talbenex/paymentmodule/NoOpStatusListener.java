/*
 * Status listener that ignores every status change.
 */
package com.talbenex.paymentmodule;

public final class NoOpStatusListener implements StatusChangeListener
{
    @Override
    public void onStatusChanged(Integer statusCode, Integer statusDetail)
    {
        // does nothing
    }
}
