/*
 * Displays a searchable, swipeable list of vehicles and lets the user add vehicles, edit nicknames
 * and delete them through dialogs. loadData first fetches the organisation list from OrgUtils,
 * then the vehicle list, and marks each personal vehicle, or each vehicle of one of those
 * organisations, as editable. It then sorts the result into the shared vehicleList and hands it to
 * VehicleAdapter. Search text runs through VehicleFilter, which copies vehicleList under mLock and
 * gives the adapter a matching subset, so row positions index the adapter's current list. A Manage
 * toggle switches rows between swipe-to-delete and inline Edit and Delete buttons, and every
 * successful add, edit or delete calls loadData again to rebuild the list.
 */
package nz.co.norrivio.paymypark.vehicles;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.yanzhenjie.recyclerview.OnItemLongClickListener;
import com.yanzhenjie.recyclerview.OnItemMenuClickListener;
import com.yanzhenjie.recyclerview.SwipeMenu;
import com.yanzhenjie.recyclerview.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.SwipeMenuItem;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.models.Organisation;
import nz.co.norrivio.paymypark.models.Vehicle;
import nz.co.norrivio.paymypark.utils.OrgUtils;
import nz.co.norrivio.paymypark.utils.VehicleHelper;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The fragment is its own search listener, so query changes drive VehicleFilter; rootview is kept
 * across view recreation, so initView runs again on the same inflated layout.
 */
public class VehicleListFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    /**
     * Inflated once and reused by later onCreateView calls.
     */
    private View rootview;
    private VehicleAdapter mAdapter;
    private SwipeRecyclerView mListView;
    private VehicleFilter mVehicleFilter;
    /**
     * True while Manage mode shows the inline buttons; read by the long-click handler and by every
     * row bind.
     */
    private Boolean mIsManageActivated = false;
    /**
     * Set when leaving Manage mode so the rebind that follows still attaches the slide-out
     * animation; cleared when any row animation ends.
     */
    private Boolean mIsAboutDone = false;
    /**
     * Full loaded list with isEditable already resolved; null until the first successful load or
     * the first empty-query filter run; replaced only under mLock.
     */
    private List<Vehicle> vehicleList;
    private TextView mNoResults;
    private SearchView mSearchView;
    /**
     * Guards vehicleList, because Filter runs performFiltering on a worker thread while loadData
     * replaces and sorts the list on the UI thread.
     */
    private final Object mLock = new Object();
    /**
     * One reference shared by the add, edit and delete flows; each overwrites it just before its
     * request and dismisses it in both callbacks.
     */
    private ProgressDialog pd;

    /**
     * Called from either failure callback of loadData; it undoes the loading state by showing the
     * list again and hiding the progress block.
     */
    private void downloadFailed() {
        try {
            mListView.setVisibility(View.VISIBLE);
            rootview.findViewById(R.id.progress_block).setVisibility(View.GONE);
            Toast.makeText(getActivity(), "Failed to download vehicle list", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // Any exception from touching the views or showing the toast is logged instead of
            // propagated.
            e.printStackTrace();
        }
    }

    /**
     * Looks up the adapter's shown list, which may be a filtered copy, not vehicleList, so
     * positions must come from the same RecyclerView.
     */
    private Vehicle getVehicleFromPosition(int position) {

        try {
            Vehicle vehicle = mAdapter.getVehicleList().get(position);
            return vehicle;
        } catch (Exception e) {
            // Returns null when the adapter list is still null or the position is out of range,
            // for example RecyclerView.NO_POSITION (-1); every caller treats null as "do nothing".
            e.printStackTrace();
        }

        return null;
    }

    private void toastNotEditable() {
        Toast.makeText(
                getActivity(),
                "You can not edit this vehicle, please contact your Organisation Administrator.",
                Toast.LENGTH_SHORT
        ).show();
    }


    /**
     * Wires the list, swipe menu, click handlers, adapter and search view; called from each
     * onCreateView, so a fresh adapter is attached each time.
     */
    private void initView() {

            try {

                mNoResults = (TextView) rootview.findViewById(R.id.no_vehicle);

                mListView = (SwipeRecyclerView) rootview.findViewById(R.id.vehicle_list);
                // Vertical list with one row per vehicle.
                mListView.setLayoutManager(new LinearLayoutManager(getContext()));// 布局管理器。


                // rootview is reused, so the RecyclerView may still carry the divider from an
                // earlier initView call; checking the count stops dividers stacking up.
                if (mListView.getItemDecorationCount() == 0) {
                    mListView.addItemDecoration(new DividerItemDecoration(
                        getActivity(),
                        DividerItemDecoration.VERTICAL
                    ));
                }

                // 添加分割线。
                // 设置菜单
                mListView.setSwipeMenuCreator(new SwipeMenuCreator() {

                    /**
                     * This (mandator) method is used to create the Menu for each item of rows
                     * @param leftMenu
                     * @param rightMenu
                     * @param position
                     */
                    @Override
                    public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int position) {

                        // The menu is built per row, so only editable vehicles get a right-side
                        // Delete item; other rows have no menu items to reveal.
                        Vehicle vehicle = getVehicleFromPosition(position);

                        // 一个菜单
                        if (vehicle != null && vehicle.isEditable) {

                                // 创建滑动菜单
                                int width = getResources().getDimensionPixelSize(R.dimen.dp_70);

                                                // create "delete" item
                                SwipeMenuItem deleteItam = new SwipeMenuItem(getActivity());

                                // Text of the swipe item; a click on it is routed to the
                                // OnItemMenuClickListener below.
                                deleteItam.setText("Delete");

                                deleteItam
                                    .setBackground(R.drawable.selector_red);

                                // Width is the dp_70 dimension converted to pixels, so it scales
                                // with screen density.
                                deleteItam.setWidth(width);

                                // MATCH_PARENT makes the item as tall as the row it sits behind.
                                deleteItam.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

                                // 将参数加入menu
                                // 右侧菜单
                                rightMenu.addMenuItem(deleteItam);



                        }
                    }
                });

                // Handles taps on the swiped Delete item; position is the row's adapter position.
                mListView.setOnItemMenuClickListener(new OnItemMenuClickListener() {
                    @Override
                    public void onItemClick(SwipeMenuBridge menuBridge, int position) {

                        // Closes the open menu first so the row slides back before the
                        // confirmation dialog appears.
                        menuBridge.closeMenu();

                        // Wait for confirm
                        final Vehicle vehicle = getVehicleFromPosition(position);

                                        // NOTE:
                        // 当前，是否是 ‘管理模式'，在删除的时候，不许要区分。 因为，如果多个button，只有在管理模式下才显示。
                        // 但是swipe to delete，本身是在非管理模式下，显示弹动效果。

                        if (vehicle != null && vehicle.isEditable) {

                            // Only opens the confirmation dialog; nothing is sent until the user
                            // confirms.
                            deleteVehicle(vehicle);
                        }



                    }
                });

                // Long-press offers deletion outside Manage mode.
                mListView.setOnItemLongClickListener(new OnItemLongClickListener() {
                    @Override
                    public void onItemLongClick(View view, int parentPosition) {
                        //管理模式下，无法长点击。
                        if (mIsManageActivated) {
                            // In Manage mode the inline buttons handle actions, so long-press is
                            // ignored.
                            return;
                        }

                        Vehicle vehicle = getVehicleFromPosition(parentPosition);


                        if (vehicle != null && vehicle.isEditable) {
                            // Editable rows get a one-item chooser, then the confirmation dialog,
                            // so two taps are needed before any request.
                            confirmDeleteDialog(vehicle);
                        } else {
                            // Non-editable rows give feedback only on long-press; a plain tap on
                            // them does nothing.
                            toastNotEditable();
                        }
                    }
                });

                // The list stays empty until loadData or the filter gives the adapter a list.
                mAdapter = new VehicleAdapter();


                // Receives clicks from the inline Edit and Delete buttons shown in Manage mode.
                mAdapter.setOnItemClickListener(new OnVehicleAdapterItemClickListener() {
                    @Override
                    public void onDeleteClick(View itemView) {

                        // The position is resolved at click time from the row view, so it matches
                        // the current, possibly filtered, order; a detached row gives -1, which
                        // resolves to null and is ignored.
                        int position = mListView.getChildAdapterPosition(itemView);

                        Vehicle vehicle = getVehicleFromPosition(position);

                        if (vehicle != null && vehicle.isEditable) {
                            deleteVehicle(vehicle);
                        }
                    }

                    @Override
                    public void onEditClick(View itemView) {
                        // Same position lookup as for Delete.
                        int position = mListView.getChildAdapterPosition(itemView);

                        Vehicle vehicle = getVehicleFromPosition(position);

                        if (vehicle != null && vehicle.isEditable) {
                            // Edit only changes the nickname; the plate is not editable here.
                            showEditVehicleDialog(vehicle);
                        }
                    }


                });

                // Attached last, after the swipe creator and listeners are in place.
                mListView.setAdapter(mAdapter);

                mSearchView = (SearchView) rootview.findViewById(R.id.search);

                // The fragment itself receives query-text and close events.
                mSearchView.setOnQueryTextListener(this);
                mSearchView.setOnCloseListener(this);
                // Dropping focus and hiding the soft keyboard keep the keyboard from popping up
                // when the list opens.
                mSearchView.clearFocus();

                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                inputMethodManager.hideSoftInputFromWindow(
                    mSearchView.getWindowToken(),
                    0
                );

            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
    }


    /**
     * 确认后删除某一辆车
     *
     * @param model
     */
    private void deleteVehicle(final Vehicle model) {

        // Confirmation step shared by the swipe, long-press and inline Delete paths.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setIconAttribute(android.R.attr.alertDialogIcon);

        builder.setTitle("Confirm delete vehicle");

        // The plate is shown so the user can see which vehicle will be removed.
        builder.setMessage("Are you sure you want to delete vehicle " + model.licPlate + "?");

        // Only this button starts the delete request.
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int selected) {

                // Shown before the request and dismissed in both callbacks.
                pd = ProgressDialog.show(getActivity(), null, "Deleting vehicle");
                VehicleHelper.deleteVehicle(model, getActivity(), new VehicleHelper.DeleteCallback() {


                    @Override
                    public void onDeleteSuccess() {
                        pd.dismiss();
                        Toast.makeText(getActivity(), "Successfully deleted vehicle", Toast.LENGTH_LONG).show();

                        // The list is reloaded instead of edited locally, so the removed row
                        // disappears and editability is recomputed.
                        loadData();
                    }

                    @Override
                    public void onDeleteFail(String error) {
                        pd.dismiss();
                        Toast.makeText(getActivity(), "Failed to vehicle", Toast.LENGTH_LONG).show();
                    }
                });

            }
        });


        // A null listener means Cancel just closes the dialog.
        builder.setNegativeButton("Cancel", null);
        builder.create().show();


    }

    /**
     * Builds a one-item chooser dialog used by long-press.
     */
    private void confirmDeleteDialog(final Vehicle vehicle) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(
            new CharSequence[]{"Delete vehicle"}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the index of the tapped item; with one item, 0 is the only value,
                    // and it leads on to the confirmation dialog.
                    if (which == 0) {
                        deleteVehicle(vehicle);
                    }
                }
            }
        );

        // The chooser has no buttons; tapping outside or back dismisses it without action.
        builder.create().show();
    }

    /**
     * Shows the progress block, then fetches organisations and vehicles in sequence and rebuilds
     * the list.
     */
    private void loadData() {

        // 开始下载数据
        mListView.setVisibility(View.GONE);
        // The list stays hidden until one of the callbacks below restores it.
        rootview.findViewById(R.id.progress_block).setVisibility(View.VISIBLE);

        // 下载组织列表字段信息
        OrgUtils.getAdminOrganisationList(getActivity(), new Callback<List<Organisation>>() {
            // The vehicle fetch is nested inside the organisation success so the editability check
            // has both lists; a failure at either step ends in downloadFailed.
            @Override
            public void success(final List<Organisation> organisations, Response response) {

                // 下载车辆列表
                VehicleHelper.refreshVehicleList(getActivity(), new VehicleHelper.DownloadCallback() {
                    @Override
                    public void onDownloadSuccess(List<Vehicle> list) {

                        // A new list is built on each load so vehicleList is replaced, not changed
                        // in place while a filter may be copying it.
                        List<Vehicle> newList = new ArrayList<Vehicle>();


                        // 个人车辆及所管理组织的车辆可编辑
                        for (Vehicle vehicle : list) {

                            // organisationId 0 marks a personal vehicle, which is always editable.
                            if (vehicle.organisationId == 0) {
                                vehicle.isEditable = true;
                                newList.add(vehicle);
                                continue;
                            }

                            // With organisation ids {5, 9}, a vehicle of 9 becomes editable, while
                            // one of 7 keeps its isEditable value and is still listed.
                            for (Organisation organisation : organisations) {
                                if (vehicle.organisationId == organisation.id) {
                                    vehicle.isEditable = true;
                                    break;
                                }
                            }

                            newList.add(vehicle);
                        }


                        // The swap happens under mLock so VehicleFilter never copies a
                        // half-replaced reference.
                        synchronized (mLock) {
                            vehicleList = newList;
                        }

                        // Leaves the loading state before deciding below whether the list or the
                        // empty message is shown.
                        mListView.setVisibility(View.VISIBLE);
                        rootview.findViewById(R.id.progress_block).setVisibility(View.GONE);

                        // With no vehicles, the list and the search box are hidden and the
                        // no_vehicle text is shown.
                        if (newList.size() > 0) {
                            mListView.setVisibility(View.VISIBLE);
                            mSearchView.setVisibility(View.VISIBLE);
                            mNoResults.setVisibility(View.GONE);
                        } else {
                            mListView.setVisibility(View.GONE);
                            mSearchView.setVisibility(View.GONE);
                            mNoResults.setVisibility(View.VISIBLE);
                        }

                        // 下载结束了
                        synchronized (mLock) {
                            // Sorted in place under the lock because a filter may be copying the
                            // same list; Vehicle must implement Comparable.
                            Collections.sort(vehicleList);
                        }
                        // The adapter now shares the unfiltered vehicleList itself until the next
                        // filter result gives it a copy.
                        mAdapter.setVehicleList(vehicleList);
                        mAdapter.notifyDataSetChanged();

                        // 重置一下搜索过滤器的数据。
                        mSearchView.setQuery(null, true);
                        // With the query cleared above and focus dropped, the next search runs
                        // against the freshly loaded list.
                        mSearchView.clearFocus();
                    }

                    @Override
                    public void onDownloadFail(String error) {
                        // Vehicle download failed after organisations succeeded; same recovery as
                        // an organisation failure.
                        downloadFailed();
                    }
                }, false, true);
            }

            @Override
            public void failure(RetrofitError error) {
                downloadFailed();
            }
        });
    }

    /**
     * Toggles Manage mode. From normal: the flag becomes true and the title becomes "Done". From
     * Manage: mIsAboutDone is set, the flag becomes false and the title becomes "Manage".
     */
    private void manageItemSelected(MenuItem item) {

        if (mIsManageActivated) {
            // Only the Manage-to-normal step needs the slide-out animation on the following
            // rebind.
            mIsAboutDone = true;
        }

        mIsManageActivated = !mIsManageActivated;

        item.setTitle(mIsManageActivated ? "Done" : "Manage");

        // Swipe menus are off while the inline buttons are shown, but only once a list has loaded;
        // otherwise swipe stays enabled.
        if (mIsManageActivated && vehicleList != null) {
            mListView.setSwipeItemMenuEnabled(false);
        } else {
            mListView.setSwipeItemMenuEnabled(true);
        }

        // Rebinding every row makes the action layouts show or hide with their animation.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 定义过滤默认规则为nickname最长为20字符
     * 字符只可有:字母,数字,空格,单引号
     *
     * @param nickText
     */
    private void setNicknameEditTextFilter(EditText nickText) {

        // Filters run in order: the length cap of 20, then the character check. Returning ""
        // throws away the whole inserted chunk and null keeps it, so pasting "Bob's car!" is
        // rejected entirely because of '!'.
        nickText.setFilters(new InputFilter[]{
            new InputFilter.LengthFilter(20),
            new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                    // Checks only the newly inserted range start..end, not text already in the
                    // field.
                    for (int i = start; i < end; i++) {
                        char ch = source.charAt(i);
                        if (!Character.isLetterOrDigit(ch) && ch != ' ' && ch != '\'') {
                            return "";
                        }
                    }

                    return null;
                }
            }
        });
    }

    // 新建vehicle。
    private void showAddVehicleDialog() {
        // Builds the add dialog from the dialog_add_vehicle layout, which holds the registration
        // and nickname fields.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("New vehicle");

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_add_vehicle, null);
        builder.setView(view);

        final EditText registrationEdit = (EditText) view.findViewById(R.id.et_registration);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The plate length comes from the "country_plate_length" preference, with 6 as the
        // default.
        int lengthPlate = pref.getInt("country_plate_length", 6);

        // A stored 0 would block all input through LengthFilter, so it is treated as the default
        // 6.
        if (lengthPlate == 0) { //强行纠错为默认长度
            lengthPlate = 6;
        }

        // AllCaps upper-cases, LengthFilter caps the length, then any non-letter or non-digit
        // rejects the insert; typing "ab1" becomes "AB1", while pasting "AB-1" is dropped because
        // of '-'.
        registrationEdit.setFilters(new InputFilter[]{
            new InputFilter.AllCaps(),
            new InputFilter.LengthFilter(lengthPlate),
            new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                    for (int i = start; i < end; i++) {
                        char ch = source.charAt(i);
                        if (!Character.isLetterOrDigit(ch)) {
                            return "";
                        }
                    }
                    return null;
                }
            }
        });

        // Asks the keyboard for capitals; the AllCaps filter still enforces upper case if the
        // keyboard ignores this.
        registrationEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

        // User by car nick name
        final EditText nicknameEdit = (EditText) view.findViewById(R.id.et_nickname);

        setNicknameEditTextFilter(nicknameEdit);

        builder.setNegativeButton("Cancel", null);
        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int selected) {
                String vehicleReg = registrationEdit.getText().toString();
                String vehicleNickname = nicknameEdit.getText().toString();
                // Blank plates are refused; the nickname may be blank.
                if (vehicleReg.equals("")) {
                    Toast.makeText(getActivity(), "Cannot save blank vehicle registration", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Without a loaded list, duplicates cannot be checked, so saving is refused.
                if (vehicleList == null) {
                    Toast.makeText(getActivity(), "Vehicle registration failed. Please try again later.", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (vehicleList != null) {
                    // Duplicates are checked only against personal vehicles, with an exact,
                    // case-sensitive comparison; an organisation vehicle with the same plate does
                    // not block the add.
                    for (Vehicle vehicle : vehicleList) {
                        if (vehicle.organisationId == 0 && vehicle.licPlate.equals(vehicleReg)) {
                            Toast.makeText(getActivity(), "Vehicle registration failed. You have already registered this vehicle", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }


                // Shown before the request and dismissed in both callbacks.
                pd = ProgressDialog.show(getActivity(), null, "Saving vehicle");

                // The new vehicle is built from the plate; its nickname may be empty.
                Vehicle vehicle = new Vehicle(vehicleReg);

                vehicle.nickname = vehicleNickname;

                VehicleHelper.addVehicle(getActivity(), vehicle, new Callback<Object>() {
                    @Override
                    public void success(Object o, Response response) {
                        // Starts the reload before dismissing the dialog, so the spinner block is
                        // already showing when the success toast appears.
                        loadData();
                        pd.dismiss();
                        Toast.makeText(getActivity(), "Successfully added vehicle", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        pd.dismiss();
                        Toast.makeText(getActivity(), "Failed to add vehicle", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        builder.create().show();
    }

    // 编辑nickname dialog。
    private void showEditVehicleDialog(final Vehicle vehicle) {

        // Builds a nickname-only edit dialog for one vehicle.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("Edit Nickname");

        // The EditText is created in code and used as the whole dialog content.
        final EditText nicknameEdit = new EditText(getActivity());
        nicknameEdit.requestFocus();

        nicknameEdit.setTextColor(getActivity().getResources().getColor(R.color.background_dark));
        nicknameEdit.setHintTextColor(getActivity().getResources().getColor(R.color.text_dark_1));

        nicknameEdit.setText(vehicle.nickname);
        nicknameEdit.setHint("Type nickname of your vehicle");

        // Puts the cursor after an existing nickname; TextUtils.isEmpty also guards against null.
        if (!TextUtils.isEmpty(vehicle.nickname)) {
            nicknameEdit.setSelection(vehicle.nickname.length());
        }

        // Same rules as the add dialog: at most 20 letters, digits, spaces or apostrophes.
        setNicknameEditTextFilter(nicknameEdit);

        builder.setView(nicknameEdit);

        builder.setNegativeButton("Cancel", null);
        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int selected) {
                String nickname = nicknameEdit.getText().toString();

                // Unlike adding, an edit must give a non-empty nickname.
                if (nickname.equals("")) {
                    Toast.makeText(getActivity(), "please type a name", Toast.LENGTH_SHORT).show();
                    return;
                }

                pd = ProgressDialog.show(getActivity(), null, "Editing");
                // The nickname is set on the shared Vehicle object before the request. If the
                // request fails, the old nickname is put back.
                final String oldNickname = vehicle.nickname;
                vehicle.nickname = nickname;
                VehicleHelper.editVehicle(getActivity(), vehicle, new Callback<Object>() {
                    @Override
                    public void success(Object o, Response response) {
                        // Reload brings the list in line with the saved nickname.
                        loadData();
                        pd.dismiss();
                        Toast.makeText(getActivity(), "The nickname has been saved.", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        pd.dismiss();
                        vehicle.nickname = oldNickname;
                        Toast.makeText(getActivity(), "Failed to edit nickname", Toast.LENGTH_LONG).show();
                    }
                });

            }
        });

        builder.create().show();
    }



    // 搜索
    public Filter getFilter() {
        // One filter instance is created on first use and reused for every query.
        if (mVehicleFilter == null) {
            mVehicleFilter = new VehicleFilter();
        }

        return mVehicleFilter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);

    }

    @Override
    public boolean onClose() {
        // Returning false lets the SearchView run its default close behaviour.
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The items inflated here are handled in onOptionsItemSelected.
        inflater.inflate(R.menu.vehicle, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated only once; later calls return the same view.
        if (rootview == null){
            rootview = inflater.inflate(R.layout.fragment_vehicle, container, false);
        }

        // Runs on every view creation, so list wiring and the adapter are set up again on the
        // reused layout.
        initView();

        return rootview;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Settings is consumed without doing anything.
            return true;
        }

        if (id == R.id.action_manage) {
            manageItemSelected(item);
            return true;
        }
        if (id == R.id.action_add) {
            showAddVehicleDialog();
            return true;
        }

        // Other items go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    // onQueryTextChange

    @Override
    public boolean onQueryTextChange(String query) {

        // An empty query is passed as null, which performFiltering treats as "show the whole
        // list".
        if (TextUtils.isEmpty(query)) {
            getFilter().filter(null);
        } else {
            getFilter().filter(query);
        }

        return true;
    }

    // onQueryTextSubmit

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Filtering already happens on each text change, so submit only drops focus; true marks
        // the event handled.
        mSearchView.clearFocus();
        return true;
    }

    /**
     * The constructor is private, so instances come only from getFilter.
     */
    public class VehicleFilter extends Filter {

        private VehicleFilter() {
        }

        @Override
        public FilterResults performFiltering(CharSequence charSequence) {

            FilterResults results = new FilterResults();

            // A non-empty query keeps only the matching vehicles.
            if (charSequence != null && charSequence.length() != 0) {

                // The match is a case-insensitive substring of toString, the same text a row
                // shows, so "ab1" matches "XAB123".
                String originStr = charSequence.toString().toLowerCase();

                ArrayList<Vehicle> originList;

                // Copies under the lock so a reload replacing or sorting vehicleList cannot
                // disturb the loop.
                synchronized (mLock) {
                    originList = new ArrayList<>(vehicleList);
                }
                ArrayList<Vehicle> newList = new ArrayList<>();

                for (Vehicle vehicle : originList) {
                    if (vehicle.toString().toLowerCase().contains(originStr.toLowerCase())) {
                        newList.add(vehicle);
                    }
                }

                results.values = newList;
                results.count = newList.size();
            } else {
                // An empty query gives a copy of the full list; before any load, an empty list is
                // created so the copy has something to read.
                synchronized (mLock) {
                    if (vehicleList == null) {
                        vehicleList = new ArrayList<>();
                    }

                    results.values = new ArrayList<Vehicle>(vehicleList);
                    results.count = ((ArrayList) results.values).size();
                }
            }

            return results;
        }

        @Override
        public void publishResults(CharSequence charSequence, FilterResults filterResults) {

            // Runs on the UI thread; the adapter gets its own list, so positions now index the
            // filtered results.
            mAdapter.setVehicleList((ArrayList<Vehicle>) filterResults.values);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Clears the progress block before loadData shows it again; a load runs each time the view
        // is created.
        rootview.findViewById(R.id.progress_block).setVisibility(View.GONE);
        loadData();

    }

    /**
     * Vehicle Adapter
     */
    public class VehicleAdapter extends RecyclerView.Adapter<ViewHolder> {

        /**
         * What the adapter shows: either the outer vehicleList itself or a filter copy; it shadows
         * the outer field of the same name.
         */
        private List<Vehicle> vehicleList;
        private OnVehicleAdapterItemClickListener mOnItemClickListener = null;

        public List<Vehicle> getVehicleList() {
            return this.vehicleList;
        }


        public void setVehicleList(List<Vehicle> list) {
            this.vehicleList = list;
        }

        public void setOnItemClickListener(OnVehicleAdapterItemClickListener listener) {
            mOnItemClickListener = listener;
        }


        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_row_vehicle, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {

            // Position indexes this adapter's list, which may be filtered.
            final Vehicle vehicle = vehicleList.get(position);

            ViewHolder.getVehicleView(holder).setText(vehicle.toString());

            // Personal vehicles show the personal icon and label; organisation vehicles show the
            // group icon and the organisation name.
            if (vehicle.organisationId == 0) {
                ViewHolder.getIcon(holder).setImageResource(R.drawable.ic_personal_light);
                ViewHolder.getDescView(holder).setText("Personal");
            } else {
                ViewHolder.getIcon(holder).setImageResource(R.drawable.ic_social_group_light);
                ViewHolder.getDescView(holder).setText(vehicle.organisationName);
            }


            // Holders are recycled, so the listeners are attached again on each bind; they pass
            // the row view so the fragment resolves the position at click time.
            ViewHolder.getDeleteButton(holder).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onDeleteClick(holder.itemView);
                    }
                }
            });

            ViewHolder.getEditButton(holder).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onEditClick(holder.itemView);
                    }
                }
            });

            // The inline buttons appear only for editable vehicles in Manage mode.
            ViewHolder.getActionLayout(holder).setVisibility(vehicle.isEditable && mIsManageActivated ? View.VISIBLE : View.GONE);

            // Entering Manage mode slides the buttons in; leaving it slides them out.
            if (vehicle.isEditable) {
                Animation anim;
                if (mIsManageActivated) {
                    anim = AnimationUtils.makeInAnimation(getActivity(), false);
                } else {
                    anim = AnimationUtils.makeOutAnimation(getActivity(), true);
                }

                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Any finished animation clears the leaving flag, so later binds stop
                        // animating.
                        mIsAboutDone = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                // An animation is attached only in Manage mode or just after leaving it; other
                // binds, such as scrolling, do not animate.
                if (mIsManageActivated || mIsAboutDone) {
                    ViewHolder.getActionLayout(holder).setAnimation(anim);
                }
            }

            // Non-editable rows are tinted with the text_shadow colour; editable rows stay
            // transparent.
            ViewHolder.getBackgroundLayout(holder).setBackgroundColor(vehicle.isEditable ? getResources().getColor(R.color.transparent) : getResources().getColor(R.color.text_shadow));

            ViewHolder.getBackgroundLayout(holder).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A plain tap on an editable row outside Manage mode only shows a usage hint.
                    if (vehicle.isEditable && !mIsManageActivated) {

                        Toast.makeText(getActivity(), "Please click 'MANAGE' to edit vehicles, click '+' to add a new one or left swipe to delete.", Toast.LENGTH_SHORT).show();

                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Before any list is set, the adapter reports 0 rows and binds nothing.
            return vehicleList != null ? vehicleList.size() : 0;
        }


    }

    // Adapter 里面需要的 interface
    public interface OnVehicleAdapterItemClickListener {

        /**
         * Receives the row view, not a position, so the listener can look up the position itself.
         */
        void onDeleteClick(View itemView);

        void onEditClick(View itemView);
    }

    /**
     * Finds each row's child views once when the row is inflated, so binding does no lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvVehicle;
        private ImageView ivIcon;
        private TextView tvDesc;
        private LinearLayout llAction;
        private Button btnDelete;
        private Button btnEdit;
        private LinearLayout llBackground;

        public ViewHolder(View itemView) {
            super(itemView);
            tvVehicle = (TextView) itemView.
                findViewById(R.id.tv_rego);
            ivIcon = (ImageView) itemView
                .findViewById(R.id.iv_icon);
            tvDesc = (TextView) itemView
                .findViewById(R.id.tv_desc);
            llAction = (LinearLayout) itemView
                .findViewById(R.id.ll_action);
            btnDelete = (Button) itemView
                .findViewById(R.id.btn_delete);
            btnEdit = (Button) itemView
                .findViewById(R.id.btn_edit);
            llBackground = (LinearLayout) itemView
                .findViewById(R.id.ll_bg);
        }

        /**
         * Static accessors used by VehicleAdapter to reach the cached views.
         */
        public static LinearLayout getBackgroundLayout(ViewHolder holder) {
            return holder.llBackground;
        }

        public static LinearLayout getActionLayout(ViewHolder holder) {
            return holder.llAction;
        }

        public static Button getEditButton(ViewHolder holder) {
            return holder.btnEdit;
        }

        public static Button getDeleteButton(ViewHolder holder) {
            return holder.btnDelete;
        }

        public static TextView getDescView(ViewHolder holder) {
            return holder.tvDesc;
        }

        public static ImageView getIcon(ViewHolder holder) {
            return holder.ivIcon;
        }

        public static TextView getVehicleView(ViewHolder holder) {
            return holder.tvVehicle;
        }


    }



}
