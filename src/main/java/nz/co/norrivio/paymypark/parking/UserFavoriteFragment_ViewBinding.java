/*
 * Connects the five view fields of UserFavoriteFragment to views in the inflated layout and
 * releases them again.
 */
package nz.co.norrivio.paymypark.parking;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import nz.co.norrivio.paymypark.R;

public class UserFavoriteFragment_ViewBinding implements Unbinder {
    private UserFavoriteFragment target;

    /**
     * Each lookup is by resource id and type; the quoted field name identifies the failing field
     * if a required view is missing or of another type.
     */
    public UserFavoriteFragment_ViewBinding(UserFavoriteFragment target, View source) {
        this.target = target;

        target.mUserFavoriteListView = Utils.findRequiredViewAsType(source, R.id.user_favorite_list, "field 'mUserFavoriteListView'", SwipeRecyclerView.class);
        target.mTvNoUserFavorite = Utils.findRequiredViewAsType(source, R.id.no_user_favorite, "field 'mTvNoUserFavorite'", TextView.class);
        target.mFailBlock = Utils.findRequiredViewAsType(source, R.id.fail_block, "field 'mFailBlock'", LinearLayout.class);
        target.mLoadingBlock = Utils.findRequiredViewAsType(source, R.id.loading_block, "field 'mLoadingBlock'", LinearLayout.class);
        target.mTvLoadingText = Utils.findRequiredViewAsType(source, R.id.tv_loading, "field 'mTvLoadingText'", TextView.class);
    }

    @Override
    public void unbind() {
        UserFavoriteFragment target = this.target;
        // Unbinding twice throws, since target is cleared on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // All five fields are set to null, so the fragment must not touch these views after
        // unbind.
        target.mUserFavoriteListView = null;
        target.mTvNoUserFavorite = null;
        target.mFailBlock = null;
        target.mLoadingBlock = null;
        target.mTvLoadingText = null;
    }
}
