package com.talbenex.paymentmodule;

/**
 * Settings of the results page. Every row is shown, empty ones included, unless a flag says
 * otherwise; passing no settings at all skips the results page.
 */
public final class TransactionResultPageSettings {
    private boolean hideAmount;
    private boolean hideCurrency;
    private boolean hideMerchantRef;
    private boolean hideCardNumber;
    private boolean hideCardHolderName;
    private boolean hideCardType;
    private boolean hideTxnRef;
    private boolean hideTxnType;
    private boolean hideAuthCode;
    private boolean hideHelpText;
    private boolean omitEmptyFields;

    public final boolean isHideAmount() {
        return hideAmount;
    }

    public final boolean isHideCurrency() {
        return hideCurrency;
    }

    public final boolean isHideMerchantRef() {
        return hideMerchantRef;
    }

    public final boolean isHideCardNumber() {
        return hideCardNumber;
    }

    public final boolean isHideCardHolderName() {
        return hideCardHolderName;
    }

    public final boolean isHideCardType() {
        return hideCardType;
    }

    public final boolean isHideTxnRef() {
        return hideTxnRef;
    }

    public final boolean isHideTxnType() {
        return hideTxnType;
    }

    public final boolean isHideAuthCode() {
        return hideAuthCode;
    }

    public final boolean isHideHelpText() {
        return hideHelpText;
    }

    // Rows whose value is empty are left out.
    public final boolean isOmitEmptyFields() {
        return omitEmptyFields;
    }
}
