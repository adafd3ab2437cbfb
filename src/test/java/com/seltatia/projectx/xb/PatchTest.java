/*
 * Tests applying a binary patch picked in the file chooser. choose calls the private selectFile by
 * reflection with SELECTFILE, checks that a GET_CONTENT chooser started and returns the chosen URI
 * as an OK result. The first test uses bsdiff to make a patch from the installed APK to a copy
 * with one byte flipped. It expects new.apk to equal that copy and an install VIEW intent for it.
 * The second test expects nothing to be installed for a plain text file.
 */
package com.seltatia.projectx.xb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class PatchTest extends ActivityTestBase {

	private final File storage = Environment.getExternalStorageDirectory();

	// As the game's scripts do through JNI: the file chooser, then the chosen file as its result.
	private void choose(Uri patch) throws Exception {
		Method selectFile = UnityTestActivity.class.getDeclaredMethod("selectFile", int.class);
		selectFile.setAccessible(true);
		selectFile.invoke(activity, UnityTestActivity.SELECTFILE);
		IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
		// Clears the chooser intent, so a later getNextStartedActivity sees only what the result
		// started.
		shadowOf(activity).clearNextStartedActivities();
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(patch));
	}

	@Test
	public void patchOfTheInstalledApkIsInstalled() throws Exception {
		File installed = new File(activity.getPackageManager()
				.getApplicationInfo(activity.getPackageName(), 0).sourceDir);
		byte[] changed = Files.readAllBytes(installed.toPath());
		// XOR with 0x5A always changes the byte, so the two APKs always differ.
		changed[changed.length / 2] ^= 0x5A;
		File changedApk = new File(storage, "changed.apk");
		Files.write(changedApk.toPath(), changed);
		File patch = new File(storage, "update.patch");
		// Needs a bsdiff executable on the PATH; exit code 0 means the patch was written.
		Process bsdiff = new ProcessBuilder("bsdiff", installed.getPath(), changedApk.getPath(), patch.getPath())
				.inheritIO().start();
		assertEquals(0, bsdiff.waitFor());

		// the chooser hands the file over through a content provider
		Uri chosen = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Aupdate.patch");
		// Robolectric's resolver returns the patch's bytes for this URI, as a document provider
		// would.
		shadowOf(activity.getContentResolver()).registerInputStream(chosen, new FileInputStream(patch));
		choose(chosen);

		assertArrayEquals(changed, Files.readAllBytes(new File(storage, "new.apk").toPath()));
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent must point at new.apk through a file URI under external storage.
		assertEquals("file://" + storage + "/new.apk", install.getDataString());
	}

	@Test
	public void fileThatIsNotAPatchInstallsNothing() throws Exception {
		File notPatch = new File(storage, "notes.txt");
		Files.write(notPatch.toPath(), "not a patch".getBytes("UTF-8"));

		// Uses a file URI here, not a content URI.
		choose(Uri.fromFile(notPatch));

		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(new File(storage, "new.apk").exists());
		// A bad patch must leave the activity running.
		assertFalse(activity.isFinishing());
	}
}
