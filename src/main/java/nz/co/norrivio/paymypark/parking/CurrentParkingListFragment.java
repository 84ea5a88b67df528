/*
 * Shows the user's current parking sessions in a list and lets them stop a session or change its
 * plate. onResume starts a fifteen-second redraw timer, binds to the location foreground service
 * and calls loadCoupons, and onPause undoes each of these. loadCoupons checks connectivity and
 * asks CurrentParkingHelper to refresh. On success, initList filters and sorts the coupons,
 * installs a new adapter and may open a slide-to-stop dialog for an on-demand session. Stopping
 * goes through terminateParking, whose success path refreshes the balance and reloads the list; a
 * message to the switch-vehicle dialog's handler also reloads it.
 */
package nz.co.norrivio.paymypark.parking;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.app.LocationForegroundService;
import nz.co.norrivio.paymypark.communications.CouponPurchaseInterface;
import nz.co.norrivio.paymypark.communications.payments.TerminateParkingResponse;
import nz.co.norrivio.paymypark.models.Coupon;
import nz.co.norrivio.paymypark.models.CouponType;
import nz.co.norrivio.paymypark.models.Vehicle;
import nz.co.norrivio.paymypark.utils.BalanceHelper;
import nz.co.norrivio.paymypark.utils.Constants;
import nz.co.norrivio.paymypark.utils.CurrentParkingHelper;
import nz.co.norrivio.paymypark.utils.DateHelper;
import nz.co.norrivio.paymypark.utils.NetworkHelper;
import nz.co.norrivio.paymypark.utils.OrgUtils;
import nz.co.norrivio.paymypark.utils.ParkingHelper;
import nz.co.norrivio.paymypark.utils.VehicleHelper;

/**
 * Implements the adapter listener so that plate-edit taps inside a row reach onEditPlateClicked.
 */
public class CurrentParkingListFragment extends Fragment implements CurrentParkingListAdapter.CurrentParkingListAdapterListener
{
	/**
	 * Receives the coupon of a tapped row; the click handler calls it whenever an adapter is set.
	 */
	private OnCouponSelectedListener mCouponSelectedListener;

	public void setOnCouponSelectedListener(OnCouponSelectedListener listener)
	{
		mCouponSelectedListener = listener;
	}

	/**
	 * Replaced on every successful load and set to null on each failure path; the timer and the
	 * row click handler check it for null.
	 */
	private CurrentParkingListAdapter mCurrentCouponsListAdapter;

	public interface OnCouponSelectedListener
	{
		void onCouponSelected(Coupon coupon);
	}

	private ListView mCurrentParkingList;

	/**
	 * A cancelled Timer cannot be rescheduled, so onResume creates a new one each time and onPause
	 * cancels it.
	 */
	private Timer refreshTimer;

	/**
	 * Holds the most recent slide-to-stop dialog; it is dismissed before each load and on pause,
	 * and the timer refreshes its message while it is added.
	 */
	private SlideToStopParkingDialog mStopAlertDialog;

	private View rootView;

	/**
	 * Returns the unfiltered copy from the last successful load, or null before the first one.
	 */
	public List<Coupon> getAllCouponList()
	{
		return allCouponList;
	}

	/**
	 * Holds every coupon from the last refresh, including those that processCoupons leaves out of
	 * the shown list.
	 */
	private List<Coupon> allCouponList;

	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected; onSlideFinish skips the
	 * service while it is null.
	 */
	private LocationForegroundService mService = null;

	private boolean mBound = false;

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		mCurrentParkingList = (ListView)view.findViewById(R.id.coupon_list);
		mCurrentParkingList.setEmptyView(view.findViewById(R.id.no_current_parking));
		// Hides the empty and failure blocks until a load result decides which block to show.
		rootView.findViewById(R.id.no_current_parking).setVisibility(View.GONE);
		rootView.findViewById(R.id.fail_block).setVisibility(View.GONE);

		mCurrentParkingList.setOnItemClickListener(new ListView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
			{
				// The position indexes the adapter's filtered, sorted list rather than
				// allCouponList.
				if (mCurrentCouponsListAdapter != null)
					mCouponSelectedListener.onCouponSelected(mCurrentCouponsListAdapter.getItem(position));
			}
		});

		rootView.findViewById(R.id.retry_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Hides the failure block before reloading, so only the loading block shows during
				// the retry.
				rootView.findViewById(R.id.fail_block).setVisibility(View.GONE);
				loadCoupons();
			}
		});
	}

	private final ServiceConnection mServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Bound to the location service: get its instance from the binder
			LocationForegroundService.LocalBinder binder = (LocationForegroundService.LocalBinder)service;
			// Keeps the service so that a finished slide can stop its location updates for the
			// same coupon.
			mService = binder.getService();
			mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Clearing mBound lets the next onResume bind again.
			mService = null;
			mBound = false;
		}
	};



	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		getActivity().setTitle("Current parking");
		rootView = inflater.inflate(R.layout.fragment_current_parking_list, container, false);
		return rootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		refreshTimer = new Timer();
		// First run after one second, then every fifteen seconds; TimerTask runs on a background
		// thread, so the view work is posted to the UI thread.
		refreshTimer.scheduleAtFixedRate(new TimerTask()
		{
			@Override
			public void run()
			{
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Redraws rows from the same coupons without a network request.
						if (mCurrentCouponsListAdapter != null)
							mCurrentCouponsListAdapter.notifyDataSetChanged();

						if (mStopAlertDialog != null && mStopAlertDialog.isAdded())
							mStopAlertDialog.updateMessage();
					}
				});
			}
		}, 1000, 15000);

		// mBound is set as soon as the bind request succeeds, so onPause releases the binding even
		// before the connection completes.
		if (!mBound)
		{
			mBound = getActivity().bindService(new Intent(getActivity(), LocationForegroundService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each resume reloads from the server, so the list reflects changes made while paused.
		loadCoupons();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		refreshTimer.cancel();
		if (mBound)
		{
			getActivity().unbindService(mServiceConnection);
			mBound = false;
		}

		// Closes any open slide-to-stop dialog so it is not left showing over a paused fragment.
		dismissStartStopDialog();
	}

	/**
	 * Resets the view to the loading state, then either fails straight away when offline or waits
	 * for the helper's callback to call initList or the failure path.
	 */
	public synchronized void loadCoupons()
	{
		dismissStartStopDialog();
		rootView.findViewById(R.id.loading_block).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.fail_block).setVisibility(View.GONE);
		rootView.findViewById(R.id.no_current_parking).setVisibility(View.GONE);
		mCurrentParkingList.setVisibility(View.GONE);

		if (!NetworkHelper.checkInternetConnection(getActivity()))
		{
			handleListLoadFailure();
			// With no adapter, the timer stops redrawing stale rows and row taps are ignored.
			mCurrentCouponsListAdapter = null;
			return;
		}
		CurrentParkingHelper.getCurrentParkingList(getActivity(), new CurrentParkingHelper.CurrentParkingCallback()
		{
			@Override
			public void onCurrentParkingRefreshed()
			{
				// Reads the list through the one-argument overload only after the refresh has
				// reported success.
				initList(CurrentParkingHelper.getCurrentParkingList(getActivity()));
			}

			@Override
			public void onCurrentParkingRefreshFailed(String errMsg)
			{
				handleListLoadFailure();
				mCurrentCouponsListAdapter = null;
				mCurrentParkingList.setVisibility(View.GONE);
			}
		}, false);
	}

	/**
	 * Callers also set the adapter to null; the failure block holds the retry button wired in
	 * onViewCreated.
	 */
	private void handleListLoadFailure()
	{
		rootView.findViewById(R.id.loading_block).setVisibility(View.GONE);
		rootView.findViewById(R.id.fail_block).setVisibility(View.VISIBLE);
	}

	/**
	 * The filtered and sorted coupons shown in the list, also searched by showStarStopDialog.
	 */
	private List<Coupon> couponList;
	private void initList(List<Coupon> coupons)
	{
		// The refresh callback can arrive after the fragment has left its activity; returning here
		// avoids building views with no context.
		if (getActivity() == null)
			return;

		couponList = processCoupons(coupons);
		// Copied so allCouponList is a separate list instance from the one passed in.
		allCouponList = new ArrayList<Coupon>(coupons);

		mCurrentCouponsListAdapter = new CurrentParkingListAdapter(getActivity(), couponList);
		mCurrentCouponsListAdapter.setListener(this);

		mCurrentParkingList.setAdapter(mCurrentCouponsListAdapter);

		rootView.findViewById(R.id.loading_block).setVisibility(View.GONE);
		rootView.findViewById(R.id.fail_block).setVisibility(View.GONE);

		// An empty filtered list shows the no-current-parking block even when allCouponList has
		// coupons.
		if (couponList.size() == 0)
		{
			mCurrentParkingList.setVisibility(View.GONE);
			rootView.findViewById(R.id.no_current_parking).setVisibility(View.VISIBLE);
		}
		else
		{
			mCurrentParkingList.setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.no_current_parking).setVisibility(View.GONE);
			// Works on a copy and reassigns couponList, so the list the adapter already holds is
			// left unchanged.
			removeExpiredManualParkingTimers();
			showStarStopDialog();
		}
	}

	/**
	 * Any message reloads the list; an instance is handed to each SwitchVehicleDialog, and the
	 * private constructor limits creation to this fragment.
	 */
	public class SwitchDialogFragmentDismissHandler extends Handler
	{
		private SwitchDialogFragmentDismissHandler()
		{
		}

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			loadCoupons();
		}
	}

	// Keeps unextended regular coupons and manual timers that are still running
	private List<Coupon> processCoupons(List<Coupon> coupons)
	{
		ArrayList<Coupon> processedCoupons = new ArrayList<>();
		if (coupons != null)
		{
			for (Coupon coupon : coupons)
			{
				// Keeps a regular coupon only if it has not been extended, and keeps a manual
				// timer only while IN_PROGRESS. For example, an extended regular coupon or an
				// expired manual timer is dropped.
				if ((!coupon.isManualTimer && !coupon.alreadyExtended) || (coupon.isManualTimer && coupon.getState() == Coupon.State.IN_PROGRESS))
				{
					Log.d("CPLF", "Adding coupon " + coupon.receipt);
					processedCoupons.add(coupon);
				}
			}
		}
		// Uses Coupon's natural ordering, which the call requires Coupon to implement.
		Collections.sort(processedCoupons);
		return processedCoupons;
	}

	private void removeExpiredManualParkingTimers()
	{
		// Copying first keeps iterator removal off the list instance the adapter was given.
		List<Coupon> tempList = new ArrayList<>();
		tempList.addAll(couponList);
		Iterator<Coupon> iter = tempList.iterator();
		while (iter.hasNext())
		{
			Coupon coupon = iter.next();
			if (coupon.isManualTimer && coupon.getState() == Coupon.State.EXPIRED)
			{
				iter.remove();
			}
		}
		couponList = tempList;
	}

	/**
	 * Picks the first on-demand, unexpired coupon whose local start time is more than ten minutes
	 * past. It shows the dialog only when the saved dismissal time is unset or is itself over ten
	 * minutes old. Any exception from date conversion or from showing the dialog is printed, and
	 * no dialog appears.
	 */
	private void showStarStopDialog()
	{
		try
		{
			Coupon tmpCoupon = null;

			for (Coupon c : couponList)
			{
				// The converted string must match checkStartDate's pattern; if it does not,
				// parsing fails, false is returned and the coupon is skipped.
				String startDateTmp = DateHelper.convertGMTToLocal(DateHelper.convertCommsToStandard(c.startDate));

				if (c.getState() != Coupon.State.EXPIRED && c.onDemand && checkStartDate(startDateTmp))
				{
					tmpCoupon = c;
					break;
				}
			}

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// Example: if the saved time is 10:00:00, the dialog can appear again only after
			// 10:10:00.
			String lastSavedDate = preferences.getString("last_saved_cancel_date_dialog", null);

			if (tmpCoupon != null && (lastSavedDate == null || checkStartDate(lastSavedDate)))
			{
				mStopAlertDialog = new SlideToStopParkingDialog(new SlideToStopParkingDialog.SlideToStopInterface()
				{
					@Override
					public void onSlideFinish(Coupon coupon)
					{
						// Stops location tracking only when the service is tracking the same
						// coupon id, then terminates parking in every case.
						if (mService != null)
						{
							Coupon curCoupon = mService.getCoupon();
							if (curCoupon != null && coupon != null && curCoupon.id == coupon.id)
							{
								mService.removeLocationUpdates();
							}
						}
						terminateParking(coupon);
					}

					@Override
					public void onCancel()
					{

					}
				});

				Bundle args = new Bundle();
				// The dialog reads the chosen coupon from its arguments under this key.
				args.putParcelable("startStopCoupon", tmpCoupon);
				mStopAlertDialog.setArguments(args);

				mStopAlertDialog.show(getFragmentManager(), "StartStopDialog");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onEditPlateClicked(final Coupon coupon, final int mins)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// A missing region_id reads as 0; any coupon outside the saved region gets the
		// out-of-region dialog instead of the switch dialog.
		if (coupon.regionId == sharedPreferences.getInt("region_id", 0))
		{
			final CouponType couponType = ParkingHelper.getCouponWithId(getActivity(), coupon.couponTypeId, coupon.regionId);
			final List<Vehicle> vehicleList = VehicleHelper.getVehicleList(getActivity(), false, true);
			// An empty or missing cached vehicle list triggers a download before the switch dialog
			// opens.
			if (vehicleList == null || vehicleList.size() <= 0)
			{
				final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Downloading vehicles");
				VehicleHelper.refreshVehicleList(getActivity(), new VehicleHelper.DownloadCallback()
				{
					@Override
					public void onDownloadSuccess(List<Vehicle> vehicles)
					{
						progressDialog.dismiss();
						final SwitchVehicleDialog switchVehicleDialog = new SwitchVehicleDialog();
						// The handler reloads the list when the dialog sends it a message.
						switchVehicleDialog.setCouponDetails(coupon, couponType, new SwitchDialogFragmentDismissHandler());
						switchVehicleDialog.setChangePlateMinutes(mins);
						switchVehicleDialog.show(getFragmentManager(), "SWITCH_VEHICLE");
					}

					@Override
					public void onDownloadFail(String errorMessage)
					{
						progressDialog.dismiss();
						// On a failed download no dialog opens, so the plate stays as it was.
						Toast.makeText(getActivity(), "Failed to download available vehicle list", Toast.LENGTH_SHORT).show();
					}
				}, false, true);
			}
			else
			{
				SwitchVehicleDialog switchVehicleDialog = new SwitchVehicleDialog();
				switchVehicleDialog.setCouponDetails(coupon, couponType, new SwitchDialogFragmentDismissHandler());
				switchVehicleDialog.setChangePlateMinutes(mins);
				switchVehicleDialog.show(getFragmentManager(), "SWITCH_VEHICLE");
			}
		}
		else
		{
			CurrentParkingHelper.showCurrentParkingOutOfRegionDialog(getActivity(), coupon, "switching");
		}
	}

	// True when more than ten minutes have passed since the given time
	private boolean checkStartDate(String startDate)
	{
		Date startDateTime;
		try
		{
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy", Locale.ENGLISH);
			startDateTime = sdf.parse(startDate);

			Calendar cal = Calendar.getInstance();
			cal.setTime(startDateTime);
			cal.add(Calendar.MINUTE, 10);

			// The comparison is strict, so exactly ten minutes after the start still returns
			// false.
			return cal.getTime().compareTo(new Date()) < 0;
		} catch (Exception e)
		{
		}
		return false;
	}

	private void dismissStartStopDialog()
	{
		// The isAdded check skips a dialog that was never shown or has already been removed.
		if (mStopAlertDialog != null && mStopAlertDialog.isAdded())
			mStopAlertDialog.dismiss();
	}

	/**
	 * Stops parking for the coupon on the given list, as the Retry button of the stop-parking
	 * failure dialog does.
	 */
	public static void terminateParkingFromDialog(CurrentParkingListFragment fragment, Coupon coupon)
	{
		fragment.terminateParking(coupon);
	}

	private void terminateParking(final Coupon coupon)
	{
		// The progress dialog cannot be cancelled, so the user waits for one of the two callbacks.
		final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Stopping parking", false, false);
		CouponPurchaseInterface.terminateParking(getActivity(), coupon, new CouponPurchaseInterface.TerminateCallback()
		{
			@Override
			public void onCouponTerminateFailure(final int couponId, String error)
			{
				if (progressDialog != null && progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}

				// Dismisses the progress dialog first, then returns if the fragment has been
				// detached, so no dialog is built on a missing activity.
				if (getActivity() == null || !isAdded())
					return;

				// A server reply of "Already Terminated" counts as stopped: it refreshes the
				// balance and reloads instead of offering a retry.
				if (error != null && error.equals("Already Terminated"))
				{
					final AlertDialog.Builder alertdialog = new AlertDialog.Builder(getActivity());
					alertdialog.setTitle("Parking already stopped");
					alertdialog.setIcon(R.drawable.ic_tick);
					alertdialog.setPositiveButton("Ok", null);
					alertdialog.create().show();
					BalanceHelper.refreshBalance(getActivity(), null);
					loadCoupons();
					return;
				}

				// A null error means no server reply. In the dialog, the retry button calls
				// terminateParking again with the same coupon and the other button reloads the
				// list.
				if (error == null)
				{
					error = "Unable to stop parking: could not connect to server. Please check your internet connection and try again.";
				}
				else
				{
					error = "Unable to stop parking: " + error;
				}

				NetworkHelper.showNetworkFailureRetryDialog(getActivity(), "Stop parking failed", error,
						(dialog, which) -> terminateParking(coupon),
						(dialog, which) -> loadCoupons());
			}

			@Override
			public void onCouponTerminateSuccess(TerminateParkingResponse response)
			{
				if (progressDialog != null)
				{
					progressDialog.dismiss();
				}

				if (getActivity() == null || !isAdded())
					return;

				// The balance refresh and the reload happen before the status is read, so they run
				// for every returned status.
				BalanceHelper.refreshBalance(getActivity(), null);

				loadCoupons();

				// The numeric status is truncated to an int and compared with GenStatus ordinals,
				// so server codes must follow the enum's declaration order; for example, a status
				// of 2 matches the third constant.
				if ((new Double(response.status)).intValue() == Constants.GenStatus.RESULT_SUCCESS.ordinal())
				{
					final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
					alertDialog.setTitle("Parking stopped");
					alertDialog.setIcon(R.drawable.ic_tick);
					// A coupon with a positive organisationId words the refund as going to that
					// organisation's account, whose name comes from OrgUtils.
					if (coupon.organisationId > 0)
					{
						alertDialog.setMessage("Parking for " + coupon.licPlate + " has been stopped. " + OrgUtils.getNameForId(coupon.organisationId) + "'s account has been refunded $" + response.refundAmount + "." + response.getFreeMinutesText());
					}
					else
					{
						alertDialog.setMessage("Parking for " + coupon.licPlate + " has been stopped. Your account has been refunded $" + response.refundAmount + "." + response.getFreeMinutesText());
					}
					alertDialog.setPositiveButton("Ok", null);
					AlertDialog dialog = alertDialog.create();
					// The dialog cannot be dismissed by back or outside touch, so the refund
					// message must be acknowledged with Ok.
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
				}
				else if ((new Double(response.status)).intValue() == Constants.GenStatus.RESULT_LESS_THAN_MIN_PERIOD.ordinal())
				{
					final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
					alertDialog.setTitle("Unable to stop parking");
					alertDialog.setIconAttribute(android.R.attr.alertDialogIcon);
					alertDialog.setMessage("Parking for " + coupon.licPlate + " cannot be stopped: less than minimum period.");
					alertDialog.setPositiveButton("Ok", null);
					alertDialog.create().show();
				}
				else if ((new Double(response.status)).intValue() == Constants.GenStatus.RESULT_TRANSACTION_FAILED.ordinal() || (new Double(response.status)).intValue() == Constants.GenStatus.RESULT_INTIALISED.ordinal())
				{
					final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
					alertDialog.setTitle("Stop parking failed");
					alertDialog.setIconAttribute(android.R.attr.alertDialogIcon);
					alertDialog.setMessage("Unable to stop parking. Please try again from the website or contact help@company.example");
					alertDialog.setPositiveButton("Ok", null);
					alertDialog.create().show();
				}
			}
		});
	}

	/**
	 * Carries the current parking list to the buttons of its stop-parking failure dialog
	 * (app.parking.listener.CouponTerminateListener and CouponReloadListener), which stop the parking
	 * again or reload the list on it.
	 */
	public static class StopFailureDialogOwner {
		/**
		 * The fragment whose terminateParking and loadCoupons the dialog's buttons act on.
		 */
		public final CurrentParkingListFragment fragment;

		public StopFailureDialogOwner(CurrentParkingListFragment fragment) {
			this.fragment = fragment;
		}
	}
}
