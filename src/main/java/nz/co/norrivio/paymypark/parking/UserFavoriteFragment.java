/*
 * Shows the signed-in user's saved parking favourites in a swipeable list and lets the user
 * rename, delete and reorder them through a web service. Each trip to the screen refetches the
 * list in onResume, and that list is the one the adapter draws, the one drags swap in place and
 * the one deletes remove from. Every request reads the stored authentication token, shows the
 * loading block, and hides it again in both the success and failure callbacks. Reorder mode is
 * toggled from the options menu; while it is on, long presses start drags instead of offering
 * delete and taps do not open the rename dialog.
 */
package nz.co.norrivio.paymypark.parking;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

import com.yanzhenjie.recyclerview.OnItemLongClickListener;
import com.yanzhenjie.recyclerview.OnItemMenuClickListener;
import com.yanzhenjie.recyclerview.SwipeMenu;
import com.yanzhenjie.recyclerview.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.SwipeMenuItem;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;
import com.yanzhenjie.recyclerview.touch.OnItemMoveListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.communications.WsCouponParkingInterface;
import nz.co.norrivio.paymypark.communications.dto.EditFavoriteRequest;
import nz.co.norrivio.paymypark.communications.dto.EditFavoriteResponse;
import nz.co.norrivio.paymypark.communications.dto.RemoveFavoriteRequest;
import nz.co.norrivio.paymypark.communications.dto.ReorderFavoriteRequest;
import nz.co.norrivio.paymypark.communications.dto.UserFavoriteResponse;
import nz.co.norrivio.paymypark.models.Status;
import nz.co.norrivio.paymypark.models.UserFavorite;
import nz.co.norrivio.paymypark.utils.ADREvent;
import nz.co.norrivio.paymypark.utils.ADREventLogger;
import nz.co.norrivio.paymypark.utils.Constants;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UserFavoriteFragment extends Fragment {

    @BindView(R.id.user_favorite_list)
    public SwipeRecyclerView mUserFavoriteListView;
    @BindView(R.id.no_user_favorite)
    public TextView mTvNoUserFavorite;
    @BindView(R.id.fail_block)
    public LinearLayout mFailBlock;

    @BindView(R.id.loading_block)
    public LinearLayout mLoadingBlock;

    @BindView(R.id.tv_loading)
    public TextView mTvLoadingText;

    /**
     * Null until the first successful load; afterwards it is handed to the adapter, swapped in
     * place by drags, trimmed by deletes and replaced on every reload.
     */
    private List<UserFavorite> mUserFavorites;
    private UserFavoriteListAdapter mUserFavoriteListAdapter;
    private View rootview;

    /**
     * True only while a reorder request is in flight; both callbacks clear it, and until then menu
     * taps fall through to super without toggling anything.
     */
    private Boolean mIsReordering = false;
    /**
     * True while reorder mode is on: long-press drag is enabled, a long press dims the cell
     * instead of offering delete, and taps do not open the nickname dialog.
     */
    private Boolean mIsReorderActivated = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootview = inflater.inflate(R.layout.fragment_user_favorite_list, container, false);

        // Binding must happen before initView, which uses every bound view.
        ButterKnife.bind(this, rootview);
        // Without this the fragment gets no onCreateOptionsMenu or onOptionsItemSelected calls, so
        // the Reorder toggle would never appear.
        this.setHasOptionsMenu(true);

        initView();
        return rootview;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadUserFavorite();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_user_favorite, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With no list loaded, an empty list or a reorder still being sent, the toggle is ignored,
        // so reorder mode cannot start on nothing or restart mid-request.
        if (mIsReordering || mUserFavorites == null || mUserFavorites.size() == 0) {
            return super.onOptionsItemSelected(item);
        }

        // Leaving reorder mode restores full opacity on cells dimmed by a long press. The loop
        // runs through lastItemPos, so the last visible cell is reset too.
        if (mIsReorderActivated) {
            // The last visible item position.
            int lastItemPos = ((LinearLayoutManager) mUserFavoriteListView.getLayoutManager()).findLastVisibleItemPosition();
            for (int i = 0; i <= lastItemPos; i++) {
                setCellAlpha(i, 1);
            }
        }

        // Each tap flips the mode: off to on shows "Done" and enables drag; on to off shows
        // "Reorder" and sends the new order.
        mIsReorderActivated = !mIsReorderActivated;
        mUserFavoriteListView.setLongPressDragEnabled(mIsReorderActivated);

        item.setTitle(mIsReorderActivated ? "Done" : "Reorder");

        // Trigger reorder here when user click on done and it is not reordering.
        if (!mIsReorderActivated) {
            // Set before the request so further menu taps are ignored until a callback clears it.
            mIsReordering = true;
            reorderUserFavorite();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs once per created view. The list, empty label and fail block are set up here, and
     * loadUserFavorite later decides which of them is shown.
     */
    public void initView() {
        mUserFavoriteListView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Add divider decoration.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.user_favorite_divider));
        mUserFavoriteListView.addItemDecoration(dividerItemDecoration);

        // Initially off
        mTvNoUserFavorite.setVisibility(View.GONE);
        mFailBlock.setVisibility(View.GONE);

        setSwipeRecylerView();

        mUserFavoriteListAdapter = new UserFavoriteListAdapter();
        mUserFavoriteListView.setAdapter(mUserFavoriteListAdapter);
    }

    /**
     * Sends the current on-screen order. Sequence numbers are 1-based list positions: after
     * dragging a three-item list to C, A, B, C gets 1, A gets 2 and B gets 3. The same objects are
     * edited, so mUserFavorites carries the new sequences too. The outcome is not checked; either
     * callback just hides the loader and re-enables the toggle.
     */
    private void reorderUserFavorite() {
        setLoadingText(true, "Reordering...");

        ArrayList<UserFavorite> newUserFavorites = new ArrayList<>();
        for (int position = 0; position < mUserFavorites.size(); position++) {
            UserFavorite userFavorite = mUserFavorites.get(position);
            userFavorite.setSequence(position + 1);
            newUserFavorites.add(userFavorite);
        }

        WsCouponParkingInterface parkingInterface = CommunicationsInterface.getCPInterface(getActivity());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The token comes from the default shared preferences; if none is stored, null is sent as
        // is.
        String authToken = prefs.getString("authentication_token", null);

        ReorderFavoriteRequest body = new ReorderFavoriteRequest();
        body.authenticationToken = authToken;
        body.userFavorites = newUserFavorites;

        parkingInterface.reorderUserFavourites(body, new Callback<Status>() {
            @Override
            public void success(Status status, Response response) {
                setLoadingText(false, null);
                mIsReordering = false;
            }

            @Override
            public void failure(RetrofitError error) {
                setLoadingText(false, null);
                mIsReordering = false;
            }
        });

        ADREventLogger.getInstance().logEvent(new ADREvent("Reorder_User_Favourite"));
    }

    /**
     * The cell is looked up by adapter position, so it is found wherever the list is scrolled.
     * The size check keeps the index within the data.
     */
    private void setCellAlpha(int position, float alpha) {
        if (mUserFavoriteListView != null && position >= 0 && position < mUserFavorites.size()) {
            RecyclerView.ViewHolder previousCell = mUserFavoriteListView.findViewHolderForAdapterPosition(position);
            if (previousCell != null) {
                previousCell.itemView.setAlpha(alpha);
            }
        }
    }

    /**
     * Sets up the swipe Delete button, drag-to-reorder and the click handlers on the list. All of
     * them index mUserFavorites by adapter position, so the list must match what the adapter
     * shows.
     */
    private void setSwipeRecylerView() {
        try {
            mUserFavoriteListView.setSwipeMenuCreator(new SwipeMenuCreator() {
                @Override
                public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int viewType) {
                    int deleteButtonWidth;

                    // The button width comes from the dp_70 dimension resource and it fills the
                    // row height.
                    deleteButtonWidth = getResources().getDimensionPixelSize(R.dimen.dp_70);
                    SwipeMenuItem item = new SwipeMenuItem(getActivity());

                    item.setText("Delete")
                            .setBackground(R.drawable.selector_red)
                            .setWidth(deleteButtonWidth)
                            .setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

                    rightMenu.addMenuItem(item);
                }
            });

            mUserFavoriteListView.setOnItemMenuClickListener(new OnItemMenuClickListener() {
                @Override
                public void onItemClick(SwipeMenuBridge menuBridge, int adapterPosition) {
                    // The menu is closed first, and the swipe path goes straight to the confirm
                    // dialog, skipping the one-item menu used by a long press.
                    menuBridge.closeMenu();
                    confirmDeleteDialog(mUserFavorites.get(adapterPosition));
                }
            });

            mUserFavoriteListView.setOnItemMoveListener(new OnItemMoveListener() {
                @Override
                public boolean onItemMove(RecyclerView.ViewHolder srcHolder, RecyclerView.ViewHolder targetHolder) {
                    // Adjust the order.
                    // Get the starting position.
                    int fromPosition = srcHolder.getAdapterPosition();
                    // Get the ending position.
                    int targetPosition = targetHolder.getAdapterPosition();
                    // Each move swaps the two entries, e.g. dragging row 2 onto row 3 exchanges
                    // them in the data list. The adapter is told only of the move, and the server
                    // only learns the order when reorder mode is left.
                    Collections.swap(mUserFavorites, fromPosition, targetPosition);
                    // Update adapter info
                    mUserFavoriteListAdapter.notifyItemMoved(fromPosition, targetPosition);
                    return true;
                }

                @Override
                public void onItemDismiss(RecyclerView.ViewHolder srcHolder) {
                    // Cell has been dismissed from dragging state.
                    int position = srcHolder.getAdapterPosition();
                    // Restores full opacity on the cell that the long press dimmed to 0.8.
                    setCellAlpha(position, 1.0f);
                }
            });

            mUserFavoriteListView.setOnItemLongClickListener(new OnItemLongClickListener() {
                @Override
                public void onItemLongClick(View view, int adapterPosition) {
                    // One gesture, two meanings: in reorder mode the long press is the start of a
                    // drag, otherwise it opens the delete choice.
                    if (mIsReorderActivated) {
                        // The cell should be drag, so a different transparency is set
                        setCellAlpha(adapterPosition, 0.8f);
                    } else {
                        // This is delete action
                        showDeleteDialog(mUserFavorites.get(adapterPosition));
                    }
                }
            });

            // Click to edit nickname.
            mUserFavoriteListView.setOnItemClickListener((view, adapterPosition) -> {
                if (!mIsReorderActivated) {
                    showEditNicknameDialog(mUserFavorites.get(adapterPosition));
                }
            });
        } catch (IllegalStateException e) {
            // Putting this in to stop an IllegalStateException from being triggered.
            e.printStackTrace();
        }
    }

    /**
     * Shows a one-item list dialog; picking item 0 ("Delete") leads on to the confirmation dialog.
     * Null input shows nothing.
     */
    private void showDeleteDialog(final UserFavorite userFavorite) {
        if (userFavorite == null) return;

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setItems(new CharSequence[]{
                "Delete"
        }, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        confirmDeleteDialog(userFavorite);
                        break;
                }
            }
        });

        alert.create().show();
    }

    /**
     * Limits nicknames to 50 characters made of letters, digits, spaces (0x20) and apostrophes
     * (0x27).
     */
    private void setNicknameEditTextFilter(EditText etNickname) {
        etNickname.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(50),
                new InputFilter() {
                    // Returning "" drops the whole inserted chunk if any character fails, and null
                    // accepts it unchanged. Pasting "Bob's car" is kept, but "Bob's car!" is
                    // rejected entirely because of the '!'.
                    public CharSequence filter(CharSequence src, int start, int end, Spanned dest, int dstart, int dend) {
                        for (int i = start; i < end; i++) {
                            char ch = src.charAt(i);
                            if (!Character.isLetterOrDigit(ch)
                                    && ch != 0x20   // white space
                                    && ch != 0x27) { // apostrophe
                                return "";
                            }
                        }
                        return null;
                    }
                }
        });
    }

    private void showEditNicknameDialog(UserFavorite userFavorite) {
        View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_favourite_nickname, null);
        TextView tvMessage = contentView.findViewById(R.id.tv_message);
        EditText etNickname = contentView.findViewById(R.id.et_nickname);

        setNicknameEditTextFilter(etNickname);

        tvMessage.setText("Please type a nickname for the vehicle " + userFavorite.getLicplate() + " at " + userFavorite.getCouponBayAreaName() + " in " + userFavorite.getRegionName());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle("Edit Favourite Nickname")
                .setView(contentView)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String str = etNickname.getText().toString();

                        // An empty nickname is refused with a toast and nothing is sent.
                        if (TextUtils.isEmpty(str)) {
                            Toast.makeText(getActivity(), "Please type a nickname", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The nickname is written onto the listed object before the request; only
                        // a success status makes the screen reload from the server.
                        userFavorite.setNickname(str);
                        doEditNickname(userFavorite);
                    }
                })
                .setNegativeButton("Cancel", null);

        builder.create().show();
    }

    private void doEditNickname(final UserFavorite userFavorite) {
        setLoadingText(true, "Editing Favourite...");

        WsCouponParkingInterface parkingInterface = CommunicationsInterface.getCPInterface(getActivity());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String authToken = prefs.getString("authentication_token", null);

        EditFavoriteRequest body = new EditFavoriteRequest();
        body.authenticationToken = authToken;
        body.userFavorite = userFavorite;

        parkingInterface.editUserFavorite(body, new Callback<EditFavoriteResponse>() {
            @Override
            public void success(EditFavoriteResponse editFavoriteResponse, Response response) {
                setLoadingText(false, null);

                // A null response, result or status just leaves the list as it is after hiding the
                // loader.
                if (editFavoriteResponse == null || editFavoriteResponse.EditUserFavoriteResult == null || editFavoriteResponse.EditUserFavoriteResult.status == null) {
                    return;
                }

                Status status = editFavoriteResponse.EditUserFavoriteResult.status;
                // Success is the status whose GenStatus equals the ordinal of RESULT_SUCCESS; any
                // other value leaves the list unchanged.
                if (status.GenStatus == Constants.GenStatus.RESULT_SUCCESS.ordinal()) { // Success
                    loadUserFavorite();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                setLoadingText(false, null);
            }
        });

        ADREventLogger.getInstance().logEvent(new ADREvent("Edit_User_Favourite"));

    }

    private void confirmDeleteDialog(final UserFavorite userFavorite) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Confirm to delete favourite");
        builder.setMessage("Are you sure you want to delete favourite " + userFavorite.getCouponBayAreaName() + "?");
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                deleteFavorite(userFavorite);
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.create().show();
    }

    /**
     * Asks the server to remove the favourite by its id. Only a success status removes it from the
     * shown list; failures and other statuses just hide the loader.
     */
    private void deleteFavorite(final UserFavorite userFavorite) {
        setLoadingText(true, "Deleting Favourite...");

        WsCouponParkingInterface parkingInterface = CommunicationsInterface.getCPInterface(getActivity());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String authToken = prefs.getString("authentication_token", null);

        RemoveFavoriteRequest body = new RemoveFavoriteRequest();
        body.authenticationToken = authToken;
        body.favoriteId = userFavorite.getId();

        parkingInterface.removeUserFavorite(body, new Callback<Status>() {
            @Override
            public void success(Status status, Response response) {
                setLoadingText(false, null);
                if (status == null || status.GenStatus != Constants.GenStatus.RESULT_SUCCESS.ordinal()) {
                    return;
                }
                // Removes the same object that was passed in, then shows the "no favourites" label
                // if the list has become empty.
                mUserFavorites.remove(userFavorite);
                mUserFavoriteListAdapter.notifyDataSetChanged();
                mTvNoUserFavorite.setVisibility(mUserFavorites.size() > 0 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void failure(RetrofitError error) {
                setLoadingText(false, null);
            }
        });

        ADREventLogger.getInstance().logEvent(new ADREvent("Delete_User_Favourite"));
    }

    /**
     * The list, empty label and fail block are all hidden first so that the callback reveals
     * exactly one of them: the list if entries came back, the empty label for a null or empty
     * list, or the fail block on a network failure.
     */
    public synchronized void loadUserFavorite() {
        setLoadingText(true, "Loading User Favourites...");

        mUserFavoriteListView.setVisibility(View.GONE);
        mTvNoUserFavorite.setVisibility(View.GONE);
        mFailBlock.setVisibility(View.GONE);

        WsCouponParkingInterface parkingInterface = CommunicationsInterface.getCPInterface(getActivity());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String authToken = prefs.getString("authentication_token", null);
        parkingInterface.getUserFavorites(authToken, new Callback<UserFavoriteResponse>() {
            @Override
            public void success(UserFavoriteResponse userFavoriteResponse, Response response) {
                // The field is replaced by the server's list, so local order or deletions not yet
                // saved are dropped on every reload.
                mUserFavorites = userFavoriteResponse.userFavorites;
                setLoadingText(false, null);

                if (mUserFavorites != null && mUserFavorites.size() != 0) {
                    mUserFavoriteListView.setVisibility(View.VISIBLE);
                    mUserFavoriteListAdapter.setUserFavoriteList(mUserFavorites);
                    mUserFavoriteListAdapter.notifyDataSetChanged();
                } else {
                    mTvNoUserFavorite.setVisibility(View.VISIBLE);
                }

                // Logs the number of favourites received, with 0 for a null list.
                ADREventLogger.getInstance().logEvent(new ADREvent("User_Favourite")
                        .putInt("Size", mUserFavorites != null ? mUserFavorites.size() : 0)
                );
            }

            @Override
            public void failure(RetrofitError error) {
                setLoadingText(false, null);
                mFailBlock.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * state shows or hides the loading block; a null text keeps whatever message was last set.
     */
    private void setLoadingText(boolean state, String text) {
        mLoadingBlock.setVisibility(state ? View.VISIBLE : View.GONE);
        if (text != null) {
            mTvLoadingText.setText(text);
        }
    }
}
