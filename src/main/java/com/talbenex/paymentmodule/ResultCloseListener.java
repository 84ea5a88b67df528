/*
 * Close button on the results page. It dismisses the dialog, then has TransactionManager deliver
 * the stored result.
 */
package com.talbenex.paymentmodule;

import android.view.View;

public final class ResultCloseListener implements View.OnClickListener
{
    private PaymentPageController payment;
    
    public ResultCloseListener(PaymentPageController c)
    {
        this.payment = c;
    }
    
    @Override
    public void onClick(View v)
    {
      this.payment.paymentDialog.dismiss();
      TransactionManager.getInstance().deliverResult();
    }
}
