/*
 * Implements Retrofit's Callback for a call whose response body is typed only as Object, with one
 * handler for success and one for failure.
 */
package nz.co.norrivio.paymypark.app;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LogoutCallback implements Callback<Object> {

        @Override
        public void failure(RetrofitError error) {
            throw null;
        }

        @Override
        public void success(Object o, Response response) {
            throw null;
        }
    }
