/*
 * Keeps a process-wide cached list of the user's organisations and wraps the web service calls for
 * organisations and invites. downloadOrganisationList fills the cache synchronously, and
 * refreshOrganisationList runs it on a new thread. getOrganisationList, userHasOrgs, getNameForId,
 * getOrgForId and hasAdminUserForAllOrganisations only read that cache, so they return null or
 * false until it is filled. The async calls hand fresh data straight to the caller's Callback
 * without touching the cache. Every request reads its token from default shared preferences under
 * "authentication_token".
 */
package nz.co.norrivio.paymypark.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import nz.co.norrivio.paymypark.app.PMPDownloadError;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.communications.WsCouponParkingInterface;
import nz.co.norrivio.paymypark.communications.dto.OrganisationInvitesResponse;
import nz.co.norrivio.paymypark.models.Organisation;
import nz.co.norrivio.paymypark.models.Status;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class OrgUtils {

    /**
     * Written from background threads in refreshOrganisationList and read from others; volatile so
     * readers see the latest list.
     */
    private static volatile List<Organisation> organisations = null;
    /**
     * Values callers pass as inviteAction to rsvp.
     */
    public final static int INVITE_ACCEPT = 2;
    public final static int INVITE_REJECT = 3;

    /**
     * Downloads the orgs list on the standart way -> blocking until its done
     * @param context context
     * @param refresh whether to refresh the list
     * @throws nz.co.norrivio.paymypark.app.PMPDownloadError
     */

    public static void downloadOrganisationList( Context context, WsCouponParkingInterface wsInterface, boolean refresh ) throws PMPDownloadError {

        // The network is contacted only when nothing is cached yet or refresh is true; otherwise
        // the method returns at once.
        if ( organisations == null || refresh ) {

            try {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                // A missing token is sent on as null.
                String authToken = sharedPreferences.getString("authentication_token", null);
                // The cache is replaced only after the call returns, so on a RetrofitError the
                // earlier list stays.
                organisations = wsInterface.getUserOrganisations(authToken);
            } catch (RetrofitError e) {
                e.printStackTrace();
                // Retrofit failures are rethrown as the checked PMPDownloadError with the same
                // message; other runtime exceptions pass through unwrapped.
                throw new PMPDownloadError( e.getMessage() );
            }
        }
    }

    /**
     * This method downloads the organisations async <br>
     * it returns a list of organisations in which the user has admin rights
     * @param context context
     * @param restCallback - restCallback of the response
     */
    public static void getAdminOrganisationList( Context context, final Callback<List<Organisation>> restCallback ) {
        //downloads the list of organisations for the user
        WsCouponParkingInterface wcpi = CommunicationsInterface.getCPInterface(context);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String authToken = sharedPreferences.getString("authentication_token", null);
        // Fetches a fresh list on every call, independent of the cache.
        wcpi.getUserOrganisationsAsync(authToken, new Callback<List<Organisation>>() {
            @Override
            public void success(List<Organisation> organisations, Response response) {

                //Go through organisations, seperate into list of admin orgs
                List<Organisation> adminOrganisations = new ArrayList<Organisation>();

                // Keeps only organisations whose adminUser flag is set, in server order; an empty
                // result is still delivered through success.
                for (Organisation organisation : organisations) {
                    if (organisation.adminUser)
                        adminOrganisations.add(organisation);
                }

                // With a null restCallback the request still runs and its result is dropped.
                if (restCallback != null)
                    restCallback.success(adminOrganisations, response);

            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if (restCallback != null)
                    restCallback.failure(retrofitError);


            }
        });
    }

    /**
     * A null context does nothing; otherwise a new thread forces a download and this method
     * returns immediately.
     */
    public static void refreshOrganisationList( Context appContext ) {
        if ( appContext == null ) return;

        final Context finalAppContext = appContext;
        new Thread( new Runnable() {
            public void run() {

                // Download errors end the thread quietly and leave the cache as it was; the caller
                // gets no signal either way.
                try { downloadOrganisationList( finalAppContext
                        , CommunicationsInterface.getCPInterface(finalAppContext), true ); }
                catch (PMPDownloadError e) { return; }
            }
        }).start();
    }


    /**
     * The context is not used; this returns the cached list itself, which is null before the first
     * successful download.
     */
    public static List<Organisation> getOrganisationList( Context context ) {

        return organisations;
    }

    public static boolean userHasOrgs(Context context) {
        // False both before any download and when the server returned an empty list.
        return ( organisations != null && organisations.size() > 0 );
    }

    /**
     * Gets the name for an orgId
     * @param id id
     * @return name
     */
    public static String getNameForId(int id) {

        if (organisations == null || organisations.size() == 0 )
            return null;

        // Linear scan in which the first organisation with a matching id wins; null covers both no
        // match and no cache.
        for (Organisation organisation : organisations){
            if (organisation.id==id)
                return organisation.organisationName;
        }

        return null;
    }

    /**
     * Gets the org for an orgId
     * @param id id
     * @return org
     */
    public static Organisation getOrgForId( int id ) {
        // Same search as getNameForId, but returns the Organisation instead of its name.
        if ( organisations == null || organisations.size() == 0 ) return null;
        for ( Organisation organisation : organisations ){
            if ( organisation.id == id ) return organisation;
        }
        return null;
    }

    public static boolean hasAdminUserForAllOrganisations() {

        if ( organisations == null || organisations.size() == 0 )
            return false;

        // Returns true as soon as any one organisation has adminUser set; a missing or empty cache
        // gives false.
        for ( Organisation organisation : organisations ){
            if ( organisation.adminUser ) return true;
        }

        return false;
    }



    public static void getUserPendingInvites( final Context context, final Callback<List<OrganisationInvitesResponse>> restCallback ){

        WsCouponParkingInterface wcpi = CommunicationsInterface.getCPInterface( context );

        //Get invites
        SharedPreferences sharedpref = PreferenceManager.getDefaultSharedPreferences( context );
        String authToken = sharedpref.getString("authentication_token", null);

        // Results and failures are passed through unchanged; a null restCallback drops them.
        wcpi.getUserPendingInvites(authToken, new Callback<List<OrganisationInvitesResponse>>() {
            @Override
            public void success(List<OrganisationInvitesResponse> orgInvites, Response response) {
                if ( restCallback != null ) restCallback.success(orgInvites, response);
            }

            @Override
            public void failure(RetrofitError error) {
                if ( restCallback != null ) restCallback.failure(error);
            }
        });
    }

    public static void rsvp( final Context context, OrganisationInvitesResponse invitesResponse,
                             int inviteAction, final Callback<Status> restCallback ){

        WsCouponParkingInterface wcpi = CommunicationsInterface.getCPInterface(context);

        SharedPreferences sharedpref = PreferenceManager.getDefaultSharedPreferences( context );
        String authToken = sharedpref.getString("authentication_token", null);

        // The invite is identified by its token field, and inviteAction is sent exactly as given.
        wcpi.rsvp(authToken, invitesResponse.token,
                inviteAction, new Callback<Status>() {
            @Override
            public void success(Status status, Response response) {
                if ( restCallback != null ) restCallback.success( status, response );
            }

            @Override
            public void failure(RetrofitError error) {
                if ( restCallback != null ) restCallback.failure(error);
            }
        });

    }

}
