/*
 * Shows the coupon types for the user's current region and starts a purchase for the one picked.
 * initView reads region settings from default shared preferences, sets a background and builds the
 * coupon list from ParkingHelper. It then shows one of three pickers: a nested spinner, a
 * large-list spinner with a Next button, or a plain list whose row buttons call back into
 * onCouponSelected. onStart fetches the region list to fill the coupon info label, and hides the
 * label when no link text is stored or the request fails. Each picker ends in startCouponPurchase,
 * which validates the purchase behind a progress dialog and, on approval, refreshes the balance
 * and opens ParkingPurchaseActivity through the parent fragment.
 */
package nz.co.norrivio.paymypark.parking;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.nickwang.nestedspinner.NestedSpinnerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.models.ApprovedPurchase;
import nz.co.norrivio.paymypark.models.CouponType;
import nz.co.norrivio.paymypark.models.Region;
import nz.co.norrivio.paymypark.purchases.CouponPurchaseValidator;
import nz.co.norrivio.paymypark.purchases.ParkingPurchaseActivity;
import nz.co.norrivio.paymypark.utils.BalanceHelper;
import nz.co.norrivio.paymypark.utils.Crashlytics;
import nz.co.norrivio.paymypark.utils.ParkingHelper;
import nz.co.norrivio.paymypark.utils.RegionUtils;
import nz.co.norrivio.paymypark.widgets.CouponLargeListAdapter;
import nz.co.norrivio.paymypark.widgets.CouponNestedListAdapter;
import nz.co.norrivio.paymypark.widgets.GoodNestedSpinnerAdapter;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CouponParkingFragment extends Fragment implements ParkingSelectionInterface {

    /**
     * Kept after the first inflation and returned again by later onCreateView calls; initView
     * looks up its children again each time.
     */
    private View rootview;
    /**
     * Progress dialog shown while a purchase is validated; it is handed to CouponPurchaseValidator
     * with the request.
     */
    private ProgressDialog pd;
    private Spinner mCouponSelectSpinner;
    private TextView mCouponTitleTextView;
    private View whilteLine;
    private ListView mCouponTypesList;
    /**
     * Display strings for the large-list spinner, one per filtered coupon type in the same order,
     * plus the blank entry that fillCouponLargeLisSpinner inserts at index 0.
     */
    private List<String> mCouponLargeRegionList;
    /**
     * Read from preferences in initView; when both flags are true, the nested mode is used.
     */
    private boolean isCouponLargeList;
    private boolean isCouponNestedList;
    private String mCouponTitle;
    /**
     * Coupon chosen in either spinner; it stays null until a real item is picked, so Next does
     * nothing before then.
     */
    private CouponType mlargeListCouponType;
    private Button mNext;

    public CouponParkingFragment() {
        // Required empty public constructor
    }

    /**
     * Factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment CouponParkingFragment.
     */
    public static CouponParkingFragment newInstance() {
        CouponParkingFragment fragment = new CouponParkingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Used when there is no link text or the region request fails, so no info label is shown.
     */
    private void hideCouponParkingLink() {
        rootview.findViewById(R.id.coupon_label).setVisibility(View.GONE);
    }

    private void loadCouponText(){
        SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        // An empty or missing link-text preference skips the network call and hides the label at
        // once.
        if(!userPrefs.getString("region_coupon_parking_link_text", "").equals("")) {
            // Coupon Parking text
            CommunicationsInterface
                    .getCPInterface(getActivity())
                    .getRegionList(new Callback<List<Region>>() {
                        @Override
                        public void success(List<Region> regions, Response response) {
                            Region nativeRegion = null;
                            // Matches by exact name against the stored region_name; with no match,
                            // the success path leaves the label unchanged.
                            for (Region region : regions) {
                                if (region.regionName.equals(userPrefs.getString("region_name", ""))) {
                                    nativeRegion = region;
                                    break;
                                }
                            }

                            if (nativeRegion != null) {
                                String couponInfoText;
                                // A null info text becomes empty so that SpannableString and
                                // indexOf below never receive null.
                                if (nativeRegion.couponInfoText == null) {
                                    couponInfoText = "";
                                } else couponInfoText = nativeRegion.couponInfoText;

                                SpannableString spanTxt = new SpannableString(couponInfoText);
                                // Effectively-final copy so the anonymous span can read the region
                                // when it is tapped.
                                final Region finalNativeRegion = nativeRegion;
                                ClickableSpan clickableSpan = new ClickableSpan() {
                                    @Override
                                    public void onClick(View widget) {
                                        // Opens the region's coupon info URL in whatever app
                                        // handles ACTION_VIEW.
                                        Intent openLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalNativeRegion.couponInfoUrl));
                                        startActivity(openLinkIntent);
                                    }

                                    @Override
                                    public void updateDrawState(TextPaint ds) {
                                        super.updateDrawState(ds);
                                        // The span's own underline is turned off; an UnderlineSpan
                                        // over the same range adds it back.
                                        ds.setUnderlineText(false);
                                    }

                                };

                                // The phrase is searched for in the region's info text only when
                                // the stored link text contains it; for example, info text "For
                                // details click here" gives i = 12 and spans over 12 to 22.
                                if (userPrefs.getString("region_coupon_parking_link_text", "").contains("click here")) {
                                    final String linkText = "click here";
                                    int i = couponInfoText.indexOf(linkText);
                                    // indexOf returns -1 when the phrase is absent, and the text
                                    // is then shown with no link.
                                    if (i >= 0) {
                                        spanTxt.setSpan(clickableSpan, i, i + linkText.length(), 0);
                                        spanTxt.setSpan(new UnderlineSpan(), i, i + linkText.length(), 0);
                                    }
                                }
                                TextView couponParkingInfo = (TextView) rootview.findViewById(R.id.coupon_label);
                                couponParkingInfo.setText(spanTxt);
                                // Only this one region name gets blue link text; other regions
                                // keep the TextView's default link color.
                                if(nativeRegion.regionName.equals("Tauranga City Council")) {
                                    couponParkingInfo.setLinkTextColor(Color.BLUE);
                                }
                                // Without LinkMovementMethod the ClickableSpan would not respond
                                // to taps.
                                couponParkingInfo.setMovementMethod(LinkMovementMethod.getInstance());
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // On failure the error is logged and the label is hidden rather than
                            // left empty.
                            Crashlytics.logException(error);
                            error.printStackTrace();
                            hideCouponParkingLink();
                        }
                    });
        } else hideCouponParkingLink();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated only once, but initView runs on every call, so preferences and the
        // coupon list are read again each time the view is created.
        if(rootview == null) {
            rootview = inflater.inflate(R.layout.fragment_coupon_parking, container, false);
        }

        initView();

        return rootview;
    }

    /**
     * Switches to spinner mode: the Next button and divider are shown and the plain list is
     * hidden.
     */
    private void fillCouponLargeLisSpinner(List<String> regionList) {
        mNext.setVisibility(View.VISIBLE);
        whilteLine.setVisibility(View.VISIBLE);

        mCouponSelectSpinner.setVisibility(View.VISIBLE);
        mCouponTypesList.setVisibility(View.GONE);
        // add default selection
        regionList.add(0, "");
        CouponLargeListAdapter dataAdapter = new CouponLargeListAdapter(getActivity(), R.layout.large_list_row_coupon_park, R.id.tv_coupon,
                regionList);

        mCouponSelectSpinner.setAdapter(dataAdapter);

        mCouponSelectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 clears the choice. Any other position maps to position - 1 in a newly
                // fetched filtered list, relying on the order initView used to build the labels;
                // for example, position 2 picks the second coupon.
                if (position == 0) {
                    mlargeListCouponType = null;
                } else {
                    List<CouponType> currentCTs = ParkingHelper.getFilteredCoupons(getContext(), ParkingHelper.CType.COUPON);
                    // -1 because first item is a blank string
                    mlargeListCouponType = currentCTs.get(position - 1);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next does nothing until a coupon has been chosen.
                if (mlargeListCouponType != null) onCouponSelected(mlargeListCouponType);
            }
        });
    }

    /**
     * Nested mode hides both the plain spinner and the list; if the layout has no nested spinner
     * view, a toast is shown and nothing is wired up.
     */
    private void fillCouponNestedSpinner() {
        mNext.setVisibility(View.VISIBLE);
        whilteLine.setVisibility(View.VISIBLE);
        mCouponSelectSpinner.setVisibility(View.GONE);
        mCouponTypesList.setVisibility(View.GONE);
        NestedSpinnerView nsv = rootview.findViewById(R.id.coupon_nested_spinner);
        if (nsv == null) {
            Toast.makeText(getActivity(), "Failed to get available coupons.", Toast.LENGTH_SHORT).show();
            return;
        }

        nsv.setVisibility(View.VISIBLE);
        // The top-level items come from ParkingHelper's coupon type list, and the nested items
        // from its separate nested list.
        nsv.setAdapter(new CouponNestedListAdapter(requireContext(), R.layout.coupon_nested_list_item,
                ParkingHelper.getCouponTypeList(getActivity())));

        nsv.setNestedAdapter(new GoodNestedSpinnerAdapter(getActivity(), ParkingHelper.getCouponNestedList(getActivity())));

        // Selections arrive in selectCouponType, which stores only CouponType values for the Next
        // button.
        nsv.setOnItemSelectedListener(this::selectCouponType);
        mNext.setOnClickListener(__ -> {
            if (mlargeListCouponType != null) onCouponSelected(mlargeListCouponType);
        });
    }

    private void setCouponTypeAdapterWithCurrentRegionCoupons(List<CouponType> currentCTs)
    {
        // The fragment is passed as the ParkingSelectionInterface, so a tapped row button reaches
        // onCouponSelected.
        CouponParkingListAdapter adapter = new CouponParkingListAdapter(getActivity(), currentCTs, this);
        mCouponTypesList.setAdapter(adapter);
    }

    public void initView() {
        mCouponSelectSpinner = (Spinner)rootview.findViewById(R.id.coupon_select_spinner);
        mCouponTitleTextView = (TextView)rootview.findViewById(R.id.coupon_title);
        mNext = (Button)rootview.findViewById(R.id.next_btn);
        whilteLine = rootview.findViewById(R.id.white_line);

        SharedPreferences userPrefs =
                PreferenceManager.getDefaultSharedPreferences(getContext());
        // Three region preferences decide which picker is used and what title is shown.
        isCouponLargeList = userPrefs.getBoolean("region_coupon_large_list", false);
        isCouponNestedList = userPrefs.getBoolean("region_coupon_nested_list", false);
        mCouponTitle = userPrefs.getString("region_coupon_tile", "");
        mCouponTitleTextView.setText(mCouponTitle);

        // A region image stored in internal storage comes first. The bundled drawables below are
        // fallbacks for four named regions, and any other region keeps the layout's image.
        Bitmap regionBackground = RegionUtils.getRegionImageFileFromInternalStorage(getActivity(), "coupon_parking_background_");
        if (regionBackground != null) {
            ((ImageView) rootview.findViewById(R.id.coupon_parking_background)).setImageBitmap(regionBackground);
        } else {
            switch (userPrefs.getString("region_name", "")) {
                case "Wellington City":
                    //set the default bg only if there is no image in the storage
                    ((ImageView)rootview.findViewById(R.id.coupon_parking_background)).setImageResource(R.drawable.coupon_parking_background_9);
                    break;
                case "New Plymouth District Council":
                    ((ImageView)rootview.findViewById(R.id.coupon_parking_background)).setImageResource(R.drawable.coupon_parking_background_6);
                    break;
                case "Tauranga City Council":
                    ((ImageView)rootview.findViewById(R.id.coupon_parking_background)).setImageResource(R.drawable.coupon_parking_background_3);
                    break;
                case "Timaru District Council":
                    ((ImageView)rootview.findViewById(R.id.coupon_parking_background)).setImageResource(R.drawable.coupon_parking_background_12);
                    break;
            }
        }

        mCouponTypesList = (ListView) rootview.findViewById(R.id.coupon_list);
        // When the adapter is empty, the no_coupons_text view is shown instead of the list.
        mCouponTypesList.setEmptyView(rootview.findViewById(R.id.no_coupons_text));
        List<CouponType> currentCTs = ParkingHelper.getFilteredCoupons(getContext(), ParkingHelper.CType.COUPON);

        // The list is reused across initView calls and cleared so that labels do not pile up.
        if(mCouponLargeRegionList == null) {
            mCouponLargeRegionList = new ArrayList<>();
        } else {
            mCouponLargeRegionList.clear();
        }

        for (CouponType couponType : currentCTs) {
            // Each label is the coupon name plus its cost with two decimals in English number
            // format, so a cost of 2.5 appears as $2.50 after the name.
            mCouponLargeRegionList.add(couponType.couponName +
                    " $" + String.format(Locale.ENGLISH, "%.2f", couponType.couponCost));
        }

        // The plain list adapter is set in every mode, even when a spinner mode hides the list.
        setCouponTypeAdapterWithCurrentRegionCoupons(currentCTs);
        // Large-list mode needs at least one coupon. Otherwise, outside nested mode, the plain
        // list or its empty view is shown and Next is hidden.
        if (isCouponNestedList) {
            fillCouponNestedSpinner();
        } else if (isCouponLargeList && currentCTs.size() > 0) {
            fillCouponLargeLisSpinner(mCouponLargeRegionList);
        } else {
            mNext.setVisibility(View.GONE);
            whilteLine.setVisibility(View.GONE);
            mCouponSelectSpinner.setVisibility(View.GONE);
            mCouponTypesList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }

    @Override
    public void onStart() {
        super.onStart();

        // The info label is refreshed on each start, after onCreateView has set rootview.
        loadCouponText();
    }

    /**
     * Reached from the plain list's row buttons and from both Next buttons.
     */
    @Override
    public void onCouponSelected(CouponType couponType) {
        startCouponPurchase(couponType);
    }

    private void startCouponPurchase(CouponType couponType) {
        // A non-cancellable dialog; the validator is handed it together with the coupon type.
        pd = ProgressDialog.show(getActivity(), null, "Checking availability", false, false);
        CouponPurchaseValidator.validateCouponPurchase(getActivity(), null, couponType, pd, null, new CouponPurchaseValidator.CouponValidationSuccessCallback() {
            @Override
            public void onCouponPurchaseSuccess(ApprovedPurchase approved, boolean monthShortAsked, boolean changeMonth) {
                //update the account balance on success
                BalanceHelper.refreshBalance(getActivity(), null);

                // Start the parking activity
                Intent intent = new Intent(getActivity(), ParkingPurchaseActivity.class);
                // The coupon ids and the approved dates and net cost let ParkingPurchaseActivity
                // show the approved purchase.
                intent.putExtra("COUPONTYPE_ID", couponType.couponTypeId);
                intent.putExtra("COUPON_REGION_ID", couponType.regionId);
                intent.putExtra("STARTDATE", approved.startDate);
                intent.putExtra("ENDDATE", approved.endDate);
                intent.putExtra("AMOUNT", approved.netCost);

                intent.putExtra("MONTH_SHORT_ASKED", monthShortAsked);
                intent.putExtra("CHANGE_MONTH", changeMonth);
                // Started through the parent fragment with request code 1, so that fragment's
                // onActivityResult receives the result.
                getParentFragment().startActivityForResult(intent, 1);
            }
        });
    }

    /**
     * Has the Unit return type the nested spinner's listener needs. Objects that are not
     * CouponType are ignored, and the previous choice stays.
     */
    public Unit selectCouponType(Object obj) {
        if (obj instanceof CouponType) {
            mlargeListCouponType = (CouponType) obj;
        }
        return null;
    }
}
