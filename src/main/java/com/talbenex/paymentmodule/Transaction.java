/*
 * Static entry points that check TransactionDetails and start work through shared singletons.
 * doTransaction refuses to start while a payment dialog exists or TransactionClient reports a
 * transaction in progress, then resets TransactionManager, validates the details and shows a
 * PaymentDialog loaded through setArgs. doCheckStatusNative sends a "Status" command map straight
 * through TransactionClient without any UI. Both put the close-on-result flag into the manager.
 */
package com.talbenex.paymentmodule;

import androidx.fragment.app.FragmentManager;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;

/**
 * The purpose of this class is to initiate and process credit card
 * transactions. All methods of this class are static.
 */
public final class Transaction {
    /**
     * Only static members are used, so no instance is ever created.
     */
    private Transaction() {

    }

    // Function validates the transaction details.
    private static void validateDetails(TransactionDetails transactionDetails, boolean txnIdMandatory) {

        // Fields are checked in order (username, password, then TxnId) and the first failure is
        // thrown; e.g. a 33-character username fails with field "Username".
        String username = transactionDetails.getUsername();

        if (username == null || username.isEmpty()) {
            throw new TransactionDetailsValidationException("Username", "User name cannot be empty");
        }

        if (username.length() > 32) {
            throw new TransactionDetailsValidationException("Username", "User name is too long (32 characters max)");
        }

        String password = transactionDetails.getPassword();
        if (password == null || password.isEmpty()) {
            throw new TransactionDetailsValidationException("Password", "Password cannot be empty");
        }

        String txnId = transactionDetails.getTxnId();

        // TxnId is required only when txnIdMandatory is true, but the 16-character limit applies
        // in both cases; a null TxnId passes when it is optional.
        if ((txnId == null || txnId.isEmpty()) && txnIdMandatory)
            throw new TransactionDetailsValidationException("TxnId", "Transaction ID cannot be empty");

        if (txnId != null && txnId.length() > 16) {
            throw new TransactionDetailsValidationException("TxnId", "Transaction ID is too long (16 characters max)");
        }

    }

    public static void doCheckStatusNative(TransactionDetails transactionDetails, boolean closeOnResult, TransactionResultHandler transactionResultHandler) {
        // The busy check comes before validation and reset, so a running transaction keeps its
        // manager state.
        if (TransactionClient.isInProgress()) {
            throw new AnotherTransactionIsInProgressException();
        }
        validateDetails(transactionDetails, true);

        TransactionManager.getInstance().reset();
        TransactionManager.getInstance().setCloseOnResult(closeOnResult);
        TransactionManager.getInstance().setResultHandler(transactionResultHandler);

        HashMap<String, String> command = new HashMap<>();

        command.put("PostUsername", transactionDetails.getUsername());
        command.put("PostPassword", transactionDetails.getPassword());
        command.put("TxnId", transactionDetails.getTxnId());
        command.put("TxnType", "Status");
        // Same literal as getModuleVersion.
        command.put("ClientVersion", "Android 0.1.5");

        TransactionClient.getInstance();
        TransactionClient.selectEndpoint();

        TransactionClient.getInstance().submitTransaction(command, new TransactionResultReceiver(), new NoOpStatusListener());
    }

    // Function validates the transaction details and shows the payment dialog
    // for a purchase or an auth transaction.
    // closeOnResult is passed on to the transaction manager.
    public static void doTransaction(FragmentManager supportFragmentManager, TransactionInterface transactionInterface, boolean closeOnResult, TransactionType transactionType, TransactionDetails transactionDetails, TransactionResultHandler transactionResultHandler, TransactionResultPageSettings resultPageSettings) {
        if (PaymentDialog.getIsDialogCreated() || TransactionClient.isInProgress()) {
            throw new AnotherTransactionIsInProgressException();
        }

        // The reset comes before validation, so the manager is reset even when validation then
        // throws.
        TransactionManager.getInstance().reset();

        validateDetails(transactionDetails, false);

        // Bounds are inclusive: 6 and 24 pass, while 5 or 25 throw.
        if (transactionDetails.getMaxCardLength() < 6 || transactionDetails.getMaxCardLength() > 24)
            throw new TransactionDetailsValidationException("MaxCardLength", "Wrong card length specified");

        BigDecimal amount = transactionDetails.getAmount();

        if (amount == null) {
            throw new TransactionDetailsValidationException("Amount", "Amount cannot be null");
        }

        // Zero is rejected as well as negative values, e.g. 0.00 has signum 0.
        if (amount.signum() <= 0) {
            throw new TransactionDetailsValidationException("Amount", "Amount should be positive");
        }

        Currency curr = transactionDetails.getCurrency();

        if (curr == null) {
            throw new TransactionDetailsValidationException("Currency", "Currency cannot be null");
        }

        // A null merchant reference is accepted; only its length is limited.
        if (transactionDetails.getMerchantRef() != null && transactionDetails.getMerchantRef().length() > 64) {
            throw new TransactionDetailsValidationException("MerchantRef", "Merchant Reference is too long (64 characters max)");
        }

        // Counts the non-empty rebilling ids; e.g. BillingId and CardNumber2 both set give 2 and
        // throw.
        int cnt = 0;
        if (!transactionDetails.getBillingId().isEmpty()) ++cnt;
        if (!transactionDetails.getDpsBillingId().isEmpty()) ++cnt;
        if (!transactionDetails.getCardNumber2().isEmpty()) ++cnt;
        if (cnt > 1) {
            throw new TransactionDetailsValidationException("Rebilling", "Too many IDs for rebilling were specified. You need to specify only one of them - BillingId, DpsBillingId or CardNumber2");
        }

        TransactionManager.getInstance().setCloseOnResult(closeOnResult);
        PaymentDialog dialog = new PaymentDialog();
        // Any TransactionType other than Purchase is sent as "Auth".
        dialog.setArgs(transactionInterface, transactionType == TransactionType.Purchase ? "Purchase" : "Auth", transactionDetails, transactionResultHandler, resultPageSettings);
        dialog.show(supportFragmentManager, "PaymentDialog");

    }

    // Returns the version of this library, e.g. "Android 0.1.5".
    public static String getModuleVersion() {
        // Matches the ClientVersion sent by doCheckStatusNative.
        return "Android 0.1.5";
    }

    public static void setDescription(CharSequence text) {
        TransactionManager.getInstance().setCardDetailsDescription(text);
    }

    public static void setTransactionResultHandler(TransactionResultHandler handler) {
        TransactionManager.getInstance().setResultHandler(handler);
    }
}
