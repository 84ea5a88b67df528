/*
 * Turns the server's reply to a one-click parking purchase made from a saved favourite into
 * dialogs, callbacks or a resubmitted request. handleResponse stores the request, reply and
 * callback in fields, then picks a path: a successful coupon or a missing approved purchase goes
 * straight to onResult, coupon favourites go to a vehicle-not-found dialog or
 * CouponPurchaseValidator, and other favourites run through a chain of status checks. Bay or area
 * favourites reach handleApprovedPurchase, which turns start and period statuses into a warning
 * that showWarningDialog explains with text from getWarningText. Each retry path sets flags on the
 * same request object and passes it to onRequestAgain, so the caller can send it again and call
 * handleResponse with the new reply.
 */
package nz.co.norrivio.paymypark.parking;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.core.util.Consumer;

import app.common.util.PaymentRequestHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.app.BaseActivity;
import nz.co.norrivio.paymypark.communications.dto.CouponResponse;
import nz.co.norrivio.paymypark.communications.dto.OneClickPurchaseRequest;
import nz.co.norrivio.paymypark.communications.dto.OneClickPurchaseResponse;
import nz.co.norrivio.paymypark.models.ApprovedPurchase;
import nz.co.norrivio.paymypark.models.Organisation;
import nz.co.norrivio.paymypark.models.Purchase;
import nz.co.norrivio.paymypark.models.SessionCost;
import nz.co.norrivio.paymypark.purchases.CouponPurchaseValidator;
import nz.co.norrivio.paymypark.purchases.StartStopParkingStopper;
import nz.co.norrivio.paymypark.utils.Constants;
import nz.co.norrivio.paymypark.utils.Crashlytics;
import nz.co.norrivio.paymypark.utils.DateHelper;
import nz.co.norrivio.paymypark.utils.TimeHelper;

/**
 * Holds state between handleResponse and the dialog listeners, so one instance handles one reply
 * at a time; a second handleResponse call replaces the stored request, reply and callback that
 * open dialogs will use.
 */
public class UserFavoriteFacade {

    /**
     * Used to build every AlertDialog and to read the string resources appended to messages, so it
     * must be able to show dialogs.
     */
    private Context context;

    /**
     * Last reply passed to handleResponse; handleApprovedPurchase reads its Location from here
     * rather than from a parameter.
     */
    private OneClickPurchaseResponse response;

    /**
     * Last request passed to handleResponse.
     */
    private OneClickPurchaseRequest request;

    /**
     * Callback from the last handleResponse call; the Continue button in showWarningDialog uses
     * this field, so it must be set before that dialog is clicked.
     */
    private OnHandleResponseCallback callback;

    /**
     * Receives the outcome: either a final result, or a request with extra flags set that should
     * be sent to the server again.
     */
    public interface OnHandleResponseCallback {
        /**
         * Called with true when the reply's coupon part succeeded, and with false when there is no
         * approved purchase or, for favourites without a bay or area, when the transaction failed.
         */
        void onResult(boolean scanAgain);

        /**
         * The request passed here is the same object the caller sent, with flags such as
         * continuePurchase, addVehicle, movedAsked or monthShortAsked now set.
         */
        void onRequestAgain(OneClickPurchaseRequest request);
    }

    public UserFavoriteFacade(Context context) {
        this.context = context;
    }
    /**
     * Turns a server timestamp into a local clock time such as "5:30PM": the comms format is
     * rewritten to "HH:mm:ss dd-MM-yyyy", shifted from GMT to local time, parsed, then formatted
     * with "h:mma".
     */
    private String getDateStrAMPM(String endDate) {
        String endTimeStr = endDate;
        try {
            endTimeStr = DateHelper.convertCommsToStandard(endTimeStr);
            endTimeStr = DateHelper.convertGMTToLocal(endTimeStr);
            // Locale.ENGLISH fixes the month and AM/PM text so parsing and formatting do not
            // depend on the device language.
            Date endTimeDate = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy", Locale.ENGLISH).parse(endTimeStr);
            // "h:mma" gives a 12-hour time with no space or leading zero, so 17:30 becomes
            // "5:30PM" and 09:05 becomes "9:05AM".
            final SimpleDateFormat sdf = new SimpleDateFormat("h:mma", Locale.ENGLISH);
            endTimeStr = sdf.format(endTimeDate);
        } catch (ParseException e) {
            e.printStackTrace();
            // Fall back to the unconverted input
            return endDate;
        }
        return endTimeStr;
    }

    /**
     * Builds the body of the "Purchase modified" dialog, with one paragraph for each warning in
     * the list and a closing question. The start and end times come from the approved purchase and
     * are shown as local "h:mma" times. location is put into the sentences as typed, and the exact
     * value "Bay" (any case) picks the bay wording for RESULT_PMP_EXT.
     */
    private String getWarningText(OneClickPurchaseResponse resp, ArrayList<Object> warnings, SessionCost sessionCost, boolean usingMax, String location) {
        ApprovedPurchase approvedPurchase = resp.ApprovedResponse;
        SimpleDateFormat sdf = new SimpleDateFormat("h:mma", Locale.ENGLISH);

        SimpleDateFormat standardFormat = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy", Locale.ENGLISH);
        SimpleDateFormat commsFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

        String startStr = null, endStr = null;
        try {
            // The server dates arrive as "yyyy-MM-dd HH:mm:ss" and are reformatted to the
            // "HH:mm:ss dd-MM-yyyy" form that DateHelper.convertGMTToLocal takes.
            String startDateStr = standardFormat.format(commsFormat.parse(approvedPurchase.startDate));
            startDateStr = DateHelper.convertGMTToLocal(startDateStr);

            Date startTimeDate = standardFormat.parse(startDateStr);
            startStr = sdf.format(startTimeDate);

            String endDateStr = standardFormat.format(commsFormat.parse(approvedPurchase.endDate));
            endDateStr = DateHelper.convertGMTToLocal(endDateStr);

            Date endTimeDate = standardFormat.parse(endDateStr);
            endStr = sdf.format(endTimeDate);
        } catch (ParseException ex) {
            ex.printStackTrace();
            Crashlytics.logException(ex);
        }

        StringBuilder message = PaymentRequestHelper.startMessage("Requested purchase has been modified:\n");
        // Warnings are enum constants and are matched by identity with ==, so the list must hold
        // the Constants values themselves, not their ordinals.
        for (Object warning : warnings) {
            if (warning == Constants.StartStatus.RESULT_SOD) {
                message.append("- Parking will start at " + startStr + ", and your end time will be " + endStr + " for this " + location + ".");
            } else if (warning == Constants.StartStatus.RESULT_OTHER_EXT) {
                message.append("- There is a current meter purchase in progress for this " + location + ". Your parking will be queued to start when this ends at " + startStr + ".\n");
            } else if (warning == Constants.StartStatus.RESULT_PMP_EXT) {
                // equalsIgnoreCase would throw if location were null, so callers must pass a
                // location for this warning.
                if (location.equalsIgnoreCase("Bay")) {
                    message.append("- The current PayMyPark purchase for this bay has the same licence plate. Your parking will be queued to start when this ends at " + startStr + ".\n");
                } else {
                    message.append("- There is a current PayMyPark purchase for this area and rate. Your parking will be queued to start when this ends at " + startStr + ".\n");
                }
            } else if (warning == Constants.PeriodStatus.RESULT_PERIOD_INSUFFICIENT) {
                // Amounts use "%.2f" with Locale.ENGLISH so the decimal mark is always a point,
                // for example 3.5 prints as "3.50".
                message.append("- Parking selected is less than the minimum period. You will be charged the minimum amount ($")
                        .append(String.format(Locale.ENGLISH, "%.2f", approvedPurchase.netCost)).append(").\n");
            } else if (warning == Constants.PeriodStatus.RESULT_EOD || warning == Constants.PeriodStatus.RESULT_MAX_PERIOD) {
                if (warning == Constants.PeriodStatus.RESULT_EOD) {
                    message.append("- The length of your parking has been restricted by the end of available parking for this " + location);
                    if (usingMax) {
                        message.append(" The maximum end time of your parking will be " + endStr + "\n");
                    } else {
                        message.append(" Your parking will end at " + endStr + "\n");
                    }
                } else if (warning == Constants.PeriodStatus.RESULT_MAX_PERIOD) {
                    message.append("- The length of your parking has been restricted by the maximum period for this " + location + ".");
                    if (usingMax) {
                        message.append(" The maximum end time of your parking will be " + endStr + "\n");
                    } else {
                        message.append(" Your parking will end at " + endStr + "\n");
                    }
                }
                // This cost sentence follows both the end-of-day and maximum-period paragraphs;
                // the transaction fee is added only when a SessionCost is given, and
                // showWarningDialog passes null, so that path ends the sentence with ".".
                message.append("\nThe cost of your parking is now $")
                        .append(String.format(Locale.ENGLISH, "%.2f", approvedPurchase.netCost));
                if (sessionCost != null) {
                    message.append(PaymentRequestHelper.startMessage(" plus a transaction fee of $").append(
                            String.format(Locale.ENGLISH, "%.2f", sessionCost.adminCost)).append(".").toString());
                } else {
                    message.append(".");
                }
            } else if (warning == Constants.PeriodStatus.RESULT_RESTRICT_BY_BALANCE) {
                // Balance-limited purchases report the reduced cost and expiry, with the end time
                // converted through getDateStrAMPM; with no end date the expiry text stays empty.
                double netcost = approvedPurchase.netCost;
                String endDateStr = "";
                if (approvedPurchase.endDate != null) {
                    endDateStr = getDateStrAMPM(approvedPurchase.endDate);
                }
                // An organisation with a non-zero id is charged from its own balance; available
                // balance is balance minus escrow, so a balance of 20.00 with 5.50 in escrow shows
                // "($14.50)".
                if (approvedPurchase.organisation != null && approvedPurchase.organisation.id != 0) {
                    message.append(PaymentRequestHelper.startMessage("Your organisation's available balance ($")
                            .append(String.format(Locale.ENGLISH, "%.2f", (approvedPurchase.organisation.balance - approvedPurchase.organisation.escrow)))
                            .append(") is less than the maximum cost of purchase. The maximum will be reduced to suit your organisation's balance and your organisation will be charged $")
                            .append(String.format(Locale.ENGLISH, "%.2f", netcost)).append(". Your parking will expire at ")
                            .append(endDateStr).append(".").toString());
                } else {
                    message.append(PaymentRequestHelper.startMessage("Your available balance ($")
                            .append(String.format(Locale.ENGLISH, "%.2f", (approvedPurchase.balance - approvedPurchase.escrow)))
                            .append(") is less than the maximum cost of purchase. The maximum will be reduced to suit your balance and you will be charged $")
                            .append(String.format(Locale.ENGLISH, "%.2f", netcost)).append(". Your parking will expire at ")
                            .append(endDateStr).append(".").toString());
                }
            } else if (warning == Constants.PeriodStatus.RESULT_PREVIOUS_PARKING) {
                // For a previous-parking warning the server's own message follows a fixed heading
                // line.
                String periodName = "Max parking exceeded";
                message.append(periodName + "\n");
                message.append(approvedPurchase.message);
            }
        }
        // Every message ends with this question, because the dialog's Continue and Cancel buttons
        // answer it.
        return message.append("\nConfirm you want to continue?").toString();
    }

    /**
     * Handles the approved part of a reply for favourites with a bay or area; a null resp does
     * nothing. The GenStatus decides between a warning dialog, a failure dialog, a duplicate
     * notice or the start-stop stopper.
     */
    private void handleApprovedPurchase(OneClickPurchaseRequest request, ApprovedPurchase resp) {
        if (resp != null) {
            // Status fields are ints compared with enum ordinal(), so the Constants enums must
            // keep the same order as the server's numbering; reordering their constants changes
            // which branch runs.
            if (resp.status.GenStatus == Constants.GenStatus.RESULT_SUCCESS.ordinal()) {
                // A success whose end is not after its start, for example a start and end in the
                // same minute, is shown as an unknown failure and goes no further.
                if (TimeHelper.getMinutesDiff(resp.startDate, resp.endDate) <= 0) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setTitle("One Click Purchase Failed");
                    alertDialog.setIconAttribute(android.R.attr.alertDialogIcon);
                    alertDialog.setMessage("An unknown error occurred");
                    alertDialog.setNegativeButton("Ok", null);
                    AlertDialog alert11 = alertDialog.create();
                    alert11.show();
                    return;
                }
                // The else-if chain adds at most one warning, and start statuses are checked
                // before period statuses, so a reply with both a start and a period warning shows
                // only the start one.
                ArrayList<Object> warnings = new ArrayList<Object>();
                if (resp.status.StartStatus == Constants.StartStatus.RESULT_SOD.ordinal()) {
                    warnings.add(Constants.StartStatus.RESULT_SOD);
                } else if (resp.status.StartStatus == Constants.StartStatus.RESULT_OTHER_EXT.ordinal()) {
                    warnings.add(Constants.StartStatus.RESULT_OTHER_EXT);
                } else if (resp.status.StartStatus == Constants.StartStatus.RESULT_PMP_EXT.ordinal()) {
                    warnings.add(Constants.StartStatus.RESULT_PMP_EXT);
                } else if (resp.status.PeriodStatus == Constants.PeriodStatus.RESULT_PERIOD_INSUFFICIENT.ordinal()) {
                    warnings.add(Constants.PeriodStatus.RESULT_PERIOD_INSUFFICIENT);
                } else if (resp.status.PeriodStatus == Constants.PeriodStatus.RESULT_PERIOD_CLOSURE.ordinal()) {
                    warnings.add(Constants.PeriodStatus.RESULT_PERIOD_CLOSURE);
                } else if (resp.status.PeriodStatus == Constants.PeriodStatus.RESULT_RESTRICT_BY_BALANCE.ordinal()) {
                    warnings.add(Constants.PeriodStatus.RESULT_RESTRICT_BY_BALANCE);
                } else if (resp.status.PeriodStatus == Constants.PeriodStatus.RESULT_INITIALISED.ordinal() && resp.status.StartStatus == Constants.StartStatus.RESULT_OWNED_COUPON.ordinal()) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setIconAttribute(android.R.attr.alertDialogIcon);
                    alertDialog.setTitle("Parking not available");
                    alertDialog.setMessage("There is already fixed-period parking in progress for this vehicle and rate. Start-stop parking is not available until this has ended.");
                    PaymentRequestHelper.setButton(alertDialog, "Ok", null);
                    return;
                }
                // usingMax is always true on this path, so end-time sentences use the "maximum end
                // time" wording; with an empty list handleWarning shows nothing and no callback is
                // called.
                handleWarning(request, response, warnings, true, response.Location);
            } else if (resp.status.GenStatus == Constants.GenStatus.RESULT_TRANSACTION_FAILED.ordinal() || resp.status.GenStatus == Constants.GenStatus.RESULT_INTIALISED.ordinal()) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setTitle("Parking not available");
                alertDialog.setIconAttribute(android.R.attr.alertDialogIcon);
                alertDialog.setPositiveButton("Ok", null);
                if (resp.status.PeriodStatus == Constants.PeriodStatus.RESULT_FREE_PARKING.ordinal()) {
                    // The free-parking default adds a string resource after the location sentence.
                    alertDialog.setMessage(TextUtils.isEmpty(resp.message) ?
                            PaymentRequestHelper.startMessage("Parking is currently free for this ").append(response.Location).append(".")
                                    .append(context.getResources().getString(R.string.appendParkingText))
                                    .toString() : resp.message);
                } else if (resp.status.PeriodStatus == Constants.PeriodStatus.RESULT_PERIOD_EXCEEDED.ordinal()) {
                    alertDialog.setMessage(TextUtils.isEmpty(resp.message) ?
                            PaymentRequestHelper.buildMessage(
                                    PaymentRequestHelper.startMessage("Maximum parking period for this "),
                                    response.Location, " has been reached") : resp.message);
                } else if (resp.status.PeriodStatus == Constants.PeriodStatus.RESULT_NO_PARKING.ordinal()) {
                    alertDialog.setMessage(TextUtils.isEmpty(resp.message) ?
                            PaymentRequestHelper.startMessage("Parking is not currently available for this ").append(response.Location).toString() :
                            resp.message);
                } else if (resp.status.PeriodStatus == Constants.PeriodStatus.RESULT_INITIALISED.ordinal()) {
                    alertDialog.setMessage(TextUtils.isEmpty(resp.message) ?
                            getUnknownErrorMessage(context) :
                            resp.message);
                } else if (resp.status.PeriodStatus == Constants.PeriodStatus.RESULT_PERIOD_CLOSURE.ordinal()) {
                    // For a period closure the server message is used as given, even when empty.
                    alertDialog.setMessage(resp.message);
                } else if (resp.status.PeriodStatus == Constants.PeriodStatus.RESULT_EOD.ordinal()) {
                    alertDialog.setMessage(TextUtils.isEmpty(resp.message) ?
                            PaymentRequestHelper.buildMessage(PaymentRequestHelper.startMessage("Could not purchase parking for this "),
                                    response.Location, " : end of day has passed") :
                            resp.message);
                } else {
                    alertDialog.setMessage(getUnknownErrorMessage(context));
                }
                AlertDialog alert11 = alertDialog.create();
                alert11.show();
            } else if (resp.status.GenStatus == Constants.GenStatus.RESULT_DUPLICATE_PURCHASE.ordinal()) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setTitle("Duplicate purchase");
                alertDialog.setIconAttribute(android.R.attr.alertDialogIcon);
                alertDialog.setMessage("You already have a purchase for this coupon and vehicle");
                PaymentRequestHelper.setButton(alertDialog, "Ok", null);
            } else if (resp.status.GenStatus == Constants.GenStatus.RESULT_OPEN_ONDEMAND.ordinal()) {
                // For an open on-demand session, the stopper dialog is shown for the favourite's
                // licence plate so the running session can be handled.
                StartStopParkingStopper.showDialog(context, request.oneClickPurchase.userFavourite.getLicplate());
            }
        }
    }

    /**
     * Shared fallback text for failures with no usable server message, followed by a resource
     * string offering other methods.
     */
    private String getUnknownErrorMessage(Context context) {
        return PaymentRequestHelper.startMessage("Failed to validate parking details with server. Please try again later.\n\n")
                .append(context.getResources().getString(R.string.choose_other_method_text))
                .toString();
    }

    /**
     * Shows the warning dialog only when the list has entries; otherwise the reply ends with no
     * dialog and no callback.
     */
    private void handleWarning(OneClickPurchaseRequest request, OneClickPurchaseResponse response, ArrayList<Object> warnings, boolean usingMax, String location) {
        if (warnings.size() > 0) {
            showWarningDialog(request, response, warnings, usingMax, location);
        }
    }

    /**
     * Continue marks the request as confirmed and hands it back through the stored callback field;
     * Cancel just closes the dialog and leaves the request unchanged.
     */
    private void showWarningDialog(OneClickPurchaseRequest request, OneClickPurchaseResponse response, ArrayList<Object> warnings, boolean usingMax, String location) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setIconAttribute(android.R.attr.alertDialogIcon);
        alertDialog.setTitle("Purchase modified");
        alertDialog.setMessage(getWarningText(response, warnings, null, usingMax, location));
        alertDialog.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // continuePurchase tells the next request to accept the modified purchase instead
                // of returning the same warning again.
                request.oneClickPurchase.continuePurchase = true;
                callback.onRequestAgain(request);
            }
        });
        alertDialog.setNegativeButton("Cancel", null);
        AlertDialog alert11 = alertDialog.create();
        alert11.show();
    }

    /**
     * Adapts two Consumers into an OnHandleResponseCallback, so callers can pass lambdas;
     * resultConsumer gets onResult values and requestAgainConsumer gets resubmitted requests.
     */
    public void handleResponse(final OneClickPurchaseRequest clickRequest, final OneClickPurchaseResponse response, Consumer<Boolean> resultConsumer, Consumer<OneClickPurchaseRequest> requestAgainConsumer) {
        handleResponse(clickRequest, response, new OnHandleResponseCallback() {
            @Override
            public void onResult(boolean scanAgain) {
                resultConsumer.accept(scanAgain);
            }

            @Override
            public void onRequestAgain(OneClickPurchaseRequest request) {
                requestAgainConsumer.accept(request);
            }
        });
    }

    /**
     * Entry point for a reply: the checks run in a fixed order, and the first match decides the
     * outcome, so putting a status check earlier changes which dialog a reply gets.
     */
    public void handleResponse(final OneClickPurchaseRequest clickRequest, final OneClickPurchaseResponse resp, final OnHandleResponseCallback responseCallback) {
        // Fields are set before the null check, so even a null reply replaces the previous
        // request, reply and callback.
        this.request = clickRequest;
        this.response = resp;
        callback = responseCallback;

        // A null reply returns without calling the callback, so the caller gets no result for it.
        if (resp == null) {
            return;
        }

        CouponResponse couponResponse = resp.Coupon;
        // A successful coupon part wins over everything else and reports true before the approved
        // part is looked at.
        if (couponResponse != null) {
            if (couponResponse.status.GenStatus == Constants.GenStatus.RESULT_SUCCESS.ordinal()) {
                if (responseCallback != null) {
                    responseCallback.onResult(true);
                }
                return;
            }
        }

        // Without an approved purchase there is nothing to show, so the caller gets false.
        if (resp.ApprovedResponse == null) {
            if (responseCallback != null) {
                responseCallback.onResult(false);
            }
            return;
        }

        // A non-zero coupon id marks a coupon favourite, which has its own error handling; the
        // other statuses below apply only to favourites without a coupon.
        if (clickRequest.oneClickPurchase.userFavourite.getCouponId() != 0) {
            if (resp.ApprovedResponse.status.GenStatus == Constants.GenStatus.RESULT_VEHICLE_NOT_FOUND.ordinal()) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setTitle("One Click Purchase Failed");
                alertDialog.setIconAttribute(android.R.attr.alertDialogIcon);
                alertDialog.setMessage(resp.ApprovedResponse.message);
                alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Answering Yes asks the server to add the missing vehicle on the retry.
                        clickRequest.oneClickPurchase.addVehicle = true;

                        responseCallback.onRequestAgain(clickRequest);
                    }
                });
                alertDialog.setNeutralButton("Cancel", null);
                AlertDialog alert = alertDialog.create();
                alert.show();
            } else {
                // The Purchase carries only the coupon type so CouponPurchaseValidator knows which
                // coupon the error is about.
                Purchase purchase = new Purchase();
                purchase.couponTypeId = clickRequest.oneClickPurchase.userFavourite.getCouponId();
                CouponPurchaseValidator.handleError(
                        resp.ApprovedResponse,
                        context,
                        clickRequest.oneClickPurchase.userFavourite.getLicplate(),
                        null,
                        clickRequest.oneClickPurchase.userFavourite.getOrganisationId(), new CouponPurchaseValidator.CouponValidationSuccessCallback() {
                            @Override
                            public void onCouponPurchaseSuccess(ApprovedPurchase approvedPurchase, boolean fixedPeriod, boolean usePlusMonth) {
                                // monthShortAsked records that the short-month question was
                                // answered, and changeMonth carries the user's choice into the
                                // retried request.
                                clickRequest.oneClickPurchase.monthShortAsked = true;
                                clickRequest.oneClickPurchase.changeMonth = usePlusMonth;
                                if (responseCallback != null) {
                                    responseCallback.onRequestAgain(clickRequest);
                                }
                            }
                        },
                        purchase
                );
            }
        } else {
            // These GenStatus checks run before the bay or area check, so for example a bay
            // favourite with insufficient funds gets the top-up dialog, not
            // handleApprovedPurchase.
            if (resp.ApprovedResponse.status.GenStatus == Constants.GenStatus.RESULT_INVALID_PARAMETER.ordinal()) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setTitle("One Click Purchase Failed");
                alertDialog.setIconAttribute(android.R.attr.alertDialogIcon);
                alertDialog.setMessage("Invalid Parameter");
                PaymentRequestHelper.setButton(alertDialog, "Ok", null);
            } else if (resp.ApprovedResponse.status.GenStatus == Constants.GenStatus.RESULT_INSUFFICIENT_FUNDS.ordinal()) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setTitle("One Click Purchase Failed");
                alertDialog.setIconAttribute(android.R.attr.alertDialogIcon);
                alertDialog.setMessage(resp.ApprovedResponse.message);
                alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes opens top-up through the shared BaseActivity instance and does not
                        // resubmit the request.
                        BaseActivity.getInstance().goToTopUp();
                    }
                });
                alertDialog.setNegativeButton("Cancel", null);
                AlertDialog alert11 = alertDialog.create();
                alert11.show();
            } else if (resp.ApprovedResponse.status.GenStatus == Constants.GenStatus.RESULT_ASK_MOVED.ordinal()) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setTitle("");
                alertDialog.setIconAttribute(android.R.attr.alertDialogIcon);
                alertDialog.setMessage(resp.ApprovedResponse.message);
                // Both answers set movedAsked and resubmit; moved is sent as the text "True" or
                // "False", not as a boolean.
                alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clickRequest.oneClickPurchase.movedAsked = true;
                        clickRequest.oneClickPurchase.moved = "True";
                        responseCallback.onRequestAgain(clickRequest);
                    }
                });
                alertDialog.setNeutralButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clickRequest.oneClickPurchase.movedAsked = true;
                        clickRequest.oneClickPurchase.moved = "False";
                        responseCallback.onRequestAgain(clickRequest);
                    }
                });
                AlertDialog alert11 = alertDialog.create();
                alert11.show();
            } else if (resp.ApprovedResponse.status.GenStatus == Constants.GenStatus.RESULT_VEHICLE_NOT_FOUND.ordinal()) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setTitle("One Click Purchase Failed");
                alertDialog.setIconAttribute(android.R.attr.alertDialogIcon);
                alertDialog.setMessage(resp.ApprovedResponse.message);
                alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clickRequest.oneClickPurchase.addVehicle = true;

                        responseCallback.onRequestAgain(clickRequest);
                    }
                });
                alertDialog.setNeutralButton("Cancel", null);
                AlertDialog alert = alertDialog.create();
                alert.show();
            } else if (resp.ApprovedResponse.status.GenStatus == Constants.GenStatus.RESULT_CREDIT_CARD_EXPIRED.ordinal()) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setTitle("One Click Purchase Failed");
                alertDialog.setIconAttribute(android.R.attr.alertDialogIcon);
                alertDialog.setMessage(resp.ApprovedResponse.message);
                alertDialog.setPositiveButton("OK", null);
                AlertDialog alert = alertDialog.create();
                alert.show();
            } else if (clickRequest.oneClickPurchase.userFavourite.getBayAreaId() != 0) {
                handleApprovedPurchase(clickRequest, resp.ApprovedResponse);
            } else if (resp.ApprovedResponse.status.GenStatus == Constants.GenStatus.RESULT_TRANSACTION_FAILED.ordinal()) {
                if (responseCallback != null) {
                    responseCallback.onResult(false);
                }
            } else {
                // Any other status shows the server's message as a generic failure.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setTitle("One Click Purchase Failed");
                alertDialog.setIconAttribute(android.R.attr.alertDialogIcon);
                alertDialog.setMessage(resp.ApprovedResponse.message);
                alertDialog.setPositiveButton("Ok", null);
                AlertDialog alert = alertDialog.create();
                alert.show();
            }
        }
    }

    /**
     * Returns the callback stored by the last handleResponse call, or null if handleResponse has
     * not been called on this instance.
     */
    public static OnHandleResponseCallback getCallback(UserFavoriteFacade userFavoriteFacade) {
        return userFavoriteFacade.callback;
    }
}
