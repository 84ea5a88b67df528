/*
 * Stand-in for Google Play services Auth (play-services-auth), whose Smart Lock credentials the
 * Google Play services app keeps, absent here: only the members this app calls.
 */
package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.common.api.Result;

public interface CredentialRequestResult extends Result {
    /** The credential found, or null when the status is not a success. */
    Credential getCredential();
}
