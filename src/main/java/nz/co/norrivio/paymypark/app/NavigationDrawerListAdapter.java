/*
 * Fills the navigation drawer from one of four pairs of title and icon arrays, chosen from saved
 * preferences, and draws each row with a white-tinted icon and title. A stored authentication
 * token picks the account set over the casual set, and the occupancy flag or a non-empty map URL
 * picks the full set over the no-occupancy set. The buy-parking row shows balance minus escrow,
 * and the Timer row shows the host activity's countdown text while the free-park countdown runs.
 * setSelectedItem records the one highlighted row and redraws.
 */
package nz.co.norrivio.paymypark.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.common.util.PaymentRequestHelper;

import java.util.Locale;

import nz.co.norrivio.paymypark.PayMyParkApplication;
import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.utils.NumberHelper;

public class NavigationDrawerListAdapter extends ArrayAdapter<String> {

    private Context context;
    private LayoutInflater mInflater;
    /**
     * Starts at 0, so the first row is highlighted until setSelectedItem is called.
     */
    private int selectedPosition;
    /**
     * Parallel to mNavOptionIcons: getView uses one position to index both, so the icon array must
     * be at least as long as the titles.
     */
    private String[] mNavOptions;
    private TypedArray mNavOptionIcons;

    public NavigationDrawerListAdapter(Context context){
        super(context, R.layout.list_row_nav_drawer);
        this.context = context;
        setupOptions(context);
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Example: with no token, occupancy false and map_url empty, the casual_no_occupancy arrays
     * are used.
     */
    private void setupOptions(Context context){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        Boolean occupancy = settings.getBoolean("region_occupancy_available", false);
        if(settings.getString("authentication_token", null) == null){
            if(occupancy || !settings.getString("map_url", "").equals("")) {
                mNavOptions = context.getResources().getStringArray(R.array.nav_items_casual);
                mNavOptionIcons = context.getResources().obtainTypedArray(R.array.nav_icons_casual);
            } else {
                mNavOptions = context.getResources().getStringArray(R.array.nav_items_casual_no_occupancy);
                mNavOptionIcons = context.getResources().obtainTypedArray(R.array.nav_icons_casual_no_occupancy);
            }
        } else {
            if(occupancy || !settings.getString("map_url","").equals("")) {
                mNavOptions = context.getResources().getStringArray(R.array.nav_items_account);
                mNavOptionIcons = context.getResources().obtainTypedArray(R.array.nav_icons_account);
            } else {
                mNavOptions = context.getResources().getStringArray(R.array.nav_items_account_no_occupancy);
                mNavOptionIcons = context.getResources().obtainTypedArray(R.array.nav_icons_account_no_occupancy);
            }
        }

        // Adding the titles gives the adapter its row count, while getView reads titles from
        // mNavOptions by position.
        for(String title : mNavOptions)
            add(title);
    }

    private void showBalanceUnderBuy(String title, View view){
        // Balance is shown only to logged-in users, on the row whose title matches
        // buy_parking_nav.
        if(title.equals(context.getString(R.string.buy_parking_nav)) && PreferenceManager.getDefaultSharedPreferences(context).getString("authentication_token", null) != null) {
            TextView balance = (TextView) view.findViewById(R.id.buy_parking_balance);
            view.findViewById(R.id.timer_details).setVisibility(View.GONE);

            balance.setVisibility(View.VISIBLE);
            // Both values are stored as strings, defaulting to "0.00". Example: balance "12.50"
            // and escrow "3.00" give 9.50, which is below 10, so the row shows "Low Balance:
            // $9.50" in bold red.
            double balanceInCents = NumberHelper.parseDoubleTL(PreferenceManager.getDefaultSharedPreferences(context).getString("balance", "0.00"))
                    - NumberHelper.parseDoubleTL(PreferenceManager.getDefaultSharedPreferences(context).getString("escrow", "0.00"));

            if (balanceInCents < 10) {
                balance.setText(PaymentRequestHelper.builder("Low Balance: $").append(String.format(Locale.ENGLISH, "%.2f", balanceInCents)).toString());
                balance.setTextColor(context.getResources().getColor(R.color.iconic_red));
                balance.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                balance.setText(PaymentRequestHelper.builder("Balance: $").append(String.format(Locale.ENGLISH, "%.2f", balanceInCents)).toString());
                balance.setTextColor(context.getResources().getColor(R.color.nav_drawer_text_color));
                balance.setTypeface(Typeface.DEFAULT);
            }
        } else if(title.contentEquals("Timer")){
            TextView timerDetails = (TextView) view.findViewById(R.id.timer_details);
            view.findViewById(R.id.buy_parking_balance).setVisibility(View.GONE);

            if (((PayMyParkApplication)getContext().getApplicationContext()).getFreeParkCountdownHelper().isRunning()){
                timerDetails.setVisibility(View.VISIBLE);
                // Needs the adapter's context to be a BaseActivity.
                timerDetails.setText(((BaseActivity)getContext()).eventCountdownTimerUpdate);
                timerDetails.setTextColor(context.getResources().getColor(R.color.nav_drawer_text_color));
            } else {
                timerDetails.setVisibility(View.GONE);
            }
        } else {
            // Recycled rows can carry visible extras from an earlier row, so rows other than these
            // two hide both.
            view.findViewById(R.id.buy_parking_balance).setVisibility(View.GONE);
            view.findViewById(R.id.timer_details).setVisibility(View.GONE);
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as is; the code below sets its text, visibility, colours and
        // background again each time.
        if (convertView == null){
            convertView = mInflater.inflate(R.layout.list_row_nav_drawer, null);
        }

        String title = mNavOptions[position];
        boolean isItemSelected = (selectedPosition == position);

        TextView txtTitle = (TextView) convertView.findViewById(R.id.nav_title); // title
        txtTitle.setText(title);

        txtTitle.setSelected(isItemSelected);
        ImageView imgIcon = (ImageView) convertView.findViewById(R.id.nav_icon); // icon

        Drawable icon = getContext().getResources().getDrawable(mNavOptionIcons.getResourceId(position, 0));

        showBalanceUnderBuy(title, convertView);

        // Tint the icon and title white
        icon.mutate().setColorFilter(getContext().getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        txtTitle.setTextColor(getContext().getResources().getColor(R.color.white));

        // The background is cleared on rows that are not selected, so a recycled view that was
        // once highlighted does not stay blue.
        if(isItemSelected) {
            convertView.setBackgroundColor(getContext().getResources().getColor(R.color.iconic_blue));
        }else{
            convertView.setBackgroundDrawable(null);
        }

        imgIcon.setImageDrawable(icon);
        imgIcon.setSelected(isItemSelected);

        return convertView;
    }

    /**
     * notifyDataSetChanged redraws the rows, moving the highlight to the new position.
     */
    public void  setSelectedItem(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }
}
