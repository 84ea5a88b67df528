/*
 * Shared store for one payment at a time: transaction details, page step, latest status, response
 * map and the result handler. Status changes are stored, then forwarded to an optional listener. A
 * result goes out through deliverResult, which either notifies the handler or marks the result
 * pending until setResultHandler supplies one. Delivery builds details from response map keys and
 * then resets per-transaction state.
 */
package com.talbenex.paymentmodule;

import java.util.HashMap;
import java.util.Map;

public final class TransactionManager implements StatusChangeListener
{
    /**
     * Created eagerly; every class here that uses the manager reaches it through getInstance.
     */
    private static TransactionManager instance = new TransactionManager();
    private TransactionDetails transactionDetails = null;
    private TransactionResultPageSettings resultPageSettings = null;
    private TransactionResultHandler resultHandler = null;
    /**
     * Reported outcome when deliverResult runs before any setResult.
     */
    private TransactionResult result = TransactionResult.Failed;
    /**
     * Step that PaymentPageController.updateView reads to pick a page.
     */
    private int state = PaymentStep.INITIAL;
    private String txnType = "";
    private Map responseMap = new HashMap();
    /**
     * Set when a result is delivered before any handler exists.
     */
    private boolean resultPending = false;
    private StatusChangeListener statusListener = null;
    private Integer statusCode = null;
    private Integer statusDetail = null;
    private TransactionInterface interfaceType = TransactionInterface.Native;
    private String statusText = "";
    private boolean closeOnResult = false;
    private CharSequence cardDetailsDescription = null;
    /**
     * Created with the manager and kept across reset.
     */
    private PaymentWebViewClient notifier = new PaymentWebViewClient();
    private PxPayJSInterface jsInterface = new PxPayJSInterface();

    /**
     * Field initializers have already created notifier and jsInterface, so both can be wired to
     * the shared PaymentCallbackHandler here.
     */
    public TransactionManager() {
        this.notifier.setCallbacks(PaymentCallbackHandler.getInstance());
        this.jsInterface.setResultListener(PaymentCallbackHandler.getInstance());
    }

    /**
     * Hands the handler a details object built from the stored result and response keys, then
     * resets, so each result goes out once. A non-null handler is required; deliverResult and
     * setResultHandler check for one first.
     */
    private void notifyResult()
    {
        TransactionResult finalResult = this.result;
        Map responses = this.responseMap;
        TransactionResultDetails details = new TransactionResultDetails();
        details.setResult(finalResult);
        details.setDpsBillingId(PxPayClient.getResponseValue(responses, "Transaction/DpsBillingId"));
        details.setHelpText(PxPayClient.getResponseValue(responses, "HelpText"));
        details.setResponseText(PxPayClient.getResponseValue(responses, "ResponseText"));
        details.setTxnId(PxPayClient.getResponseValue(responses, "TxnRef"));
        details.setCardNumber2(PxPayClient.getResponseValue(responses, "Transaction/CardNumber2"));
        details.setDpsTxnRef(PxPayClient.getResponseValue(responses, "Transaction/DpsTxnRef"));
        details.setErrorMessage(PxPayClient.getResponseValue(responses, "_ExceptionText"));
        details.setReCo(PxPayClient.getResponseValue(responses, "ReCo"));

        this.resultHandler.onResultReceived(details);
        reset();
    }

    public static TransactionManager getInstance()
    {
        return instance;
    }

    public String getStatusText()
    {
        return this.statusText;
    }

    public CharSequence getCardDetailsDescription()
    {
        return this.cardDetailsDescription;
    }

    public TransactionDetails getTransactionDetails()
    {
        return this.transactionDetails;
    }

    public TransactionResultPageSettings getResultPageSettings()
    {
        return this.resultPageSettings;
    }

    public TransactionResultHandler getResultHandler()
    {
        return this.resultHandler;
    }

    public void setState(int value)
    {
        this.state = value;
    }

    public int getState()
    {
        return this.state;
    }

    public void setStatusListener(StatusChangeListener statusListener)
    {
        this.statusListener = statusListener;
    }

    /**
     * Stores the latest code and detail, which updateView replays later, before forwarding them to
     * the listener if one is set. Null values are stored as given.
     */
    @Override
    public void onStatusChanged(Integer st, Integer detail)
    {
        this.statusCode = st;
        this.statusDetail = detail;

        StatusChangeListener nextStep = this.statusListener;
        if (nextStep != null)
        {
            nextStep.onStatusChanged(st, detail);
        }
    }

    public String getTxnType()
    {
        return this.txnType;
    }

    public void setTransactionDetails(TransactionDetails details)
    {
        this.transactionDetails = details;
    }

    public void setInterfaceType(TransactionInterface value)
    {
        this.interfaceType = value;
    }

    public void setResult(TransactionResult result)
    {
        this.result = result;
    }

    /**
     * A new handler receives any pending result at once. Because notifyResult ends in reset, that
     * handler is cleared again right afterwards. Passing null only clears the handler.
     */
    public void setResultHandler(TransactionResultHandler handler)
    {
        this.resultHandler = handler;
        if (this.resultHandler != null)
        {
            if (this.resultPending)
            {
                notifyResult();
                this.resultPending = false;
            }
        }
    }

    public void setResultPageSettings(TransactionResultPageSettings settings)
    {
        this.resultPageSettings = settings;
    }

    public void setCardDetailsDescription(CharSequence value)
    {
        this.cardDetailsDescription = value;
    }

    public void setTxnType(String type)
    {
        this.txnType = type;
    }

    public void setCloseOnResult(boolean closeOnResult)
    {
        this.closeOnResult = closeOnResult;
    }

    public Integer getStatusCode()
    {
        return this.statusCode;
    }

    public Integer getStatusDetail()
    {
        return this.statusDetail;
    }

    /**
     * Returns to INITIAL and clears per-transaction data. txnType, closeOnResult,
     * cardDetailsDescription, notifier and jsInterface are kept. The response map is cleared in
     * place, so earlier references to it see it empty.
     */
    public void reset()
    {
        this.transactionDetails = null;
        this.resultPageSettings = null;
        this.resultHandler = null;
        this.result = TransactionResult.Failed;
        this.state = PaymentStep.INITIAL;
        this.statusCode = null;
        this.statusDetail = null;
        this.statusListener = null;
        this.responseMap.clear();
        this.resultPending = false;
        this.interfaceType = TransactionInterface.Native;
        this.statusText = "";
    }

    public TransactionInterface getInterfaceType()
    {
        return this.interfaceType;
    }

    public void setStatusText(String statusText)
    {
        this.statusText = statusText;
    }

    public boolean isCloseOnResult()
    {
        return this.closeOnResult;
    }

    /**
     * Without a handler, the result is marked pending and all state is kept until setResultHandler
     * is called.
     */
    public void deliverResult()
    {
        if (this.resultHandler == null)
        {
            this.resultPending = true;
            return;
        }

        notifyResult();
    }

    public PaymentWebViewClient getNotifier()
    {
        return this.notifier;
    }

    /**
     * Returns the live map, not a copy, so callers' changes and the clear in reset are shared.
     */
    public Map getResponseMap()
    {
        return this.responseMap;
    }
}
