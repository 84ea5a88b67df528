/*
 * A process-wide singleton that owns at most one current AdrSession, runs session work on the
 * RxJava io scheduler, and uploads stored sessions. newSession first uploads pending sessions,
 * then creates, starts and seeds a new one. log appends events to the current session. endSession
 * finalises it, uploads, and clears it. Each upload serialises a session with Gson and deletes it
 * from Realm only when the logger reports success, so a failed upload is retried on the next
 * newSession or endSession. init must run first, because uploads and newSession read
 * SharedPreferences through the stored context.
 */
package nz.co.norrivio.paymypark.utils.sessiontracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;

import nz.co.norrivio.paymypark.PayMyParkApplication;
import nz.co.norrivio.paymypark.utils.ADREventLogger;
import nz.co.norrivio.paymypark.utils.sessiontracker.event.AbstractEvent;
import nz.co.norrivio.paymypark.utils.sessiontracker.event.DeviceInfoEvent;
import nz.co.norrivio.paymypark.utils.sessiontracker.event.NetworkThrowableEvent;

public class AdrSessionTracker {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile AdrSessionTracker mInstance = null;

    /**
     * Null before the first newSession and after endSession. It is replaced and cleared inside
     * synchronized blocks on this tracker.
     */
    private AdrSession session;
    private Context mContext;

    private void disposeSession(AdrSession session) {
        if (session != null) {
            session.dispose();
        }
    }

    public static AdrSessionTracker getInstance() {
        if (mInstance == null) {
            synchronized (AdrSessionTracker.class) {
                if (mInstance == null) {
                    mInstance = new AdrSessionTracker();
                }
            }
        }

        return mInstance;
    }

    private List<AdrSession> getNotPostedSessions() {
        return AdrSession.findAllNotPosted();
    }

    private void postToUserEvent() {
        List<AdrSession> sessionList = getNotPostedSessions();

        // findAllNotPosted returns an empty list rather than null, so the null check only guards
        // the size test.
        if (sessionList != null && sessionList.size() != 0) {
            //post!
            for (AdrSession session : sessionList) {
                String jsonBody = serialiseSession(session);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                //first thing first, retrieve authentication token.
                String authenticationToken = prefs.getString("authentication_token", null);
                // Without a stored token, the session's device id is used to form the casual-user
                // token.
                if (authenticationToken == null) {
                    authenticationToken = "CasualUser:" + session.getUniqueId();
                }

                // Only a true result deletes the session. Otherwise it stays stored for a later
                // attempt.
                if (ADREventLogger.getInstance().logEventSync("SessionTracker", jsonBody, authenticationToken)) {
                    //posted! delete
                    disposeSession(session);
                }
            }
        }
    }

    private String serialiseSession(AdrSession session) {
        Gson gson = new GsonBuilder()
                .disableHtmlEscaping()
                .addSerializationExclusionStrategy(new ExclusionStrategy() {
                    @Override
                    public boolean shouldSkipField(FieldAttributes f) {
                        // The whole lowercased name is compared, so "id" and "ID" are skipped in
                        // every class, including events, while "uniqueid" is kept.
                        return f.getName().toLowerCase().equals("id");
                    }

                    @Override
                    public boolean shouldSkipClass(Class<?> clazz) {
                        return false;
                    }
                })
                .create();

        return gson.toJson(session);
    }

    public void endSession() {
        // just(0) only hops onto an io thread. The value is ignored.
        Observable.just(0)
                .observeOn(Schedulers.io())
                .subscribe(integer -> {
                    synchronized (AdrSessionTracker.this) {
                        if (session != null) {
                            // Finalising first makes the current session eligible for this upload
                            // at once, without waiting for the timeout.
                            session.finalise();

                            postToUserEvent();

                            // The session is cleared even if the upload failed. Its stored row
                            // remains and is picked up by a later upload.
                            session = null;
                        }
                    }
                });
    }

    public void init(PayMyParkApplication application) {
        this.mContext = application;
    }

    public void log(AbstractEvent e) {
        Observable.just(0)
                .observeOn(Schedulers.io())
                .subscribe(integer -> {
                    try {
                        // Events logged while no session is set are dropped.
                        if (session != null) {
                            session.log(e);
                        }
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                });
    }

    public void logNetworkThrowable(String msg, Throwable throwable) {
        // Needs the context set by init.
        log(new NetworkThrowableEvent(mContext, msg, throwable));
    }

    public void newSession(int regionId, String uniqueId) {
        Observable.just(0)
                .observeOn(Schedulers.io())
                .subscribe(integer -> {
                    synchronized (AdrSessionTracker.this) {
                        //when starting a new session, try to POST all previous session
                        postToUserEvent();

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                        // Falls back to "CasualUser" when no email address is saved.
                        String username = prefs.getString("emailAddress", "CasualUser");

                        // A previous session that was never ended is replaced without being
                        // finalised. It stays stored until its timeout makes it eligible for
                        // upload.
                        session = new AdrSession(regionId, username, uniqueId);
                        // start must run before the first log, because log only writes to a
                        // session already stored.
                        session.start();

                        session.log(new DeviceInfoEvent());
                    }
                });
    }
}
