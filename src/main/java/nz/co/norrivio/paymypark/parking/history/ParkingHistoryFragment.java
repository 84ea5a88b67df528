/*
 * Shows the user's parking records fetched from a server for a date range that is held as two
 * strings, startDate and endDate, in the form "yyyy-MM-dd HH:mm:ss". onViewCreated sets the range
 * to the last seven days and loads it. After that, the period dialog or the calendar callbacks
 * rewrite those strings, and loadHistory sends them with a stored token. loadHistory then drops
 * records that are both hourly and ongoing, sorts the rest and switches between the loading,
 * empty, failure and list views. The filter dialog narrows what the adapter shows without fetching
 * again. The email-receipt path stores the chosen record in a field first, so the PDF can still be
 * built after a permission request returns.
 */
package nz.co.norrivio.paymypark.parking.history;

import app.sort.PurchaseDateComparator;
import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.archit.calendardaterangepicker.customviews.CalendarListener;
import com.archit.calendardaterangepicker.customviews.DateRangeCalendarView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.models.ParkingHistory;
import nz.co.norrivio.paymypark.utils.ADREvent;
import nz.co.norrivio.paymypark.utils.ADREventLogger;
import nz.co.norrivio.paymypark.utils.DateHelper;
import nz.co.norrivio.paymypark.utils.pdf.ParkingReceiptPDFGenerator;
import nz.co.norrivio.paymypark.widgets.ExpandableListAdapter;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A fragment listing the user's parking history.
 */
public class ParkingHistoryFragment extends Fragment implements ParkingHistoryListAdapter.OnItemClickListener, CalendarListener {
	/**
	 * Milliseconds in 24 hours (24 × 60 × 60 × 1000), used by selectLastDays to step back a number
	 * of days.
	 */
	private static final long DAY_MILLI_SECONDS = 86400000;
	private static final String DATE_FORMAT = "yyyy-MM-dd";

	/**
	 * Request code that links the permission request in onItemEmailReceiptClick to its branch in
	 * onRequestPermissionsResult.
	 */
	private static final int ACCESS_CODE = 101;

	@BindView(R.id.parking_history_list)
	public RecyclerView mListView;
	@BindView(R.id.no_parking_history)
	public TextView mTvNoHistory;
	@BindView(R.id.fail_block)
	public LinearLayout mFailBlock;
	@BindView(R.id.loading_block)
	public LinearLayout mLoadingBlock;
	@BindView(R.id.tv_loading)
	public TextView mTvLoadingText;

	/**
	 * The full list from the last successful load, after ongoing hourly records are removed; null
	 * until then. The filter dialog always works from this list, while the adapter may be showing
	 * a filtered subset.
	 */
	private ArrayList<ParkingHistory> mParkingHistoryList;
	private ParkingHistoryListAdapter mAdapter;

	/**
	 * Start and end bounds of the range, always stored as a day plus a time of day, and read by
	 * loadHistory and setDateRangeCalendarView.
	 */
	private String startDate;
	private String endDate;

	/**
	 * Only read in onCreateView, so it must be set before the view is created to have any effect.
	 */
	private boolean hideOptionsMenu;

	/**
	 * Record waiting for a receipt; kept in a field so generateReceipt can still reach it after a
	 * permission request.
	 */
	private ParkingHistory parkingHistoryToGenerate;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_filter, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_parking_history, container, false);
		ButterKnife.bind(this, view);
		// The filter and calendar menu only appears when hiding was not requested.
		if (!this.hideOptionsMenu) {
			setHasOptionsMenu(true);
		}
		initView();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Must come before loadHistory, which sends startDate and endDate as they stand.
		selectLastDays(7);

		loadHistory();
	}

	@Override
	public void onDateRangeSelected(Calendar startCalendar, Calendar endCalendar) {
		Date date1 = startCalendar.getTime();
		Date date2 = endCalendar.getTime();
		this.startDate = DateHelper.dateToString(date1, DATE_FORMAT) + " 00:00:00";
		this.endDate = DateHelper.dateToString(date2, DATE_FORMAT) + " 23:59:59";
	}

	@Override
	public void onFirstDateSelected(Calendar startCalendar) {
		Date date1 = startCalendar.getTime();
		this.startDate = DateHelper.dateToString(date1, DATE_FORMAT) + " 00:00:00";
		this.endDate = DateHelper.dateToString(date1, DATE_FORMAT) + " 23:59:59";
	}

	public boolean isHideOptionsMenu() {
		return hideOptionsMenu;
	}

	@Override
	public void onItemEmailReceiptClick(final ParkingHistory parkingHistoryToGenerate) {
		this.parkingHistoryToGenerate = parkingHistoryToGenerate;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int hasWRITEPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if (hasWRITEPermission != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ACCESS_CODE);

				return;
			}
		}
		generateReceipt();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_calendar) {
			openCalendarDialog();
		} else if (item.getItemId() == R.id.action_filter) {
			openFilterDialog();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case ACCESS_CODE: {
				// The result arrays can be empty when the permission request is interrupted, so
				// the length is checked before reading the first entry.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					generateReceipt();
				} else {
					Toast.makeText(getActivity(), "Please allow permission to access the receipt.", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@OnClick(R.id.retry_button)
	public void retry() {
		loadHistory();
	}

	public void setHideOptionsMenu(boolean hideOptionsMenu) {
		this.hideOptionsMenu = hideOptionsMenu;
	}

	/**
	 * Logs an analytics event and builds the PDF for parkingHistoryToGenerate as set by the last
	 * email-receipt click.
	 */
	private void generateReceipt() {
		ADREventLogger.getInstance().logEvent(new ADREvent("Parking_Receipt"));
		new ParkingReceiptPDFGenerator(getActivity(), this.parkingHistoryToGenerate).create();
	}

	private void initView() {
		mListView.setLayoutManager(new LinearLayoutManager(getContext()));
		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
		dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.parking_history_divider));
		mListView.addItemDecoration(dividerItemDecoration);
		mTvNoHistory.setVisibility(View.GONE);
		mFailBlock.setVisibility(View.GONE);

		// The single adapter created here is reused by both loadHistory and the filter dialog,
		// which only swap its list.
		mAdapter = new ParkingHistoryListAdapter();
		mAdapter.setOnItemClickListener(this);
		mListView.setAdapter(mAdapter);
	}

	private void selectLastDays(int days) {
		Date now = new Date();
		// For days = 7, the start is 7 × 86400000 ms before now, cut to that day at 00:00:00, and
		// the end is today at 23:59:59, so eight calendar days including today are covered. The
		// int times long product is computed as a long.
		Date date = new Date(now.getTime() - days * DAY_MILLI_SECONDS);
		String startTime = " 00:00:00";
		this.startDate = DateHelper.dateToString(date, DATE_FORMAT) + startTime;
		this.endDate = DateHelper.dateToString(now, DATE_FORMAT) + " 23:59:59";
	}

	private void showCustomisePeriodDialog() {
		AlertDialog.Builder alertDialogBuilder;

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View customTitle = inflater.inflate(R.layout.dialog_customise_period_picker_title, null);
		View view = inflater.inflate(R.layout.dialog_customise_period_picker, null);
		// Attaches this fragment as the calendar listener and preselects the current range before
		// the dialog is shown.
		setDateRangeCalendarView(view);

		// Show Dialog
		alertDialogBuilder = new AlertDialog.Builder(getActivity())
				.setCustomTitle(customTitle)
				.setView(view)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					// Loads with whatever range the calendar callbacks last wrote into startDate
					// and endDate.
					public void onClick(final DialogInterface dialog, int id) {
						loadHistory();
					}
				})
				.setNegativeButton("Cancel", null);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	private void setDateRangeCalendarView(View view) {
		DateRangeCalendarView calendarView = view.findViewById(R.id.calendar);
		calendarView.setCalendarListener(this);

		Calendar startCalendar = Calendar.getInstance();
		// Visible months run from 36 months back to one month ahead of today.
		startCalendar.add(Calendar.MONTH, -12 * 3);
		Calendar endCalendar = Calendar.getInstance();
		endCalendar.add(Calendar.MONTH, 1);
		calendarView.setVisibleMonthRange(startCalendar, endCalendar);
		// The current range strings are parsed back into calendars so the picker opens with them
		// already selected.
		calendarView.setSelectedDateRange(DateHelper.dataToCalendar(DateHelper.stringToDate(startDate, "yyyy-MM-dd HH:mm:ss")),
				DateHelper.dataToCalendar(DateHelper.stringToDate(endDate, "yyyy-MM-dd HH:mm:ss")));
		calendarView.setCurrentMonth(Calendar.getInstance());
	}

	/**
	 * flag shows or hides the loading block. A null text keeps the label it already has.
	 */
	private void setLoadingText(boolean flag, String text) {
		mLoadingBlock.setVisibility(flag ? View.VISIBLE : View.GONE);
		if (text != null) {
			mTvLoadingText.setText(text);
		}
	}

	/**
	 * Adds the record once if any sub-item equals fieldString. The contains check stops duplicates
	 * when one record matches in several groups. A null fieldString never matches, because
	 * String.equals(null) is false.
	 */
	private void setResultList(ArrayList<ParkingHistory> resultList, ExpandableListAdapter.DataTree<String, String> dataTree, ParkingHistory parkingHistory, String fieldString) {
		List<String> subItems = dataTree.getSubItems();
		for (String subItem : subItems) {
			if (subItem.equals(fieldString) && !resultList.contains(parkingHistory)) {
				resultList.add(parkingHistory);
			}
		}
	}

	/**
	 * A null message shows a dialog with only a title and an OK button.
	 */
	private void showResult(String strTitle, String strMessage) {
		new AlertDialog.Builder(getActivity()).setTitle(strTitle).setMessage(strMessage).setPositiveButton("OK", null).create().show();
	}

	/**
	 * Puts the screen into the loading state, hiding the list, empty text and failure block,
	 * before the asynchronous request. The token is null if none is stored.
	 */
	public synchronized void loadHistory() {
		setLoadingText(true, "Loading Parking History...");
		mListView.setVisibility(View.GONE);
		mTvNoHistory.setVisibility(View.GONE);
		mFailBlock.setVisibility(View.GONE);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
		String token = sp.getString("authentication_token", null);
		CommunicationsInterface.getCPInterface(getActivity()).getParkingHistory(token, 0, this.startDate, this.endDate, new Callback<List<ParkingHistory>>() {
			@Override
			public void success(final List<ParkingHistory> dataList, Response response) {
				setLoadingText(false, null);
				ArrayList<ParkingHistory> resultList = new ArrayList<>();
				// A null or empty response leaves resultList empty, which leads to the no-history
				// text.
				if (dataList != null && dataList.size() != 0) {
					for (ParkingHistory history : dataList) {
						if (history.isHourlyRate() && history.isOngoing()) {
							continue;
						}
						resultList.add(history);
					}
				}
				Collections.sort(resultList, PurchaseDateComparator.INSTANCE);
				// Replacing the full list also discards any filter applied earlier, because the
				// adapter gets this new list.
				mParkingHistoryList = resultList;
				if (mParkingHistoryList == null || mParkingHistoryList.size() == 0) {
					mTvNoHistory.setVisibility(View.VISIBLE);
				} else {
					mListView.setVisibility(View.VISIBLE);
					mAdapter.setHistoryList(mParkingHistoryList);
					mAdapter.notifyDataSetChanged();
				}
				ADREventLogger.getInstance().logEvent(new ADREvent("Parking_History"));
			}

			@Override
			public void failure(RetrofitError retrofitError) {
				setLoadingText(false, null);
				// The failure block holds the retry button, which calls loadHistory again with the
				// same range.
				mFailBlock.setVisibility(View.VISIBLE);
			}
		});
	}

	public void openCalendarDialog() {
		// Item indexes 0 to 3 map to 7, 30, 90 and 180 days. Index 4 opens the custom date-range
		// dialog instead of loading.
		final String[] items = {"Last One Week", "Last One Month", "Last Three Months", "Last Six Months", "Customise"};
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Please select a period")
				.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0:
								ParkingHistoryFragment.this.selectLastDays(7);
								ParkingHistoryFragment.this.loadHistory();
								dialog.dismiss();
								break;
							case 1:
								ParkingHistoryFragment.this.selectLastDays(30);
								ParkingHistoryFragment.this.loadHistory();
								dialog.dismiss();
								break;
							case 2:
								ParkingHistoryFragment.this.selectLastDays(90);
								ParkingHistoryFragment.this.loadHistory();
								dialog.dismiss();
								break;
							case 3:
								ParkingHistoryFragment.this.selectLastDays(180);
								ParkingHistoryFragment.this.loadHistory();
								dialog.dismiss();
								break;
							case 4:
								ParkingHistoryFragment.this.showCustomisePeriodDialog();
								dialog.dismiss();
								break;
							default:
								dialog.dismiss();
								break;
						}
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void openFilterDialog() {
		// Filtering needs a loaded, non-empty list; otherwise only a title dialog is shown.
		if (this.mParkingHistoryList != null && this.mParkingHistoryList.size() != 0) {
			ParkingHistoryFilterDialog dialog = new ParkingHistoryFilterDialog();
			dialog.setParkingHistoryList(this.mParkingHistoryList);
			dialog.setOnOkClickListener(new ParkingHistoryFilterDialog.OnClickListener() {
				public void onOkClick(List<ExpandableListAdapter.DataTree<String, String>> subjectItemsList) {
					// An empty or null selection leaves the adapter's current list unchanged.
					if (subjectItemsList != null && subjectItemsList.size() != 0) {
						ArrayList<ParkingHistory> resultList = new ArrayList<>();
						for (ExpandableListAdapter.DataTree<String, String> dataTree : subjectItemsList) {
							// Results across groups are a union, not an intersection. Choosing one
							// plate under Registration and one region under Region shows records
							// with that plate plus records in that region.
							for (ParkingHistory history : mParkingHistoryList) {
								if ("Registration".equals(dataTree.getGroupItem())) {
									setResultList(resultList, dataTree, history, history.licPlate);
								} else if ("Organisation".equals(dataTree.getGroupItem())) {
									setResultList(resultList, dataTree, history, history.getOrganisationName());
								} else if ("Region".equals(dataTree.getGroupItem())) {
									setResultList(resultList, dataTree, history, history.regionName);
								}
							}
						}

						// If nothing matched, the list already on screen stays as it is.
						if (resultList.size() != 0) {
							mAdapter.setHistoryList(resultList);
							mAdapter.notifyDataSetChanged();
						}
					}
				}
			});
			dialog.show(getFragmentManager(), "FILTER");
		} else {
			showResult("No Parking History", null);
		}
	}
}
