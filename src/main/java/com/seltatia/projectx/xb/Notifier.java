/*
 * Schedules a one-shot alarm that broadcasts back to this receiver after nSec seconds. onReceive
 * then posts an auto-cancelling notification built from the title, text and id carried in the
 * intent extras. The ID is both the PendingIntent request code and the notification id, so
 * registering again with the same ID replaces both.
 */
package com.seltatia.projectx.xb;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// 本地通知: AlarmManager 到时唤醒, 再发出通知
public class Notifier extends BroadcastReceiver {

	public static void registerLocalNotification(Context context, int nSec, String strTitle,
			String strNote, int ID) {
		Intent intent = new Intent(context, Notifier.class);
		intent.putExtra("title", strTitle);
		intent.putExtra("note", strNote);
		intent.putExtra("id", ID);
		// the same ID gives the same PendingIntent: its alarm and notification are replaced
		PendingIntent operation = PendingIntent.getBroadcast(context, ID, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// 1000L widens the value before multiplying, so 600 seconds becomes 600000 ms without int
		// overflow; RTC_WAKEUP fires on wall-clock time even while the device sleeps.
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + nSec * 1000L, operation);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(android.R.drawable.ic_dialog_info)
				.setContentTitle(intent.getStringExtra("title"))
				.setContentText(intent.getStringExtra("note"))
				.setAutoCancel(true)
				.build();
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Uses id 0 when the extra is absent.
		nm.notify(intent.getIntExtra("id", 0), notification);
	}
}
