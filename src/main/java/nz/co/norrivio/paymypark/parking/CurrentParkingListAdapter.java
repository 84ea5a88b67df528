/*
 * Binds each Coupon in the list to a reused current-parking row showing plate, description with
 * region, timer text, organisation block, a ring colour by state, a ringer mute toggle and an
 * edit-plate button. getView inflates a row only when none is recycled and caches its child views
 * in a ViewHolder stored as the view tag. It then rebinds every field on each call, so a recycled
 * row shows its new item. Edit-plate taps go to a listener set through setListener; with none set,
 * taps do nothing.
 */
package nz.co.norrivio.paymypark.parking;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.app.NotificationHelper;
import nz.co.norrivio.paymypark.models.Coupon;
import nz.co.norrivio.paymypark.utils.CurrentParkingHelper;
import nz.co.norrivio.paymypark.utils.OrgUtils;

public class CurrentParkingListAdapter extends ArrayAdapter<Coupon> {

	/**
	 * Caches the row's child views so findViewById runs only when a row is first inflated.
	 */
	public static class ViewHolder {
		public TextView timeRemaining;
		public TextView description;
		public TextView vehicleRegistration;
		public RelativeLayout timeRing;
		public LinearLayout orgBlock;
		public TextView orgLabel;
		public Button turnOffRingerButton;
		public Button editPlateButton;
	}

	/**
	 * Implemented by the host screen; secsAllowed is the value computed when the row was last
	 * bound, not at tap time.
	 */
	public interface CurrentParkingListAdapterListener {
		public void onEditPlateClicked(Coupon coupon, int secsAllowed);
	}

	private CurrentParkingListAdapterListener listener;

	public CurrentParkingListAdapter(Context context, List<Coupon> coupons) {
		super(context, 0, coupons);
	}

	/**
	 * The button is shown only when getChangePlateMins returns more than zero. If that call
	 * throws, visibility and the click handler are not set, so the button keeps whatever the
	 * recycled row last had.
	 */
	private void setEditPlateBtn(final Context context, Button btn,
			final Coupon coupon) {

		try {
			final int secsAllowed = CurrentParkingHelper
					.getChangePlateMins(context, coupon);
			if (secsAllowed > 0) {
				btn.setVisibility(View.VISIBLE);
			} else {
				btn.setVisibility(View.GONE);
			}

			// Captures this coupon and secsAllowed, replacing the handler left by the row's
			// earlier item.
			btn.setOnClickListener((v) -> {
				try {
					// listener is read at tap time, so calling setListener after rows are bound
					// still takes effect.
					if (listener != null) {
						listener.onEditPlateClicked(coupon, secsAllowed);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Check if an existing view is being reused, otherwise inflate the view

		final ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.list_row_current_parking, null);

			holder = new ViewHolder();

			holder.timeRemaining = (TextView) convertView
					.findViewById(R.id.time_remaining);

			holder.description = (TextView) convertView
					.findViewById(R.id.description);

			holder.vehicleRegistration = (TextView) convertView
					.findViewById(R.id.vehicle_registration);

			holder.timeRing = (RelativeLayout) convertView
					.findViewById(R.id.time_ring);

			holder.orgBlock = (LinearLayout) convertView
					.findViewById(R.id.orgblock);

			holder.orgLabel = (TextView) convertView.findViewById(R.id.orglabel);

			holder.turnOffRingerButton = (Button) convertView
					.findViewById(R.id.btn_turn_off_ringer);

			holder.editPlateButton = (Button) convertView
					.findViewById(R.id.btn_edit_licplate);

			// Set tag
			convertView.setTag(holder);
		} else {
			// Reuse holder
			holder = (ViewHolder) convertView.getTag();
		}

		// bound on every call so a recycled row toggles its current item
		holder.turnOffRingerButton
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Looks the item up by the position captured at bind time. The code reads
						// the stored mute flag, saves its inverse and redraws the icon at once
						// without waiting for a rebind: an unmuted coupon becomes muted and gets
						// the turn-off icon.
						Coupon clickedItem = getItem(position);
						boolean clickState = !NotificationHelper
								.getNotificationMuted(getContext(),
										clickedItem);
						NotificationHelper.setNotificationMuted(
								getContext(), clickedItem, clickState);

						if (clickState) {
							holder.turnOffRingerButton
									.setBackgroundResource(R.drawable.icon_turn_off_ringer);
						} else {
							holder.turnOffRingerButton
									.setBackgroundResource(R.drawable.icon_turn_on_ringer);
						}
					}
				});

		Coupon item = getItem(position);

		holder.vehicleRegistration.setText(item.licPlate);
		holder.description.setText(item.getDescription(getContext()) + "\n"
				+ item.regionName);

		// The QUEUED and EXPIRED cases below overwrite this with QUE or EXP.
		holder.timeRemaining.setText(item.getTimerText("H:mm", "short"));

		// update ringer icon
		holder.turnOffRingerButton
				.setBackgroundResource(NotificationHelper
						.getNotificationMuted(getContext(), item) ? R.drawable.icon_turn_off_ringer
						: R.drawable.icon_turn_on_ringer);

		setEditPlateBtn(getContext(), holder.editPlateButton, item);

		// An organisationId of zero or less hides the whole block.
		if( item.organisationId > 0 ){
			holder.orgBlock.setVisibility( View.VISIBLE );
			holder.orgLabel.setText( OrgUtils.getNameForId( item.organisationId ));
		}
		else{
			holder.orgBlock.setVisibility( View.GONE );
		}

		// over-ride button text based on state
		switch (item.getState()) {
		case QUEUED:
			holder.timeRing
					.setBackgroundResource(R.drawable.coupon_list_time_ring_blue);
			holder.timeRemaining.setText("QUE");
			holder.turnOffRingerButton.setVisibility(View.VISIBLE);
			break;
		case IN_PROGRESS:
			holder.timeRing
					.setBackgroundResource(R.drawable.coupon_list_time_ring_green);
			holder.turnOffRingerButton.setVisibility(View.VISIBLE);
			break;
		case EXPIRED:
			holder.timeRing
					.setBackgroundResource(R.drawable.coupon_list_time_ring_red);
			holder.timeRemaining.setText("EXP");
			holder.turnOffRingerButton.setVisibility(View.GONE);
			// force logic to clear old storage settings
			NotificationHelper.clearNotificationMuted(getContext(), item.id);
			break;
		}

		// Return the completed view to render on screen
		return convertView;
	}

	public void setListener(CurrentParkingListAdapterListener l) {
		listener = l;
	}
}
