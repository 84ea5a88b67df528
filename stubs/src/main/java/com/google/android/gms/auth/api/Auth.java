/*
 * Stand-in for Google Play services Auth (play-services-auth), whose Smart Lock credentials the
 * Google Play services app keeps, absent here: only the members this app calls.
 *
 * CREDENTIALS_API is a real Api: the real GoogleApiClient builds a stubs.gms.LocalApiClient for it,
 * which connects at once. CredentialsApi calls go through the real GoogleApiClient.enqueue (so a
 * call made before the connection waits for it) and their results reach the ResultCallback on the
 * client's looper, as real Status objects. The credential is kept in memory for the application
 * (no Google account): save stores it (replacing the one saved before, with no save dialog),
 * request gives it back, or SIGN_IN_REQUIRED when there is none (or the request does not ask for
 * passwords), and delete removes it when its id matches, else answers ERROR. With no account
 * picker here, disableAutoSignIn only answers success: a later request still gives the credential
 * back without asking the user.
 */
package com.google.android.gms.auth.api;

import android.content.Context;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.auth.api.credentials.CredentialsApi;
import com.google.android.gms.auth.api.credentials.CredentialsOptions;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;

import java.util.Map;
import java.util.WeakHashMap;

import stubs.gms.LocalApiClient;

public final class Auth {
    private static final Api.ClientKey<LocalApiClient> CREDENTIALS_CLIENT = new Api.ClientKey<>();

    public static final Api<CredentialsOptions> CREDENTIALS_API =
            new Api<>("Auth.CREDENTIALS_API", LocalApiClient.<CredentialsOptions>builder(), CREDENTIALS_CLIENT);

    public static final CredentialsApi CredentialsApi = new SavedCredentials();

    private Auth() {
    }

    private static final class SavedCredentials implements CredentialsApi {
        /** The saved credential of each application. */
        private final Map<Context, Credential> saved = new WeakHashMap<>();

        @Override
        public PendingResult<CredentialRequestResult> request(GoogleApiClient client, CredentialRequest request) {
            return client.enqueue(new Call<CredentialRequestResult>(client) {
                @Override
                protected void doExecute(LocalApiClient connection) {
                    Credential credential = request.isPasswordLoginSupported() ? saved.get(app(connection)) : null;
                    setResult(credential != null
                            ? requestResult(Status.RESULT_SUCCESS, credential)
                            : createFailedResult(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
                }

                @Override
                protected CredentialRequestResult createFailedResult(Status status) {
                    return requestResult(status, null);
                }
            });
        }

        @Override
        public PendingResult<Status> save(GoogleApiClient client, Credential credential) {
            return client.enqueue(new Call<Status>(client) {
                @Override
                protected void doExecute(LocalApiClient connection) {
                    saved.put(app(connection), credential);
                    setResult(Status.RESULT_SUCCESS);
                }
            });
        }

        @Override
        public PendingResult<Status> delete(GoogleApiClient client, Credential credential) {
            return client.enqueue(new Call<Status>(client) {
                @Override
                protected void doExecute(LocalApiClient connection) {
                    Credential current = saved.get(app(connection));
                    if (current != null && current.getId().equals(credential.getId())) {
                        saved.remove(app(connection));
                        setResult(Status.RESULT_SUCCESS);
                    } else {
                        setResult(new Status(CommonStatusCodes.ERROR, "No saved credential with this id"));
                    }
                }
            });
        }

        @Override
        public PendingResult<Status> disableAutoSignIn(GoogleApiClient client) {
            return client.enqueue(new Call<Status>(client) {
                @Override
                protected void doExecute(LocalApiClient connection) {
                    setResult(Status.RESULT_SUCCESS);
                }
            });
        }

        private static Context app(LocalApiClient connection) {
            return connection.getContext().getApplicationContext();
        }

        private static CredentialRequestResult requestResult(Status status, Credential credential) {
            return new CredentialRequestResult() {
                @Override
                public Status getStatus() {
                    return status;
                }

                @Override
                public Credential getCredential() {
                    return credential;
                }
            };
        }
    }

    /** One call, run once the client is connected. */
    private abstract static class Call<R extends com.google.android.gms.common.api.Result>
            extends BaseImplementation.ApiMethodImpl<R, LocalApiClient> {
        Call(GoogleApiClient client) {
            super(CREDENTIALS_API, client);
        }

        @Override
        protected abstract void doExecute(LocalApiClient connection);

        @Override
        @SuppressWarnings("unchecked")
        protected R createFailedResult(Status status) {
            return (R) status;
        }
    }
}
