/*
 * Sends events by two routes: ADREvent objects to Firebase Analytics, and UserEvent records to the
 * server through CommunicationsInterface, either blocking or asynchronous. A single lazily created
 * instance holds the Context that init supplies. Until init has run, both logEvent methods return
 * without doing anything.
 */
package nz.co.norrivio.paymypark.utils;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Date;

import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.communications.dto.UserEvent;
import nz.co.norrivio.paymypark.models.Status;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ADREventLogger
{
	private Context mContext;


	/**
	 * volatile makes the double-checked locking in getInstance publish a fully built instance.
	 */
	private volatile static ADREventLogger mInstance;

	public static ADREventLogger getInstance()
	{
		if (mInstance == null)
		{
			synchronized (ADREventLogger.class) 
			{
				if (mInstance == null)
				{
					mInstance = new ADREventLogger();
				}
			}
		}
		return mInstance;
	}

	/**
	 * Getting the FirebaseAnalytics instance here sets up analytics before the first event is
	 * logged.
	 */
	public void init(Context context)
	{
		mContext = context;
		FirebaseAnalytics.getInstance(mContext);
	}

	public void logEvent(ADREvent event)
	{
		if (mContext==null||event==null) {
			return;
		}

		String key = event.getEventKey();

		// A null or empty event name is replaced with "ADR".
		if (key==null||key.length()<=0) {
			key = "ADR";
		}

		FirebaseAnalytics.getInstance(mContext).logEvent(key, event.getBundle());
	}

	/**
	 * Blocks until the server answers and returns true only when its GenStatus equals the
	 * RESULT_SUCCESS ordinal. Any exception gives false. Unlike the asynchronous logEvent, the
	 * caller supplies the token, and mContext is not checked.
	 */
	public boolean logEventSync(String eventType, String message, String authenticationToken)
	{
		try
		{
			UserEvent ue = new UserEvent();
			ue.authenticationToken = authenticationToken;
			ue.date = new Date().toLocaleString();
			// The device version sent is this fixed number.
			ue.deviceVersion = String.valueOf(142);
			ue.eventType = eventType;
			ue.message = message;

			return CommunicationsInterface.getCPInterface(mContext).addUserEventSync(ue).GenStatus ==
					Constants.GenStatus.RESULT_SUCCESS.ordinal();
		}
		catch(Exception e)
		{
			//fail silently
		}

		return false;
	}

	public void logEvent(String eventType, String message)
	{
		try
		{
			if(null == mContext)
				return;

			String authenticationToken = PreferenceManager.getDefaultSharedPreferences(mContext).
					getString("authentication_token", null);
			// A missing or empty stored token is sent as "CasualUser".
			authenticationToken = TextUtils.isEmpty(authenticationToken) ? "CasualUser" : authenticationToken;

			UserEvent ue = new UserEvent();
			ue.authenticationToken = authenticationToken;
			ue.date = new Date().toLocaleString();
			ue.deviceVersion = String.valueOf(142);
			ue.eventType = eventType;
			ue.message = message;
			// Both callbacks are empty, so the outcome of this request is ignored.
			CommunicationsInterface.getCPInterface(mContext).addUserEvent(ue, new Callback<Status>()
			{
				@Override
				public void failure(RetrofitError error)
				{
					//do nothing
				}

				@Override
				public void success(Status status, Response response)
				{

				}
			});
		}
		catch(Exception e)
		{
			//fail silently
		}
	}
}
