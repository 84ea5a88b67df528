/*
 * Stand-in for Google Play services Wearable (play-services-wearable), whose link to a watch the
 * Google Play services app makes, absent here: only the members this app calls. API is a real Api:
 * the real GoogleApiClient builds a stubs.gms.LocalApiClient for it, which connects at once; no
 * watch is ever paired.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

import stubs.gms.LocalApiClient;

public class Wearable {
    public static final Api<Api.ApiOptions.NoOptions> API =
            new Api<>("Wearable.API", LocalApiClient.<Api.ApiOptions.NoOptions>builder(), new Api.ClientKey<>());

    private Wearable() {
    }
}
