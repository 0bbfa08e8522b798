/*
 * Handles broadcasts sent for a notification. On the "notification_clicked" action it opens the
 * app's launcher activity and passes along the "name" string from the incoming bundle. On
 * "notification_cancelled" it only logs, and any other action, including none, does nothing beyond
 * the first debug log.
 */
package com.privotix.unityplugin;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.weltara.sdk.Utile;

public class NotificationClickReceiver extends BroadcastReceiver{
	public static final String TAG = "NotificationClickReceiver";
	public static final String TYPE = "type";
	/**
	 * Key used both to read the incoming bundle and to attach the new one to the launched
	 * activity.
	 */
	public static final String BUNDLE = TAG + "-bundle";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// A missing action becomes "" so the equals checks below cannot throw and match neither
		// case.
		action = action == null ? "" : action;
		int type = intent.getIntExtra(TYPE, -1);
		Bundle bundle = intent.getBundleExtra(BUNDLE);
		String name = "";
		if (bundle != null) {
			String bundleName = bundle.getString("name");
			if (bundleName != null) {
				name = bundleName;
			}
		}

		if(Utile.isDebug()) { Utile.LogDebug(TAG, "onReceive, action: " + action + ", type: " + type + ", name: " + name); }
		if (action.equals("notification_clicked")) {
			if(Utile.isDebug()){ Utile.LogDebug(TAG, "onReceive, notification_clicked"); }
			try {
				Context appContext = context.getApplicationContext();
				String packageName = appContext.getPackageName();
				// Resolves the launcher activity class. If the package has no launch intent this
				// throws and is caught below.
				String className = appContext.getPackageManager().getLaunchIntentForPackage(packageName).getComponent().getClassName();
				Intent intentMainActivity = new Intent(Intent.ACTION_MAIN);
		        intentMainActivity.addCategory(Intent.CATEGORY_LAUNCHER);
		        // NEW_TASK is required when starting an activity from a non-activity context such
		        // as this receiver.
		        intentMainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		        intentMainActivity.setComponent(new ComponentName(packageName, className));
				// A fresh bundle carries only the name, which is "" when the incoming bundle
				// lacked it.
				Bundle pushBundle = new Bundle();
				pushBundle.putString("name", name);
				intentMainActivity.putExtra(BUNDLE, pushBundle);
		        context.startActivity(intentMainActivity);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// Collapse the notification shade after launching the app
					Intent intentCollapseNotificationBar = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
					context.sendBroadcast(intentCollapseNotificationBar);
				}
	        }
			catch (Throwable throwable)
			{
				if(Utile.isDebug()) { Utile.LogError(TAG, "onReceive, notification_clicked, Throwable: " + throwable.toString()); }
			}
		} else if (action.equals("notification_cancelled")) {
			if(Utile.isDebug()){ Utile.LogDebug(TAG, "onReceive, notification_cancelled"); }
		}
	}
}
