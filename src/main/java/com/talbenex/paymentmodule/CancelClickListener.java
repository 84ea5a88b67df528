/*
 * Click handler that passes each tap to PaymentPageController.cancelTransaction, which closes the
 * dialog and reports a user cancel.
 */
package com.talbenex.paymentmodule;

import android.view.View;

public final class CancelClickListener  implements View.OnClickListener
{
    private PaymentPageController payment;
    
    public CancelClickListener(PaymentPageController c)
    {
        this.payment = c;
    }
    
    @Override
    public void onClick(View v)
    {
        PaymentPageController.cancelTransaction(payment);
    }
}
