/*
 * Stand-in for the connection to the Google Play services app (absent here), shared by the Auth and
 * Wearable stand-ins: the Api.Client that the real GoogleApiClient (play-services-base) builds for
 * their Api and connects. It needs no service: connect() succeeds at once, reported on the
 * client's looper, and the calls made through it are answered in this process.
 */
package stubs.gms;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Set;

/**
 * Reports a successful connection on the client's looper without binding any service; if
 * disconnect() runs before the posted task does, the task sees connecting cleared and reports
 * nothing.
 */
public final class LocalApiClient implements Api.Client {
    private final Context context;
    private final Handler handler;
    private final ConnectionCallbacks callbacks;
    private boolean connecting;
    private boolean connected;

    private LocalApiClient(Context context, Looper looper, ConnectionCallbacks callbacks) {
        this.context = context;
        this.handler = new Handler(looper);
        this.callbacks = callbacks;
    }

    /** The builder to give the Api of a stand-in. */
    public static <O> Api.AbstractClientBuilder<LocalApiClient, O> builder() {
        return new Api.AbstractClientBuilder<LocalApiClient, O>() {
            @Override
            public LocalApiClient buildClient(Context context, Looper looper, ClientSettings settings, O options,
                                              ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
                return new LocalApiClient(context, looper, callbacks);
            }
        };
    }

    public Context getContext() {
        return context;
    }

    @Override
    public void connect(BaseGmsClient.ConnectionProgressReportCallbacks progress) {
        connecting = true;
        handler.post(() -> {
            if (!connecting) return;
            connecting = false;
            connected = true;
            progress.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
            callbacks.onConnected(null);
        });
    }

    @Override
    public void disconnect() {
        connecting = false;
        connected = false;
    }

    @Override
    public void disconnect(String reason) {
        disconnect();
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public boolean isConnecting() {
        return connecting;
    }

    /**
     * An empty body here, where a real Play services client fetches its remote service through the
     * service broker.
     */
    @Override
    public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {
    }

    @Override
    public boolean requiresSignIn() {
        return false;
    }

    @Override
    public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
        callbacks.onSignOutComplete();
    }

    @Override
    public boolean requiresAccount() {
        return false;
    }

    @Override
    public boolean requiresGooglePlayServices() {
        // False here, whereas a real BaseGmsClient answers true.
        return false;
    }

    @Override
    public boolean providesSignIn() {
        return false;
    }

    @Override
    public Intent getSignInIntent() {
        return null;
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.append(prefix).append("LocalApiClient connected=").println(connected);
    }

    @Override
    public IBinder getServiceBrokerBinder() {
        return null;
    }

    @Override
    public Feature[] getRequiredFeatures() {
        return new Feature[0];
    }

    @Override
    public Feature[] getAvailableFeatures() {
        return new Feature[0];
    }

    @Override
    public int getMinApkVersion() {
        return 0;
    }

    @Override
    public String getEndpointPackageName() {
        return context.getPackageName();
    }

    @Override
    public String getLastDisconnectMessage() {
        return null;
    }

    @Override
    public Set<Scope> getScopesForConnectionlessNonSignIn() {
        return Collections.emptySet();
    }
}
