/*
 * Gives every subclass a fresh UnityTestActivity, built and taken through its setup lifecycle
 * before each test. It adds two helpers: sent reads the Unity messages logged under the "Unity"
 * tag, and await pumps the main looper while background threads finish.
 */
package com.seltatia.projectx.xb;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

// Starts UnityTestActivity as the launcher does, with external storage mounted.
@RunWith(RobolectricTestRunner.class)
public abstract class ActivityTestBase {

	protected ActivityController<UnityTestActivity> controller;
	protected UnityTestActivity activity;

	@Before
	public void launch() {
		// Set before the build, so the activity sees mounted storage from onCreate on.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		controller = Robolectric.buildActivity(UnityTestActivity.class).setup();
		activity = controller.get();
	}

	// The messages that the activity sent to the method of "Main Camera" in Unity, in order.
	static List<String> sent(String method) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			// Log entries are read as object|method|message; the limit of 3 keeps any '|' inside
			// the message part.
			String[] parts = item.msg.split("\\|", 3);
			if (parts[0].equals("Main Camera") && parts[1].equals(method)) {
				messages.add(parts[2]);
			}
		}
		return messages;
	}

	// Runs the main looper until the condition holds (background threads post to it).
	static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		// Idles once before the first check, so work that is already posted runs first.
		shadowOf(Looper.getMainLooper()).idle();
		while (!condition.getAsBoolean()) {
			// Fails after 30 seconds instead of hanging the run.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
