/*
 * Drives login and logout through the Ini3LoginActivity screen that the activity starts for a
 * result. signIn types the user id into the form's first child and clicks its second. answer hands
 * the screen's result back to the activity and parses the JSON in the last userCallback message
 * sent to Unity. The tests check result codes and data for a signed-in user, an empty user id and
 * a logout.
 */
package com.seltatia.projectx.xb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ini3.Ini3LoginActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class LoginTest extends ActivityTestBase {

	// The login screen that the activity started, with the user id typed and "Login" pressed.
	private JSONObject signIn(String userId) throws Exception {
		activity.login();
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// Login must start its screen with request code 99; logout uses 999.
		assertEquals(99, started.requestCode);
		Activity screen = Robolectric.buildActivity(Ini3LoginActivity.class, started.intent).setup().get();
		// Relies on the form's layout: the content's first child is a group whose child 0 is the
		// id field and whose child 1 is the login button.
		ViewGroup form = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) form.getChildAt(0)).setText(userId);
		form.getChildAt(1).performClick();
		return answer(started, screen);
	}

	private JSONObject answer(IntentForResult started, Activity screen) throws Exception {
		ShadowActivity result = shadowOf(screen);
		// The result code and intent that the screen set go back to the activity as if the screen
		// had closed.
		shadowOf(activity).receiveResult(started.intent, result.getResultCode(), result.getResultIntent());
		List<String> callbacks = sent("userCallback");
		// Takes the newest callback, since that is the one this answer produced.
		return new JSONObject(callbacks.get(callbacks.size() - 1));
	}

	@Test
	public void loginSendsTheUserToUnity() throws Exception {
		JSONObject callback = signIn("player1");
		assertEquals(112501, callback.getInt("resultCode"));
		JSONObject data = callback.getJSONObject("data");
		assertEquals("player1", data.getString("uid"));
		assertEquals("player1", data.getString("userName"));
		assertEquals("Ini3", data.getString("channelCode"));
		// Checks only that a token is present, not its value.
		assertFalse(data.getString("token").isEmpty());
	}

	@Test
	public void loginWithoutUserIdFails() throws Exception {
		// An empty id must give a different result code and a non-empty detail text.
		JSONObject callback = signIn("");
		assertEquals(112500, callback.getInt("resultCode"));
		assertFalse(callback.getJSONObject("data").getString("detail").isEmpty());
	}

	@Test
	public void logoutSendsOutToUnity() throws Exception {
		activity.logout();
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(999, started.requestCode);
		// The screen is built from logout's intent and answers without any input.
		Activity screen = Robolectric.buildActivity(Ini3LoginActivity.class, started.intent).setup().get();
		JSONObject callback = answer(started, screen);
		assertEquals(160105, callback.getInt("resultCode"));
		assertEquals("out", callback.getJSONObject("data").getString("customParams"));
	}
}
