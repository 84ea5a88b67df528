/*
 * Result listener that stores the outcome and delivers it directly, without any results page or
 * dialog handling.
 */
package com.talbenex.paymentmodule;

public final class TransactionResultReceiver implements OnInternalTransactionResultListener
{
    @Override
    public void Accepted(TransactionResult result)
    {
        TransactionManager dataMgr = TransactionManager.getInstance();
        dataMgr.setResult(result);

        dataMgr.deliverResult();
    }
}
