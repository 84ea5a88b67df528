/*
 * Loads the signed-in user's top-up transactions for a date range and shows them grouped by
 * purchase day in an expandable list. On the first view, the range is set to the last 60 days and
 * loadHistory runs. loadHistory sends the stored authentication token and the startDate/endDate
 * strings to the server, keeps only dated transactions with a positive amount, groups them by
 * formatted day and gives the groups to TopupHistoryListAdapter. The calendar menu item opens a
 * period chooser. The preset periods rewrite the range and reload at once, while Customise opens a
 * range calendar whose listener callbacks overwrite the same two fields before its Ok reloads. A
 * receipt tap stores the transaction and, once storage permission is granted, possibly after the
 * runtime permission prompt returns, generates a PDF receipt for it.
 */
package nz.co.norrivio.paymypark.purchases;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.archit.calendardaterangepicker.customviews.CalendarListener;
import com.archit.calendardaterangepicker.customviews.DateRangeCalendarView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.communications.dto.EmailReceiptRequest;
import nz.co.norrivio.paymypark.models.Status;
import nz.co.norrivio.paymypark.models.TopupHistory;
import nz.co.norrivio.paymypark.models.TopupTransaction;
import nz.co.norrivio.paymypark.utils.ADREvent;
import nz.co.norrivio.paymypark.utils.ADREventLogger;
import nz.co.norrivio.paymypark.utils.Constants;
import nz.co.norrivio.paymypark.utils.DateHelper;
import nz.co.norrivio.paymypark.utils.FormHelper;
import nz.co.norrivio.paymypark.utils.pdf.TopUpReceiptPDFGenerator;
import nz.co.norrivio.paymypark.widgets.ExpandableListAdapter;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TopupHistoryFragment extends Fragment
        implements CalendarListener, TopupHistoryListAdapter.OnItemClickListener {

    /**
     * Assigned by ButterKnife.bind in onCreateView through TopupHistoryFragment_ViewBinding, so
     * these views are null before that call and must not be touched earlier.
     */
    @BindView(R.id.topup_history_list)
    public RecyclerView mListView;
    @BindView(R.id.no_topup_history)
    public TextView mTvNoHistory;
    @BindView(R.id.fail_block)
    public LinearLayout mFailBlock;
    @BindView(R.id.loading_block)
    public LinearLayout mLoadingBlock;
    @BindView(R.id.tv_loading)
    public TextView mTvLoadingText;

    /**
     * Range bounds kept as "yyyy-MM-dd HH:mm:ss" strings, with the start always at 00:00:00 and
     * the end at 23:59:59. They are sent verbatim to the server and parsed back with that pattern
     * by setDateRangeCalendarView, so the format must stay in step.
     */
    private String startDate, endDate;
    private TopupHistoryListAdapter mAdapter;
    /**
     * Must be set through setHideOptionsMenu before onCreateView runs. When true,
     * setHasOptionsMenu is never called, so the calendar menu and its period chooser are not
     * reachable from this fragment.
     */
    private boolean hideOptionsMenu;
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    /**
     * The long literal 1000l makes the whole constant long, so multiplying it by days stays in
     * long arithmetic. For example, 180 days gives 15,552,000,000 ms, which is beyond the int
     * range.
     */
    private static final long DAY_MILLI_SECONDS = 24 * 60 * 60 * 1000l;
    /**
     * Request code that ties the requestPermissions call in onItemEmailReceiptClick to the check
     * in onRequestPermissionsResult.
     */
    private static final int ACCESS_CODE = 101;
    /**
     * Holds the tapped transaction while the permission prompt is open, because generateReceipt
     * reads it from here and not from a parameter.
     */
    private TopupTransaction topUpTransactionToGenerate;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_filter, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_topup_history, container, false);

        ButterKnife.bind(this, rootView);

        // Without this call the menu callbacks below never run for this fragment.
        if (!hideOptionsMenu) {
            setHasOptionsMenu(true);
        }

        // Must come after the bind, because initView dereferences the bound views.
        initView();

        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        //hide the filter action
        menu.findItem(R.id.action_filter).setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the calendar item is handled here; every item still goes on to super.
        if (item.getItemId() == R.id.action_calendar) {
            openCalendarDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDateRangeSelected(Calendar startDate, Calendar endDate) {
        Date start = startDate.getTime();
        Date end = endDate.getTime();
        this.startDate = DateHelper.dateToString(start, DATE_FORMAT) + " " + "00:00:00";
        this.endDate = DateHelper.dateToString(end, DATE_FORMAT) + " " + "23:59:59";
    }

    @Override
    public void onFirstDateSelected(Calendar startDate) {
        Date date = startDate.getTime();
        this.startDate = DateHelper.dateToString(date, DATE_FORMAT) + " " + "00:00:00";
        this.endDate = DateHelper.dateToString(date, DATE_FORMAT) + " " + "23:59:59";
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == ACCESS_CODE) {
            // An empty grantResults array, which happens when the request is interrupted, is
            // treated the same as a denial.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                generateReceipt();
            } else {
                Toast.makeText(getActivity(), "Please allow permission to access the receipt.",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Gives the fields a value before the first load; without this call startDate and endDate
        // would still be null when loadHistory sends them.
        selectLastDays(60);

        loadHistory();
    }

    @Override
    public void onItemEmailReceiptClick(TopupTransaction result) {
        topUpTransactionToGenerate = result;
        // Runtime permission checks only apply from API 23 (M). Older devices skip straight to
        // generateReceipt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ACCESS_CODE);
            // Generation resumes in onRequestPermissionsResult once the user answers the prompt.
            return;
        }

        generateReceipt();
    }

    @Override
    public void onItemClick(TopupTransaction result) {
        Intent intent =
                new Intent(getActivity(), TopupHistoryDetailActivity.class);
        // The detail screen reads the transaction back under the key "transaction".
        intent.putExtra("transaction", result);
        this.startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void setHideOptionsMenu(boolean hideOptionsMenu) {
        this.hideOptionsMenu = hideOptionsMenu;
    }

    private void generateReceipt() {
        ADREventLogger.getInstance().logEvent(new ADREvent("TopUp_Receipt"));
        // Reads topUpTransactionToGenerate, so that field must be set first, which
        // onItemEmailReceiptClick does.
        new TopUpReceiptPDFGenerator(getActivity(), topUpTransactionToGenerate).create();
    }

    private void initView() {
        mListView.setLayoutManager(new LinearLayoutManager(this.getContext()));
        // Empty and failure messages start hidden; loadHistory decides which block to show.
        mTvNoHistory.setVisibility(View.GONE);
        mFailBlock.setVisibility(View.GONE);
        mAdapter = new TopupHistoryListAdapter(this.getActivity());
        // Routes both row taps and receipt-link taps from the adapter back to this fragment.
        mAdapter.setOnItemClickListener(this);
        mListView.setAdapter(mAdapter);
    }

    /**
     * Sets the date range to the last <code>days</code> days
     *
     * @param days
     */
    private void selectLastDays(int days) {
        Date endDate = new Date();
        // The start is days × 24 hours before now. Formatting drops the time of day, so the range
        // runs from the start of that day to the end of today. For example, days=7 called on day
        // 10 gives day 3 at 00:00:00 through day 10 at 23:59:59.
        Date startDate = new Date(endDate.getTime() - DAY_MILLI_SECONDS * days);
        this.startDate =
                DateHelper.dateToString(startDate, DATE_FORMAT) + " " + "00:00:00";
        this.endDate =
                DateHelper.dateToString(endDate, DATE_FORMAT) + " " + "23:59:59";
    }

    /**
     * Create an email dialog
     *
     * @param result The transaction to be sent
     */
    private void sendEmail(final TopupTransaction result) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The email field is prefilled from the "emailAddress" preference when one is stored.
        final View dialogView = inflater.inflate(R.layout.dialog_email_receipt, null);
        final EditText emailField = (EditText) dialogView.findViewById(R.id.et_email_address);
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        String defaultEmail = sharedPreferences.getString("emailAddress", null);
        emailField.setText(defaultEmail);

        AlertDialog mDialog = new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .setTitle("Send receipt")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        InputMethodManager imm =
                                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The keyboard is hidden before any toast or network call so it does not
                        // cover the result.
                        imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
                        String emailAddr = emailField.getText().toString();
                        // An empty or malformed address shows a toast and sends nothing. The
                        // dialog has already been dismissed by the button, so the user must open
                        // it again.
                        if (emailAddr == null || emailAddr.length() == 0 ||
                                !FormHelper.isValidEmail(emailAddr)) {
                            Toast.makeText(getActivity(), "Please type a valid email address",
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        EmailReceiptRequest emailReceiptRequest = new EmailReceiptRequest();
                        emailReceiptRequest.email = emailAddr;
                        emailReceiptRequest.regionId = 0;
                        // The server receipt key is the receipt and the transaction reference
                        // joined by an underscore, for example "R100_T42".
                        emailReceiptRequest.receipt = result.getReceipt() + "_" +
                                result.getTransactionReference();

                        CommunicationsInterface communicationsInterface =
                                CommunicationsInterface.getCPInterface(getActivity());
                        communicationsInterface.emailReceipt(emailReceiptRequest, new Callback<Status>() {
                            @Override
                            public void success(Status status, Response response) {
                                // Success only when GenStatus equals the ordinal of
                                // RESULT_SUCCESS; any other status value is reported as a failure,
                                // the same as a network error.
                                if (status.GenStatus == Constants.GenStatus.RESULT_SUCCESS.ordinal()) {
                                    showResult("Receipt sent successfully", null);
                                } else {
                                    showResult("Receipt sent failed", null);
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                showResult("Receipt sent failed", null);
                            }
                        });
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
        mDialog.show();
    }

    private void setDateRangeCalendarView(View dialogView) {
        // The calendar spans 36 months back to one month ahead. It is preselected by parsing the
        // current field strings back into Calendars, and its selections call onDateRangeSelected
        // and onFirstDateSelected on this fragment.
        DateRangeCalendarView calendar = (DateRangeCalendarView) dialogView.findViewById(R.id.calendar);
        calendar.setCalendarListener(this);
        Calendar firstMonth = Calendar.getInstance();
        firstMonth.add(Calendar.MONTH, -36);
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, 1);
        calendar.setVisibleMonthRange(firstMonth, lastMonth);

        calendar.setSelectedDateRange(DateHelper.dataToCalendar(
                DateHelper.stringToDate(startDate, "yyyy-MM-dd HH:mm:ss")),
                DateHelper.dataToCalendar(DateHelper.stringToDate(endDate,
                        "yyyy-MM-dd HH:mm:ss")));

        calendar.setCurrentMonth(Calendar.getInstance());
    }

    private void setLoadingText(boolean loading, String message) {
        // A null message leaves the previous loading text in place.
        mLoadingBlock.setVisibility(loading ? View.VISIBLE : View.GONE);

        if (message != null) {
            mTvLoadingText.setText(message);
        }
    }

    private void showCustomisePeriodDialog() {
        // Cancel skips the reload, but any range already picked in the calendar has been written
        // to startDate/endDate by the listener and is used by the next load.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogTitle =
                inflater.inflate(R.layout.dialog_customise_period_picker_title, null);
        View dialogView = inflater.inflate(R.layout.dialog_customise_period_picker, null);
        setDateRangeCalendarView(dialogView);
        AlertDialog mDialog = new AlertDialog.Builder(getActivity())
                .setCustomTitle(dialogTitle)
                .setView(dialogView)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reloads with whatever range the calendar callbacks last stored.
                        loadHistory();
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
        mDialog.show();
    }

    private void showResult(String title, String message) {
        AlertDialog mDialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .create();
        mDialog.show();
    }

    /**
     * Hides the list, the empty text and the failure block and shows the loading text, then starts
     * the request. The token is read fresh from default preferences on each call and passed on
     * even when it is missing. The result arrives later in success or failure, which decide the
     * visible block.
     */
    public synchronized void loadHistory() {

        setLoadingText(true, "Loading Topup History...");
        mListView.setVisibility(View.GONE);
        mTvNoHistory.setVisibility(View.GONE);
        mFailBlock.setVisibility(View.GONE);
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this.getContext());
        String token = sharedPreferences.getString("authentication_token", null);
        CommunicationsInterface communicationsInterface =
                CommunicationsInterface.getCPInterface(getActivity());
        communicationsInterface.getUserAccountHistory(token, startDate, endDate, new Callback<TopupHistory>() {
            @Override
            public void success(TopupHistory result, Response response) {
                // Any exception while building the list shows the failure block. The loading block
                // is hidden first.
                try {
                    TopupHistoryFragment.this.setLoadingText(false, null);
                    List<ExpandableListAdapter.DataTree<String, TopupTransaction>> dataTrees =
                            new ArrayList<>();
                    // A transaction is kept only when it has a purchase date and a net amount
                    // above zero. A refund or zero amount, such as "0.00" or "-5", is skipped, and
                    // so is an unparsable amount, which counts as zero.
                    for (TopupTransaction item : result.getTransactions()) {
                        double netAmount = 0;
                        try {
                            netAmount = Double.parseDouble(item.getNetAmount());
                        } catch (NumberFormatException e) {
                            // an unparsable amount counts as zero
                        }
                        String date = item.getPurchaseDate();
                        if (!TextUtils.isEmpty(date) && netAmount > 0) {
                            // Purchase dates come as "HH:mm:ss dd-MM-yyyy" and are relabelled as
                            // weekday, day, short month and year, so every time on the same day
                            // maps to one group label.
                            Date d = DateHelper.stringToDate(date, "HH:mm:ss dd-MM-yyyy");
                            String formattedDate = DateHelper.dateToString(d, "EEE dd MMM yyyy");
                            // Groups keep the order in which their first transaction appears in
                            // the server list, and each label is looked up by a linear scan.
                            ExpandableListAdapter.DataTree<String, TopupTransaction> dataTree =
                                    findData(dataTrees, formattedDate);
                            if (dataTree == null) {
                                List<TopupTransaction> subItems = new ArrayList<>();
                                subItems.add(item);
                                dataTrees.add(new ExpandableListAdapter.DataTree<>(formattedDate, subItems));
                            } else {
                                List<TopupTransaction> subItems = dataTree.getSubItems();
                                // The duplicate check relies on TopupTransaction.equals and only
                                // applies to groups that already exist.
                                if (!subItems.contains(item)) {
                                    subItems.add(item);
                                }
                            }
                        }
                    }

                    // When nothing survives the filter, the list stays hidden and the no-history
                    // text is shown instead.
                    if (dataTrees.size() > 0) {
                        mListView.setVisibility(View.VISIBLE);
                        mAdapter.setData(dataTrees);
                        mAdapter.notifyDataSetChanged();
                    } else {
                        mTvNoHistory.setVisibility(View.VISIBLE);
                    }
                    ADREventLogger.getInstance().logEvent(new ADREvent("Topup_History"));
                } catch (Exception e) {
                    // errors while building the list show the failure block
                    mListView.setVisibility(View.GONE);
                    // The loading block was already hidden at the top of the try, so only the
                    // failure block remains visible.
                    mTvNoHistory.setVisibility(View.GONE);
                    mFailBlock.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // The list and the empty text were hidden when the load began, so only the failure
                // block shows.
                setLoadingText(false, null);
                mFailBlock.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Returns the first group whose label equals formattedDate, or null when either argument is
     * null or no label matches, which tells the caller to start a new group.
     */
    private ExpandableListAdapter.DataTree<String, TopupTransaction> findData(List<ExpandableListAdapter.DataTree<String, TopupTransaction>> dataTrees,
                                                                              String formattedDate) {
        if (dataTrees == null || formattedDate == null) {
            return null;
        }

        for (ExpandableListAdapter.DataTree<String, TopupTransaction> dataTree : dataTrees) {
            if (dataTree.getGroupItem().equals(formattedDate)) {
                return dataTree;
            }
        }

        return null;
    }

    public void openCalendarDialog() {
        // The presets map to 7, 30, 90 and 180 days. Each one rewrites the range, reloads and
        // closes the chooser. Customise closes the chooser and opens the calendar dialog without
        // reloading. No option is pre-checked (-1).
        CharSequence[] items = new CharSequence[5];
        items[0] = "Last One Week";
        items[1] = "Last One Month";
        items[2] = "Last Three Months";
        items[3] = "Last Six Months";
        items[4] = "Customise";

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle("Please select a period")
                .setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: {  // 1 week
                                selectLastDays(7);
                                loadHistory();
                                dialog.dismiss();
                                break;
                            }

                            case 1: {
                                selectLastDays(30);
                                loadHistory();
                                dialog.dismiss();
                                break;
                            }
                            case 2: {
                                selectLastDays(90);
                                loadHistory();
                                dialog.dismiss();
                                break;
                            }
                            case 3: {
                                selectLastDays(180);
                                loadHistory();
                                dialog.dismiss();
                                break;
                            }
                            case 4: {
                                showCustomisePeriodDialog();
                                dialog.dismiss();
                                break;
                            }
                            default: {
                                dialog.dismiss();
                                break;
                            }
                        }
                    }
                }).create();
        dialog.show();
    }
}
