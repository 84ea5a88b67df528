package com.talbenex.paymentmodule;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * The purpose of this class is to provide transaction details.
 * The new instance of the class can be created without any arguments:
 * TransactionDetails details = new TransactionDetails()
 * You can set various properties after that.
 * Mandatory properties:
 * Amount, Currency, Username, Password.
 * Only one of BillingId, DpsBillingId or CardNumber2 may be set.
 * When processing the transaction details are verified.
 * Any incorrect details cause an exception of type
 * TransactionDetailsValidationException containing the incorrect field name
 * and the reason.
 */
public final class TransactionDetails {
    /**
     * Amount and currency start as null and must be set; doTransaction rejects null amounts,
     * amounts of zero or less, and a null currency.
     */
    private BigDecimal amount;
    private Currency currency;
    /**
     * String fields default to empty rather than null; the validation and rebilling checks call
     * isEmpty and length on them.
     */
    private String username = "";
    private String password = "";
    private String merchantRef = "";
    private String txnId = "";
    private String billingId = "";
    private boolean enableAddBillCard;
    private String dpsBillingId = "";
    private String cardNumber2 = "";
    /**
     * Must stay between 6 and 24; doTransaction rejects any other value, and the setter does not
     * check it.
     */
    private int maxCardLength = 16;

    // [Mandatory] Amount - provides the transaction amount.
    // Must be positive.
    public final BigDecimal getAmount() {
        return amount;
    }

    // [Optional] BillingId - a customer reference provided for rebilling.
    public final String getBillingId() {
        return billingId;
    }

    // [Optional] CardNumber2 - card number for rebilling.
    public final String getCardNumber2() {
        return cardNumber2;
    }

    // [Mandatory] Currency - Currency code as returned by Currency.getInstance("USD") for example
    public final Currency getCurrency() {
        return currency;
    }

    // [Optional] DpsBillingId - billing id for rebilling.
    public final String getDpsBillingId() {
        return dpsBillingId;
    }

    // Maximum number of digits in the card number. Min is 6, Max is 24.
    // By default it is 16.
    public final int getMaxCardLength() {
        return maxCardLength;
    }

    // [Optional] MerchantRef - a string value, 64 characters max.
    public final String getMerchantRef() {
        return merchantRef;
    }

    // [Mandatory] Password - the account password used to make transactions.
    // Cannot be empty.
    public final String getPassword() {
        return password;
    }

    // [Optional] TxnId - transaction id, 16 characters max.
    // Required when checking the status of a transaction.
    public final String getTxnId() {
        return txnId;
    }

    // [Mandatory] Username - the account name used to make transactions.
    // Cannot be empty, 32 characters max.
    public final String getUsername() { return this.username;
    }

    // [Optional] EnableAddBillCard flag.
    public final boolean isEnableAddBillCard() { return enableAddBillCard; }

    // [Mandatory] Amount - provides the transaction amount.
    // Must be positive.
    public final void setAmount(BigDecimal value) {
        amount = value;
    }

    // [Optional] BillingId - a customer reference provided for rebilling.
    public final void setBillingId(String value) {
        billingId = value;
    }

    // [Optional] CardNumber2 - card number for rebilling.
    public final void setCardNumber2(String value) {
        cardNumber2 = value;
    }

    // [Mandatory] Currency - Currency code as returned by Currency.getInstance("USD") for example
    public final void setCurrency(Currency value) {
        currency = value;
    }

    // [Optional] DpsBillingId - billing id for rebilling.
    public final void setDpsBillingId(String value) {
        dpsBillingId = value;
    }

    // [Optional] EnableAddBillCard flag.
    public final void setEnableAddBillCard(boolean value) { enableAddBillCard = value; }

    // Maximum number of digits in the card number. Min is 6, Max is 24.
    // By default it is 16.
    public final void setMaxCardLength(int maxCardLength) {
        this.maxCardLength = maxCardLength;
    }

    // [Optional] MerchantRef - a string value, 64 characters max.
    public final void setMerchantRef(String value) {
        merchantRef = value;
    }

    // [Mandatory] Password - the account password used to make transactions.
    // Cannot be empty.
    public final void setPassword(String value) {
        password = value;
    }

    // [Optional] TxnId - transaction id, 16 characters max.
    // Required when checking the status of a transaction.
    public final void setTxnId(String value) {
        txnId = value;
    }

    // [Mandatory] Username - the account name used to make transactions.
    // Cannot be empty, 32 characters max.
    public final void setUsername(String value) {
        username = value;
    }
}
