/*
 * Periodic cloud-sync receiver driven by AlarmManager. Each alarm runs CloudSync.syncAllMindmaps,
 * posts a notification when the sync changed something or failed, and then always schedules the
 * next alarm. A randomized delay follows a notification, and the plain interval follows a quiet
 * sync. scheduleDelayedCheck and removeDelayedCheck build the same PendingIntent, so one alarm at
 * most is pending, and autoSyncActive records which of them ran last in this process.
 */
package com.dortatix.drawmindmaps.auxiliary;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.preference.PreferenceManager;

import com.dortatix.drawmindmaps.R;
import com.dortatix.drawmindmaps.Utils;
import com.dortatix.drawmindmaps.ui.MindMapActivity;

import java.util.Date;
import java.util.Random;

public class NotificationPublisher extends BroadcastReceiver {


	private Context context;
	public static boolean autoSyncActive = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Stored for notify, which reads it; notify only works after onReceive has set it.
		this.context = context;

		CloudSync.syncAllMindmaps(context, (ret, info) -> {
			if (info.changed() || info.error) {
				notify(ret);
				scheduleDelayedCheck(context, true);
			} else {
				scheduleDelayedCheck(context, false);
			}
		});
	}

	public static void scheduleDelayedCheck(Context context, boolean randomize) {

		float delay_time;
		SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
		// The interval preference is a string in minutes, defaulting to "5"; values below 1 are
		// raised to 1 minute.
		String s1 = sPref.getString("AutoSyncInterval", "5");
		delay_time = Utils.StrToInt(s1, 5);
		if (delay_time < 1.f) {
			delay_time = 1.f;
		}

		// Spreads the next check uniformly over [1, 2 × interval + 1) minutes, e.g. 1 to 11
		// minutes for an interval of 5.
		if (randomize) {
			Random rnd = new Random();
			// randomize time
			delay_time = rnd.nextFloat() * 2.f * delay_time + 1.f;
		}

		// Minutes to milliseconds: 5 minutes gives 300000 ms.
		long delay = (long)(delay_time * 60.f * 1000.f);
		Intent notificationIntent = new Intent(context, NotificationPublisher.class);
		// Same component, same request code 0: the PendingIntent matches any earlier one, so set
		// replaces the previous alarm rather than adding one.
		PendingIntent broadcast = PendingIntent.getBroadcast(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		long futureInMillis = SystemClock.elapsedRealtime() + delay;
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Elapsed-realtime time counts from boot and is unaffected by clock changes; the WAKEUP
		// type wakes the device to deliver it.
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, broadcast);
		autoSyncActive = true;
	}

	public static void removeDelayedCheck(Context context) {
		Intent notificationIntent = new Intent(context, NotificationPublisher.class);
		PendingIntent broadcast = PendingIntent.getBroadcast(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(broadcast);
		autoSyncActive = false;
	}

	private void notify(String text) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		long[] pattern = { 200, 500, 200, 500, 200 };


		Intent intent = new Intent(context, MindMapActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// The stack builder object will contain an artificial back stack for the
		// started Activity.
		// This ensures that navigating backward from the Activity leads out of
		// the app (Home page).
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		// Adds the back stack for the Intent (but not the Intent itself)
		stackBuilder.addParentStack(MindMapActivity.class);
		// Adds the Intent that starts the Activity to the top of the stack
		stackBuilder.addNextIntent(intent);
		PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "my_channel_01")
				.setContentTitle("DrawMindMap")
				.setContentText(text)
				.setContentIntent(pendingIntent)
				.setSmallIcon(R.drawable.ic_sync_transparent)
				.setLights(Color.RED, 500, 500)
				.setAutoCancel(true);

		// Notification channels exist from API 26; creating the channel again with the same id
		// leaves the existing one in place, and the id must equal the one given to the builder.
		if (Build.VERSION.SDK_INT >= 26) {
			CharSequence name = "channel_name";
			NotificationChannel channel = new NotificationChannel("my_channel_01", name, NotificationManager.IMPORTANCE_LOW);
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(channel);
		}

		Notification notification = builder.build();
		// The id is the current time in seconds, so notifications posted in different seconds
		// stack, and two in the same second replace each other.
		manager.notify((int)(new Date().getTime() / 1000L % Integer.MAX_VALUE), notification);
	}
}
