/*
 * Checks local notifications and the CPU frequency against the machine. goOff compares each
 * scheduled alarm's trigger time with the window between the call and now, fires it and idles the
 * looper so the broadcasts reach Notifier. The notification test then reads what
 * NotificationManager shows. The CPU test computes the expected value in a shell using CPUHelper's
 * rule and compares it with getCPUInfo.
 */
package com.seltatia.projectx.xb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

public class NotifierTest extends ActivityTestBase {

	// Fires the scheduled alarms, checking that each is set its seconds after the time of the call.
	private void goOff(long called, int... seconds) {
		ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
		long now = System.currentTimeMillis();
		List<ScheduledAlarm> scheduled = new ArrayList<ScheduledAlarm>(alarms.getScheduledAlarms());
		assertEquals(seconds.length, scheduled.size());
		// ScheduledAlarm sorts by trigger time, so the i-th alarm is matched with the i-th
		// smallest delay.
		Collections.sort(scheduled);
		for (int i = 0; i < seconds.length; i++) {
			ScheduledAlarm alarm = scheduled.get(i);
			assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
			// Scheduling happened between called and now, so a 60-second alarm must fall within
			// [called + 60000, now + 60000].
			assertTrue(alarm.triggerAtTime >= called + seconds[i] * 1000L);
			assertTrue(alarm.triggerAtTime <= now + seconds[i] * 1000L);
			alarms.fireAlarm(alarm);
		}
		// Delivers the broadcasts that firing queued, so onReceive has run before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertShown(Notification notification, String title, String note) {
		assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(note, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void notificationsGoOffAtTheirTimes() {
		ShadowNotificationManager shown = shadowOf(activity.getSystemService(NotificationManager.class));
		long called = System.currentTimeMillis();
		activity.RegNotifier("Energy", "Your energy is full", 60, 1);
		activity.RegNotifier("Gift", "A gift is waiting", 600, 2);
		goOff(called, 60, 600);
		assertEquals(2, shown.size());
		assertShown(shown.getNotification(1), "Energy", "Your energy is full");
		assertShown(shown.getNotification(2), "Gift", "A gift is waiting");

		called = System.currentTimeMillis();
		// Reusing id 1 replaces the earlier Energy notification: two are still shown, and only the
		// one new alarm is expected to be scheduled.
		activity.RegNotifier("Energy", "Half of your energy is back", 30, 1);
		goOff(called, 30);
		assertEquals(2, shown.size());
		assertShown(shown.getNotification(1), "Energy", "Half of your energy is back");
	}

	@Test
	public void cpuInfoIsTheMachinesHighestFrequency() throws Exception {
		// Takes the largest cpuinfo_max_freq across cores; otherwise it takes the largest "cpu
		// MHz" times 1000, rounded half up through int(x*1000+0.5); otherwise it gives -1.
		String script = "f=$(cat /sys/devices/system/cpu/cpu*/cpufreq/cpuinfo_max_freq 2>/dev/null | sort -n | tail -1);"
				+ " [ -n \"$f\" ] && echo $f || awk -F: '/^cpu MHz/ { v = int($2 * 1000 + 0.5); if (v > m) m = v }"
				+ " END { print m ? m : -1 }' /proc/cpuinfo";
		Process shell = new ProcessBuilder("sh", "-c", script).start();
		String expected = new BufferedReader(new InputStreamReader(shell.getInputStream())).readLine();
		assertEquals(Integer.parseInt(expected), activity.getCPUInfo());
	}
}
