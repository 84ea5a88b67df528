/*
 * Click handler that passes each tap to PaymentPageController.submitPayment, which validates the
 * form before sending anything.
 */
package com.talbenex.paymentmodule;

import android.view.View;

public final class SubmitClickListener implements View.OnClickListener
{
    private PaymentPageController payment;
    
    public SubmitClickListener(PaymentPageController c)
    {
        this.payment = c;
    }
    
    @Override
    public void onClick(View v)
    {
        PaymentPageController.submitPayment(payment);
    }
}
