/*
 * Default handler for a finished native transaction. It stores the result in TransactionManager,
 * then either switches the dialog to the results page or closes the dialog and delivers the result
 * at once. One shared instance is handed out through getInstance.
 */
package com.talbenex.paymentmodule;

import android.app.Dialog;

public final class DefaultResultListener implements OnInternalTransactionResultListener
{
    private static OnInternalTransactionResultListener instance = new DefaultResultListener();

    public static OnInternalTransactionResultListener getInstance()
    {
        return instance;
    }

    /**
     * The CLOSED step is set only when a dialog is open. With no current dialog, the state is left
     * unchanged.
     */
    private static void dismissAndReset()
    {
        Dialog currentDialog = PaymentDialog.getCurrentDialog();
        if (currentDialog != null)
        {
            currentDialog.dismiss();
            TransactionManager.getInstance().setState(PaymentStep.CLOSED);
        }
    }

    @Override
    public void Accepted(TransactionResult result)
    {
        TransactionManager tdm = TransactionManager.getInstance();
        tdm.setResult(result);
        TransactionResultPageSettings settings = tdm.getResultPageSettings();

        boolean hasResultPage = settings != null;

        // The results page is used only when page settings exist and the outcome is Succeeded or
        // Failed. For example, Succeeded with null settings takes the else branch and is delivered
        // immediately.
        if (hasResultPage &&
                ((result == TransactionResult.Succeeded) || (result == TransactionResult.Failed)))
        {
            tdm.setState(PaymentStep.RESULTS);

            PaymentDialog currentDialog = PaymentDialog.getInstance();
            if (currentDialog != null) {
                currentDialog.cancelFlow();
            }
        }
        else
        {
            dismissAndReset();
            tdm.deliverResult();
        }
    }
}
