/*
 * Handles broadcasts sent from app notifications, choosing an action from the NOTIFICATION_TYPE
 * extra. "GOTO_LOG_IN" opens the login screen, "MoveToFront" brings this app's running task back
 * to the foreground, and other strings are ignored. Exceptions in either action are caught and
 * printed, not rethrown.
 */
package nz.co.norrivio.paymypark.purchases;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import nz.co.norrivio.paymypark.registration.LoginActivity;

public class AlertNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		final String notificationType = intent.getStringExtra("NOTIFICATION_TYPE");
		switch (notificationType) {
			case "GOTO_LOG_IN":
				gotoLogin(context);
				break;
			case "MoveToFront":
				moveToFront(context);
				break;
		}
	}

	private void gotoLogin(Context context) {
		try {
			Intent in = new Intent(context, LoginActivity.class);
			// A receiver's context has no activity task, so FLAG_ACTIVITY_NEW_TASK is needed to
			// start an activity from it.
			in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(in);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void moveToFront(Context context) {
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// Scans up to 100 running tasks and moves each one whose top activity belongs to this
			// package to the front, together with the home task behind it.
			List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(100);

			for (ActivityManager.RunningTaskInfo info : list) {
				if (info.topActivity.getPackageName().equals(context.getPackageName())) {
					am.moveTaskToFront(info.id, ActivityManager.MOVE_TASK_WITH_HOME);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
