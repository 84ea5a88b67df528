/*
 * Shows a permissions screen whose button asks for camera and fine location access in one request.
 * The context saved in onAttach is what allowAccess checks against, so nothing is requested before
 * the fragment is attached. The result callback only logs, so nothing here moves on after the user
 * answers.
 */
package nz.co.norrivio.paymypark.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import nz.co.norrivio.paymypark.R;

public class MarshmellowPermissions extends Fragment {

    /**
     * The view inflated for this fragment instance.
     */
    private View root;
    /**
     * Request code passed to requestPermissions; the same value comes back as requestCode in
     * onRequestPermissionsResult.
     */
    private static final int ACCESS_CODE = 1;
    private Context mContext;

    public MarshmellowPermissions(){}

    /**
     * Moves the ViewPager with id view_pager in the host activity forward by one page; the saved
     * context must be an Activity and its layout must hold that pager.
     */
    private void showRegionSlide(){
        ViewPager mViewPager = (ViewPager) (((Activity)mContext).findViewById(R.id.view_pager));
        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
    }

    /**
     * Both permissions go in one request whenever either is missing, so one already granted is
     * asked for again with the other; below API 23, or with no attached context, nothing happens.
     */
    public void allowAccess(){
        if (Build.VERSION.SDK_INT >= 23){
            if(mContext != null){
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {

                    requestPermissions(
                            new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION},
                            ACCESS_CODE);
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.marsh_perm, null);

        Button allowButton = (Button) root.findViewById(R.id.allowAccessButton);

        allowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                allowAccess();
            }
        });

        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("permish", "In onRequestPermissionResult");
    }
}
