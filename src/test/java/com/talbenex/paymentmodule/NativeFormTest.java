/*
 * Runs the library's in-dialog card form end to end against the local HTTPS gateway server. Each
 * test opens the dialog with pay, fills and submits the form through the base-class helpers, then
 * checks what the dialog shows and what reaches the handler. Tests that pass result-page settings
 * see a results page first and get their result only when it is closed. Tests that pass null get
 * the result straight away and then see the dialog close.
 */
package com.talbenex.paymentmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;

/** Jobs 87 and 89: the native card form (PaymentPageController) sent to PxPost, and the gateway's terms pages. */
public class NativeFormTest extends PaymentModuleTestCase {

    /**
     * Every field but the number gets a valid value, so each test changes only the card number.
     * The text is set directly, with no looper run in between.
     */
    private void fillCard(String number) {
        type(R.id.cardNumberText, number);
        type(R.id.cardHolderText, "Jo Bloggs");
        type(R.id.expiryMonthText, "12");
        type(R.id.expiryYearText, YEAR);
        type(R.id.cardCvcText, "123");
    }

    /**
     * Scans the results table for the row whose caption matches and returns its value text, or
     * null when no caption matches. Every child of the table is cast to TableRow and must hold
     * both text views.
     */
    private String row(String caption) {
        TableLayout table = view(R.id.transactionResultFieldsTable);
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow r = (TableRow) table.getChildAt(i);
            if (caption.equals(((TextView) r.findViewById(R.id.attribNameText)).getText().toString())) {
                return ((TextView) r.findViewById(R.id.attribValueText)).getText().toString();
            }
        }
        return null;
    }

    /**
     * With a results page, nothing is delivered while the page shows: result stays null until
     * Close is tapped. Only then are the result and the caller's transaction id handed over and
     * the dialog closed.
     */
    @Test
    public void goodCardIsApprovedOnTheResultsPageAndHandedToTheHandler() {
        TransactionDetails d = details("12.50", POST_PASSWORD);
        d.setTxnId("T87");
        pay(TransactionInterface.HostedPaymentPage, d, new TransactionResultPageSettings());
        fillCard(GOOD_CARD);
        click(R.id.submitButton);

        // The gateway answer arrives through the main looper, so the page text is polled rather
        // than read once.
        waitUntil(() -> "APPROVED".equals(text(R.id.transactionResultText)));
        assertEquals("12.50", row("Amount"));
        assertEquals("411111........11", row("Card number"));
        assertEquals("Close", text(R.id.backButton));
        assertNull(result.get());
        click(R.id.backButton);

        TransactionResultDetails r = result.get();
        assertEquals(TransactionResult.Succeeded, r.getResult());
        assertEquals("APPROVED", r.getResponseText());
        assertEquals("00", r.getReCo());
        assertEquals("T87", r.getTxnId());
        assertTrue(r.getDpsTxnRef().startsWith("PXPOST"));
        assertFalse(PaymentDialog.getIsDialogCreated());
    }

    @Test
    public void cardTheGatewayDeclinesIsReportedAsFailed() {
        // Null settings skip the results page, so the failure reaches the handler directly and the
        // dialog closes afterwards.
        pay(TransactionInterface.HostedPaymentPage, details("3.00", POST_PASSWORD), null);
        fillCard(DECLINED_CARD);
        click(R.id.submitButton);

        TransactionResultDetails r = awaitResult();
        assertEquals(TransactionResult.Failed, r.getResult());
        assertEquals("INVALID CARD NUMBER", r.getResponseText());
        assertEquals("05", r.getReCo());
        waitUntil(() -> !PaymentDialog.getIsDialogCreated());
    }

    /**
     * The form refuses an empty number itself: no transaction starts, the flipper stays on the
     * card view and nothing is delivered.
     */
    @Test
    public void emptyCardNumberIsRefusedByTheFormAndCancelReportsIt() {
        pay(TransactionInterface.HostedPaymentPage, details("3.00", POST_PASSWORD), null);
        fillCard("");
        click(R.id.submitButton);

        EditText number = view(R.id.cardNumberText);
        assertEquals("Invalid card number", String.valueOf(number.getError()));
        assertFalse(TransactionClient.isInProgress());
        assertEquals(R.id.cardDetailsView, ((ViewFlipper) view(R.id.viewFlipper)).getCurrentView().getId());
        assertNull(result.get());

        // Here the back button acts as Cancel and reports the cancellation; click runs the looper,
        // so result can be read without waiting.
        click(R.id.backButton);
        assertEquals(TransactionResult.CancelledByUser, result.get().getResult());
    }

    /**
     * A rejected password comes back from the gateway as an ordinary failure carrying its text and
     * the code IU.
     */
    @Test
    public void wrongPostPasswordIsFailedWithTheGatewayText() {
        pay(TransactionInterface.HostedPaymentPage, details("3.00", "wrong"), null);
        fillCard(GOOD_CARD);
        click(R.id.submitButton);

        TransactionResultDetails r = awaitResult();
        assertEquals(TransactionResult.Failed, r.getResult());
        assertEquals("INVALID USERNAME/PASSWORD", r.getResponseText());
        assertEquals("IU", r.getReCo());
    }

    /**
     * The first payment asks to store the card and yields a billing id. The second charges that id
     * without the form being filled or submitted.
     */
    @Test
    public void savedCardIsChargedAgainByItsDpsBillingIdWithoutTheForm() {
        TransactionDetails first = details("4.00", POST_PASSWORD);
        first.setEnableAddBillCard(true);
        pay(TransactionInterface.HostedPaymentPage, first, null);
        fillCard(GOOD_CARD);
        click(R.id.submitButton);
        String billingId = awaitResult().getDpsBillingId();
        assertFalse(billingId.isEmpty());
        // The next pay must not start until the first dialog is gone and no transaction is in
        // progress.
        waitUntil(() -> !PaymentDialog.getIsDialogCreated() && !TransactionClient.isInProgress());

        // Clearing the shared result makes awaitResult wait for the second payment instead of
        // returning the first one.
        result.set(null);
        TransactionDetails again = details("6.00", POST_PASSWORD);
        again.setDpsBillingId(billingId);
        pay(TransactionInterface.HostedPaymentPage, again, null);
        TransactionResultDetails r = awaitResult();
        assertEquals(TransactionResult.Succeeded, r.getResult());
        assertEquals("APPROVED", r.getResponseText());
    }

    /**
     * The back button label follows the flipper: Back while a gateway page shows, Cancel on the
     * form. Back on a page returns to the form instead of cancelling.
     */
    @Test
    public void termsAndPrivacyPagesOpenInTheDialogAndBackReturnsToTheForm() {
        pay(TransactionInterface.HostedPaymentPage, details("3.00", POST_PASSWORD), null);
        WebView web = view(R.id.termsAndConditionsWebView);

        click(R.id.termsAndConditionsLabel);
        assertEquals("https://www.gateway.example/Mobile/Terms_and_Conditions", shadowOf(web).getLastLoadedUrl());
        assertEquals(R.id.termsAndConditionsView, ((ViewFlipper) view(R.id.viewFlipper)).getCurrentView().getId());
        assertEquals("Back", text(R.id.backButton));

        click(R.id.backButton);
        assertEquals(R.id.cardDetailsView, ((ViewFlipper) view(R.id.viewFlipper)).getCurrentView().getId());
        assertEquals("Cancel", text(R.id.backButton));

        click(R.id.privacyPolicyLabel);
        assertEquals("https://www.gateway.example/Mobile/Privacy_Policy", shadowOf(web).getLastLoadedUrl());
    }
}
