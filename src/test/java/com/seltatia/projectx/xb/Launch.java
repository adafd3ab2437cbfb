/*
 * Acts as a runner rather than an assertion test. It starts the activity with a launcher MAIN
 * intent through create, start and resume, then prints its state, whether the SDK finished and
 * every message logged under the Unity tag.
 */
package com.seltatia.projectx.xb;

import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

// Starts the app as Android's launcher does and prints what the activity sent to Unity:
// mvn -q test -Dtest=Launch
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// Stops after resume, without the visible step that setup() would add.
		UnityTestActivity activity = Robolectric.buildActivity(UnityTestActivity.class, launcher)
				.create().start().resume().get();
		System.out.println("UnityTestActivity resumed, state " + activity.getCurrentState()
				+ ", SDK finished " + activity.isSDKFinished());
		System.out.println("sent to Unity: " + ShadowLog.getLogsForTag("Unity").size() + " messages");
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			System.out.println("  " + item.msg);
		}
	}
}
