/*
 * Stand-in for Google Play services Auth (play-services-auth), whose Smart Lock credentials the
 * Google Play services app keeps, absent here: only the members this app calls. No save dialog is
 * shown here, so forceEnableSaveDialog changes nothing.
 */
package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.common.api.Api;

public final class CredentialsOptions implements Api.ApiOptions.Optional {
    private CredentialsOptions() {
    }

    public static final class Builder {
        public Builder forceEnableSaveDialog() {
            return this;
        }

        public CredentialsOptions build() {
            return new CredentialsOptions();
        }
    }
}
