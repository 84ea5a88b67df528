/*
 * Holds the outcome of one transaction for the result handler: a TransactionResult plus response
 * fields, each set by its own setter. There is no validation, and any field not set stays null.
 */
package com.talbenex.paymentmodule;

/**
 * Transaction result details hold the result of a transaction
 * together with the related response fields:
 * Result, ErrorMessage, ResponseText, HelpText, ReCo,
 * DpsBillingId, DpsTxnRef, TxnId and CardNumber2.
 */
public final class TransactionResultDetails {
    /**
     * Null when the no-argument constructor is used, until setResult is called.
     */
    private TransactionResult result;
    private String cardNumber2;
    private String dpsBillingId;
    private String dpsTxnRef;
    private String errorMessage;
    private String helpText;
    private String reCo;
    private String responseText;
    private String txnId;

    /**
     * Leaves every field null, including the result.
     */
    public TransactionResultDetails() {
    }

    /**
     * Only the result is set; the String fields stay null until their setters run.
     */
    public TransactionResultDetails(TransactionResult result) {
        this.result = result;
    }

    public final String getCardNumber2() {
        return cardNumber2;
    }

    public final String getDpsBillingId() {
        return dpsBillingId;
    }

    public final String getDpsTxnRef() {
        return dpsTxnRef;
    }

    public final String getErrorMessage() {
        return errorMessage;
    }

    public final String getHelpText() {
        return helpText;
    }

    public final String getReCo() {
        return reCo;
    }

    public final String getResponseText() {
        return responseText;
    }

    /**
     * May return null if neither this constructor argument nor setResult supplied a value.
     */
    public final TransactionResult getResult() {
        return result;
    }

    public final String getTxnId() {
        return txnId;
    }

    public final void setCardNumber2(String cardNumber2) {
        this.cardNumber2 = cardNumber2;
    }

    public final void setDpsBillingId(String dpsBillingId) {
        this.dpsBillingId = dpsBillingId;
    }

    public final void setDpsTxnRef(String dpsTxnRef) {
        this.dpsTxnRef = dpsTxnRef;
    }

    public final void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public final void setHelpText(String helpText) {
        this.helpText = helpText;
    }

    public final void setReCo(String reCo) {
        this.reCo = reCo;
    }

    public final void setResponseText(String responseText) {
        this.responseText = responseText;
    }

    public final void setResult(TransactionResult result) {
        this.result = result;
    }

    public final void setTxnId(String txnId) {
        this.txnId = txnId;
    }
}
