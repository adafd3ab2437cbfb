/*
 * Covers UnityTestActivity's start-up, back key, stored gift and currency data, rotation and photo
 * flow. The photo tests follow a chain of activity results: a gallery pick (PHOTOZOOM) or camera
 * shot (PHOTOHRAPH) leads to a crop request (PHOTORESOULT). The crop's output is then saved as
 * Data/image.png under getSDPath() before "image.png" goes to Unity's TakePhoto. writeCropOutput
 * stands in for the crop app, and player returns the first view in the content frame.
 */
package com.seltatia.projectx.xb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class UnityTestActivityTest extends ActivityTestBase {

	@Test
	public void startShowsTheFocusedPlayerFullScreen() {
		View player = player();
		assertTrue(player instanceof UnityPlayer);
		assertTrue(player.isFocused());
		assertTrue((activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		// The static width and height must equal the screen's pixel size once setup has finished.
		assertEquals(dm.widthPixels, UnityTestActivity.width);
		assertEquals(dm.heightPixels, UnityTestActivity.height);
		assertEquals(0, activity.getCurrentState());
		assertTrue(activity.isSDKFinished());
	}

	@Test
	public void backKeyAsksUnityToTakeThePhoto() {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back is handled by sending "image.png" to TakePhoto.
		assertEquals(Arrays.asList("image.png"), sent("TakePhoto"));
	}

	@Test
	public void giftAndCurrencyInfoAreKept() {
		// setCurrency keeps its four values in static fields, in argument order.
		activity.setCurrency(10, 20, 3, 4);
		assertArrayEquals(new int[] {10, 20, 3, 4}, new int[] {UnityTestActivity.mMoneyCnt,
				UnityTestActivity.mGoldCnt, UnityTestActivity.mGiftCnt, UnityTestActivity.mVIPLevel});
		// The gift list is static and may already hold entries, so the count starts from its
		// current size; the same gift added twice must be kept once.
		int gifts = UnityTestActivity.mGiftInfo.size();
		activity.setGiftInfo(7001, "Rose", 50, 1);
		activity.setGiftInfo(7001, "Rose", 50, 1);
		assertEquals(gifts + 1, UnityTestActivity.mGiftInfo.size());
		assertEquals(7001, UnityTestActivity.mGiftInfo.get(gifts).nID);
	}

	@Test
	public void rotationResizesThePlayerAndTellsUnity() {
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// After the configuration change, the player's layout must follow the new static size, and
		// the size goes to Unity through messgae as "width height".
		controller.configurationChange(landscape);
		ViewGroup.LayoutParams size = player().getLayoutParams();
		assertEquals(UnityTestActivity.width, size.width);
		assertEquals(UnityTestActivity.height, size.height);
		assertTrue(sent("messgae").contains(UnityTestActivity.width + " " + UnityTestActivity.height));
	}

	@Test
	public void pickedPhotoIsCroppedAndSavedForUnity() throws IOException {
		activity.TakePhoto("avatar");
		IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(UnityTestActivity.PHOTOZOOM, pick.requestCode);

		File picked = new File(Environment.getExternalStorageDirectory(), "picked.jpg");
		// picked.jpg need not exist, because the crop request only carries its URI.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(UnityTestActivity.PHOTORESOULT, crop.requestCode);
		assertEquals(Uri.fromFile(picked), crop.intent.getData());

		// the crop app writes its output where the activity asked
		Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals(writeCropOutput().getCanonicalPath(), new File(output.getPath()).getCanonicalPath());

		// With the output written, the crop's OK result makes the activity save the image, whose
		// width must be 8.
		shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		Bitmap saved = BitmapFactory.decodeFile(activity.getSDPath() + "Data/image.png");
		assertEquals(8, saved.getWidth());
		assertEquals(Arrays.asList("image.png"), sent("TakePhoto"));
	}

	@Test
	public void cropThatCannotBeReadOrSavedSendsNoPhoto() throws IOException {
		// A camera result with null data still leads to a crop of temp.jpg.
		activity.onActivityResult(UnityTestActivity.PHOTOHRAPH, Activity.RESULT_OK, null);
		IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
		// the crop app wrote no output
		shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		assertTrue(sent("TakePhoto").isEmpty());

		// a folder stands where the photo is saved
		new File(activity.getSDPath() + "Data/image.png").mkdirs();
		writeCropOutput();
		shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		assertTrue(sent("TakePhoto").isEmpty());
	}

	@Test
	public void cameraPhotoGoesToTheCrop() {
		activity.onActivityResult(UnityTestActivity.PHOTOHRAPH, Activity.RESULT_OK, null);
		IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(UnityTestActivity.PHOTORESOULT, crop.requestCode);
		assertEquals(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")),
				crop.intent.getData());
	}

	// What the crop app writes where the activity asks: an 8x8 red JPEG.
	private static File writeCropOutput() throws IOException {
		// The file name must be the one the activity puts in EXTRA_OUTPUT, as the pick test
		// checks.
		File small = new File(Environment.getExternalStorageDirectory(), "small.jpg");
		Bitmap cropped = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(small);
		cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return small;
	}

	private View player() {
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}
}
