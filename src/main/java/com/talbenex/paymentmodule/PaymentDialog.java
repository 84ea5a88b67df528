/*
 * Hosts the payment screens in a ViewFlipper and drives the PaymentFlow that matches the interface
 * type held by the shared TransactionManager. setArgs loads that manager before the dialog is
 * shown. onCreateDialog builds the payment layout unless the state is already FINISHED, and
 * onStart then wires the views, registers the dialog as status listener and starts the flow. The
 * static fields publish the live dialog and whether one was built, so other code can reach its
 * buttons or refuse a second transaction. View changes are posted to the views as runnables, so
 * callers need not be on the UI thread.
 */
package com.talbenex.paymentmodule;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.Map;

/**
 * Payment dialog.
 */
public class PaymentDialog extends DialogFragment
        implements  StatusChangeListener {

    /**
     * Set in onCreateDialog only when the payment layout is built, and cleared in onDismiss;
     * Transaction.doTransaction reads it to reject a new transaction while a dialog exists.
     */
    private static boolean dialogCreated;

    /**
     * Set in onStart only after the payment layout is found, and cleared in onDestroy, so
     * getCurrentDialog returns null before the first start and after destruction.
     */
    private static PaymentDialog instance;

    /**
     * The view fields stay null until onStart looks them up, so the state setters below must not
     * run before then.
     */
    private Button submitButton = null;
    private Button backButton = null;
    private View termsAndConditionsHolder = null;
    private TextView termsAndConditionsLabel = null;
    private TextView privacyPolicyLabel = null;

    /**
     * Created once in onStart and kept across later starts; destroyed and nulled in onDestroy, so
     * pauseFlow and resumeFlow need a started dialog.
     */
    private PaymentFlow flow = null;

    public static View getTermsAndConditionsHolder(PaymentDialog dialog) {
        return dialog.termsAndConditionsHolder;
    }

    public static boolean getIsDialogCreated() {
        return dialogCreated;
    }

    public static PaymentDialog getInstance() {
        return instance;
    }

    public static Dialog getCurrentDialog() {
        if (instance != null)
            return instance.getDialog();
        else return null;
    }

    public static Button getBackButton(PaymentDialog instance) {
        return instance.backButton;
    }

    public static Button getSubmitButton(PaymentDialog dialog) {
        return dialog.submitButton;
    }

    public static void pauseFlow(PaymentDialog instance) {
        instance.flow.pause();
    }

    public static void resumeFlow(PaymentDialog instance) {
        instance.flow.resume();
    }

    // Show the "step" view and hide all other views.
    // Function flips to the specified view layout and updates the payment step.
    // Function returns the newly shown view.
    public final View showView(int step) {

        // Assumes the dialog carries the payment layout; the plain dialog built for the FINISHED
        // state has no flipper.
        final ViewFlipper flipper = (ViewFlipper)getDialog().findViewById(R.id.viewFlipper);
        View view = flipper.findViewById(step);

        int childIndex = flipper.indexOfChild(view);

        // The flip is posted and runs later on the UI thread, so the view is returned before it is
        // actually displayed.
        flipper.post(new FlipperPageSwitcher(flipper, childIndex));

        TransactionManager transactionManager = TransactionManager.getInstance();
        setTermsAndConditionsState(step == R.id.cardDetailsView ? View.VISIBLE : View.GONE);

        // The view id is mapped to a PaymentStep; for any other id the flip still happens but the
        // manager state is left unchanged.
        int step1;
        if (step == R.id.cardDetailsView) {
            step1 = PaymentStep.CARD_DETAILS;
        } else if (step == R.id.transactionInProcessView) {
            step1 = PaymentStep.TRANSACTION_IN_PROCESS;
        } else if (step == R.id.resultsView) {
            step1 = PaymentStep.RESULTS;
        } else if (step == R.id.pxPayView) {
            step1 = PaymentStep.PX_PAY;
        } else {
            return view;
        }

        transactionManager.setState(step1);

        return view;
    }

    // Function adds a row to the result page grid if visible.
    // Function will do nothing if the "visible" parameter is false,
    // or if the value of the row is empty and empty fields are omitted.
    public final void addResultRow(boolean visible, int viewId, String fieldName, Map values, TableLayout tableLayout, Dialog dialog) {
        if (visible) {
            // getResponseValue returns an empty string for a missing field, so a field absent from
            // the response counts as empty for the omit rule.
            String value = PxPayClient.getResponseValue(values, fieldName);
            if (!value.isEmpty() || !TransactionManager.getInstance().getResultPageSettings().isOmitEmptyFields()) {
                TableRow row = (TableRow) LayoutInflater.from(dialog.getContext()).inflate(R.layout.result_page_row, null);
                // viewId is a string resource used as the caption, and the value comes from the
                // response map, e.g. a "Parent/Child" name reads one level down.
                String fieldCaption = getString(viewId);
                TextView fieldNameText = (TextView) row.findViewById(R.id.attribNameText);
                fieldNameText.setText(fieldCaption);
                TextView attribValueText = (TextView) row.findViewById(R.id.attribValueText);
                attribValueText.setText(value);
                tableLayout.addView(row);
            }
        }
    }

    // Cancel the transaction flow.
    public final void cancelFlow() {
        if (flow != null) {
            flow.cancel();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After a finished transaction the fragment gets a plain dialog without the payment
        // layout; onStart then returns early and onResume removes the fragment.
        if (TransactionManager.getInstance().getState() == PaymentStep.FINISHED)
            return super.onCreateDialog(savedInstanceState);
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            builder.setView(inflater.inflate(R.layout.payment_dialog, null));
            dialogCreated = true;
            return builder.create();
        }
    }

    @Override
    public void onDestroy() {
        // The static handle is dropped first, then the flow is torn down and the result handler
        // set by setArgs is cleared from the shared manager.
        instance = null;
        if (flow != null) {
            flow.destroy();
            flow = null;
        }
        TransactionManager.getInstance().setResultHandler(null);
        super.onDestroy();

    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        // Clearing the flag lets Transaction.doTransaction accept a new transaction.
        dialogCreated = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        TransactionManager transactionManager = TransactionManager.getInstance();
        // Removes a fragment recreated after the transaction finished instead of showing it again.
        if (transactionManager.getState() == PaymentStep.FINISHED)
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
    }

    // When the fragment view is started, perform additional startup processing.
    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = this.getDialog();
        // The fragment may run without a dialog or with a plain dialog lacking the payment layout;
        // then there are no views to wire up and no flow is started.
        if (dialog == null || dialog.findViewById(R.id.viewFlipper) == null) {
            return;
        }

        instance = this;

        // The dialog cannot be cancelled with the back key or an outside tap, so it is closed only
        // through the flow.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        submitButton = (Button) dialog.findViewById(R.id.submitButton);
        backButton = (Button)dialog.findViewById(R.id.backButton);
        termsAndConditionsHolder = dialog.findViewById(R.id.termsAndConditionsHolder);
        termsAndConditionsLabel = (TextView)dialog.findViewById(R.id.termsAndConditionsLabel);
        termsAndConditionsLabel.setOnClickListener(new PrimaryButtonClickListener(this));
        privacyPolicyLabel = (TextView)dialog.findViewById(R.id.privacyPolicyLabel);
        privacyPolicyLabel.setOnClickListener(new SecondaryButtonClickListener(this));

        TransactionManager transactionManager = TransactionManager.getInstance();

        // Registered on every start, so status messages reach onStatusChanged after the dialog is
        // restarted.
        transactionManager.setStatusListener(this);

        // A flow started on an earlier onStart keeps running.
        if (flow != null) return;

        PaymentFlow newFlow;

        // The interface type comes from setArgs.
        switch (transactionManager.getInterfaceType()) {
            case HostedPaymentPage:
                newFlow = new PaymentPageController(this);
                break;
            case WebPaymentPage:
                newFlow = new PaymentWebPageState(this);
                break;
            default:
                newFlow = null;
        }

        flow = newFlow;
        flow.start();
    }

    @Override
    public void onStatusChanged(Integer policyHeader, Integer policyText) {
        // policyHeader is a string resource; a null header leaves the status text unchanged. With
        // a header of "Attempt %d" and policyText 3 the text becomes "Attempt 3".
        if (policyHeader == null) return;
        String s = this.getContext().getString(policyHeader);
        if (policyText != null) {
            s = String.format(s, policyText);
        }

        // The text is posted to the view, so this callback may come from any thread; it is skipped
        // when the layout has no status text view.
        final TextView transactionPolicy = (TextView) this.getDialog().findViewById(R.id.transactionStatusText);
        if (transactionPolicy != null) {
            transactionPolicy.post(new TextSetter(transactionPolicy, s));
        }

    }

    public Button getBackButton() {
        return backButton;
    }

    public Button getSubmitButton() {
        return submitButton;
    }

    /**
     * Resets the shared manager and then stores the transaction inputs; it must be called before
     * show, since onCreateDialog and onStart read this state.
     */
    public void setArgs(TransactionInterface transactionInterface, String txnType, TransactionDetails transactionDetails, TransactionResultHandler resultHandler, TransactionResultPageSettings settings) {
        TransactionManager transactionManager = TransactionManager.getInstance();
        transactionManager.reset();
        transactionManager.setInterfaceType(transactionInterface);
        transactionManager.setTransactionDetails(transactionDetails);
        transactionManager.setResultHandler(resultHandler);
        transactionManager.setTxnType(txnType);
        transactionManager.setResultPageSettings(settings);
    }

    // Update the "back" button state.
    public void setBackButtonState(String label, int visibility, View.OnClickListener handler) {
        backButton.post(new PrimaryButtonUpdater(this, label, visibility, handler));
    }

    // Update the "submit" button state.
    public void setSubmitButtonState(String label, int visibility, View.OnClickListener handler) {
        submitButton.post(new SecondaryButtonUpdater(this, label, visibility, handler));
    }

    public void setTermsAndConditionsState(int visibility) {
        termsAndConditionsHolder.post(new VisibilitySetter(this, visibility));
    }
}
