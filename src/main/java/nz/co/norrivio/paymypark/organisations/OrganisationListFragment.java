/*
 * Shows the user's organisations in a list. Each start and each retry downloads the list first.
 * downloadOrgs runs the download on a background thread and posts back to the UI thread, which
 * then shows either the fail block or the list built by loadOrgData. Tapping a row adds an action
 * row to it: one button opens that organisation's web dashboard, the other asks for confirmation
 * and then sends a changeUserAccess request. A successful leave runs the same download-then-reload
 * sequence again. The view fields exist only after onCreateView has bound them.
 */
package nz.co.norrivio.paymypark.organisations;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.transition.TransitionManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.internal.LinkedTreeMap;

import java.util.List;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.app.PMPDownloadError;
import nz.co.norrivio.paymypark.communications.CommsWrapper;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.communications.WsCouponParkingInterface;
import nz.co.norrivio.paymypark.models.Organisation;
import nz.co.norrivio.paymypark.utils.Constants;
import nz.co.norrivio.paymypark.utils.OrgUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class OrganisationListFragment extends Fragment {

    /**
     * The four view fields are assigned by OrganisationListFragment_ViewBinding and set back to
     * null by its unbind, so they are usable only while the view is bound.
     */
    @BindView(R.id.org_list)
    public ListView lv;
    @BindView(R.id.org_loading_block)
    public LinearLayout loadingBlock;
    @BindView(R.id.org_fail_block)
    public LinearLayout failBlock;
    @BindView(R.id.no_org_layout)
    public LinearLayout noOrgLayout;
    /**
     * Inflated once and reused by every later onCreateView, so the same view tree lasts as long as
     * this fragment instance.
     */
    private View rootview;
    /**
     * Holds the progress dialog of the leave request in flight; the request's success and failure
     * callbacks dismiss it.
     */
    private ProgressDialog p;
    /**
     * Marks the injected action row so that removeActionRow can find it again in a re-tapped or
     * recycled item.
     */
    private static final String ACTION_ROW_TAG = "org_action_row";

    /**
     * Searches row and its descendants for the tagged action row and detaches it from its direct
     * parent; a row that was never tapped has none, and nothing happens.
     */
    private void removeActionRow(View row) {
        View old = row.findViewWithTag(ACTION_ROW_TAG);
        if (old != null) {
            ((ViewGroup) old.getParent()).removeView(old);
        }
    }

    private void downloadOrgs() {
        // The loading block is made visible before the download starts, so it shows for the whole
        // time the background thread works.
        TransitionManager.beginDelayedTransition(loadingBlock);
        loadingBlock.setVisibility(View.VISIBLE);

        // The download runs off the UI thread, and every view change is posted back through
        // runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OrgUtils.downloadOrganisationList(getActivity(), CommunicationsInterface.getCPInterface(getActivity()), true);
                } catch (PMPDownloadError pmpDownloadError) {
                    // getActivity is null once the fragment has detached, and posting is skipped
                    // then. If it is null here, execution falls through to the second check below,
                    // which is also null, so neither branch touches the views.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The switch from loading to failure views happens only on KitKat
                                // and above.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    TransitionManager.beginDelayedTransition((ViewGroup) rootview);
                                    loadingBlock.setVisibility(View.GONE);
                                    failBlock.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                        // Returning keeps the success path below from also running loadOrgData
                        // after a failed download.
                        return;
                    }
                }
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadOrgData();
                        }
                    });
                }
            }
        }).start();
    }

    private void goToWebManage(int orgId) {
        // The organisation id is appended to the base web address as the orgId query value; for
        // example, id 42 ends the address with orgId=42.
        String url = getWebURL() + "/viewdash.aspx?orgId=" + orgId;
        // ACTION_VIEW hands the address to whichever installed app handles it.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    private void loadOrgData() {
        // A null result takes the same branch as having no organisations.
        final List<Organisation> organisations = OrgUtils.getOrganisationList(getActivity());

        //animate
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            TransitionManager.beginDelayedTransition(loadingBlock);
            if (loadingBlock.getVisibility() == View.VISIBLE) {
                loadingBlock.setVisibility(View.GONE);
            }
        } else {
            if (loadingBlock.getVisibility() == View.VISIBLE) {
                loadingBlock.setVisibility(View.GONE);
            }
        }


        // The list is shown only when a list object exists and userHasOrgs also reports
        // organisations; otherwise the empty-state layout takes over.
        if (organisations != null && OrgUtils.userHasOrgs(getActivity())) {
            lv.setVisibility(View.VISIBLE);
            // Each load builds a new adapter that replaces the previous one, so rows from an
            // earlier download do not remain.
            final OrganisationListAdapter adapter = new OrganisationListAdapter(getActivity(), R.layout.list_item_org, organisations);
            lv.setAdapter(adapter);
            // When ListView recycles an item view, its action row is removed, so a view reused for
            // another organisation does not carry the old buttons.
            lv.setRecyclerListener(new AbsListView.RecyclerListener() {
                @Override
                public void onMovedToScrapHeap(View view) {
                    removeActionRow(view);
                }
            });

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // i is the tapped position, which showDisconnectButton uses to fetch the
                    // Organisation from the adapter.
                    showDisconnectButton(view, i);
                }
            });
        } else {
            // The empty-state layout is made visible directly as well as set as the empty view. The
            // list of an earlier download (the organisation just left) is dropped first.
            noOrgLayout.setVisibility(View.VISIBLE);
            lv.setAdapter(null);
            lv.setEmptyView(noOrgLayout);
        }

    }

    @OnClick(R.id.create_org_button)
    public void createOrgClick(View view) {
        goToWeb();
    }

    /**
     * The base web address comes from CommunicationsInterface for the current context, and both
     * web actions prepend it.
     */
    public String getWebURL() {
        return CommunicationsInterface.getWebUrl(getContext());
    }

    public void goToWeb() {
        // The create-organisation path is a string resource appended to the base address.
        String url = getWebURL() + getString(R.string.org_create_url);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.organisations, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootview == null) {
            rootview = inflater.inflate(R.layout.fragment_organisations, container, false);
        }

        ButterKnife.bind(this, rootview);

        return rootview;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // action_add opens the same create page as the empty-state button.
        if (item.getItemId() == R.id.action_add) {
            goToWeb();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Because every start downloads again, coming back from the web pages shows changes made
        // there.
        downloadOrgs();
    }

    @OnClick(R.id.org_retry_button)
    public void orgRetryButton(View view) {
        // Hides the fail block before retrying; downloadOrgs then shows the loading block again.
        failBlock.setVisibility(View.GONE);
        downloadOrgs();
    }

    /**
     * Each tap appends an action row to the tapped item's LinearLayout, replacing any action row
     * it already has. Rows moved to the scrap heap have their action row removed.
     */
    public void showDisconnectButton(View view, int position) {
        // Inflated with no parent; it is attached to the tapped item further down.
        final View v = View.inflate(getActivity(), R.layout.list_org_disconnect, null);
        // The cast requires the root of list_item_org to be a LinearLayout; any other root type
        // throws ClassCastException here.
        LinearLayout l = (LinearLayout) view;
        removeActionRow(l);
        v.setTag(ACTION_ROW_TAG);
        final Organisation o = (Organisation) lv.getAdapter().getItem(position);
        // The manage button is hidden for organisations where the user is not an admin; the leave
        // button always stays.
        if (!o.isAdmin()) {
            v.findViewById(R.id.button4).setVisibility(View.GONE);
        }

        l.addView(v);

        v.findViewById(R.id.button3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Leave organisation")
                        .setIconAttribute(android.R.attr.alertDialogIcon);
                builder.setMessage("Are you sure you want to leave " + o.organisationName + "?" +
                        " You will no longer have access to this organisations vehicles and funds."
                );
                builder.setPositiveButton("Leave", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        //do request
                        p = ProgressDialog.show(getActivity(), null, "Disconnecting this user from " + o.organisationName);

                        WsCouponParkingInterface wcp = CommunicationsInterface.getCPInterface(getActivity());

                        CommsWrapper commsWrapper = new CommsWrapper();
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        // If no token is stored, the field is null.
                        String token = prefs.getString("authentication_token", null);
                        commsWrapper.authenticationToken = token;
                        commsWrapper.organisationId = o.id;
                        commsWrapper.requiredAccessStatus = 2;

                        // Retrofit's Android callbacks run on the main thread, so the dialogs
                        // below can be shown directly from them.
                        wcp.changeUserAccess(commsWrapper, new Callback<Object>() {
                            @Override
                            public void failure(RetrofitError error) {
                                p.dismiss();

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle("Unable to leave organisation")
                                        .setIconAttribute(android.R.attr.alertDialogIcon);
                                builder.setMessage("Please try again later. If this problem persists, contact help@service.example for support.");
                                builder.setPositiveButton("Ok", null);
                                builder.create().show();
                            }

                            @Override
                            public void success(Object responseObj, Response response) {
                                // Gson turns an untyped JSON body into nested LinkedTreeMaps with
                                // numbers as Double, hence the casts. The body must contain
                                // status.GenStatus, or the cast chain throws.
                                LinkedTreeMap responseMap = (LinkedTreeMap) responseObj;
                                p.dismiss();
                                // The numeric GenStatus is compared with enum ordinals, so the
                                // order of Constants.GenStatus has to match the server's
                                // numbering. For example, if RESULT_SUCCESS is the first constant,
                                // a GenStatus of 0.0 gives intValue 0 and takes this branch.
                                if (((Double) ((LinkedTreeMap) responseMap.get("status")).get("GenStatus")).intValue() == Constants.GenStatus.RESULT_SUCCESS.ordinal()) {

                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle("Successfully disconnected from organisation");
                                    builder.setIcon(R.drawable.ic_tick);
                                    builder.setPositiveButton("Ok", null);
                                    builder.create().show();

                                    // Taken before the thread starts, as the fragment may be
                                    // detached while it runs.
                                    final Activity activity = getActivity();
                                    // Refreshes the list after a leave, using the same
                                    // download-then-post pattern as downloadOrgs.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            //refresh org list
                                            try {
                                                OrgUtils.downloadOrganisationList(activity, CommunicationsInterface.getCPInterface(activity), true);
                                            } catch (PMPDownloadError pmpDownloadError) {
                                                if (getActivity() != null) {
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Unlike the first download's failure path, this one
                                                            // also hides the list and has no KitKat check.
                                                            TransitionManager.beginDelayedTransition((ViewGroup) rootview);
                                                            lv.setVisibility(View.GONE);
                                                            failBlock.setVisibility(View.VISIBLE);
                                                        }
                                                    });
                                                }
                                                return;
                                            }


                                            // As in downloadOrgs, the activity is checked before
                                            // posting to it. A failed refresh shows the retry
                                            // block instead of the stored list.
                                            if (getActivity() != null) {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        loadOrgData();
                                                    }
                                                });
                                            }
                                        }
                                    }).start();


                                } else if (((Double) ((LinkedTreeMap) responseMap.get("status")).get("GenStatus")).intValue() == Constants.GenStatus.RESULT_ORG_LAST_ADMIN.ordinal()) {

                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle("Leave organisation failed")
                                            .setIconAttribute(android.R.attr.alertDialogIcon);
                                    builder.setMessage("You are the last administrator of " + o.organisationName + "." +
                                            " To delete the organisation instead, select 'Manage Organisation' below.");
                                    builder.setPositiveButton("Manage Organisation", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int i) {
                                            goToWebManage(o.id);
                                        }
                                    });
                                    builder.setNegativeButton("Cancel", null);

                                    builder.create().show();

                                } else {
                                    // Any other status reuses the failure path with a null error,
                                    // which shows the generic message.
                                    failure(null);
                                }
                            }
                        });

                    }
                });
                builder.setNegativeButton("Cancel", null);
                builder.create().show();
            }
        });

        // Opens the web dashboard for the tapped organisation.
        v.findViewById(R.id.button4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToWebManage(o.id);
            }
        });
    }
}
