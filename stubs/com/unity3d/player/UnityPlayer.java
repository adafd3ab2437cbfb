// Stand-in for Unity's player (the engine is not rebuilt here): a plain view that takes
// the activity's focus and logs what the activity sends to the game's scripts.
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

	public UnityPlayer(Context context) {
		super(context);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public Bundle getSettings() {
		return new Bundle();
	}

	public View getView() {
		return this;
	}

	public void configurationChanged(Configuration newConfig) {
	}

	// One log line under the tag "Unity": game object, method and message.
	public static void UnitySendMessage(String gameObject, String method, String message) {
		// No script runs here, unlike Unity, which calls that method on that game object.
		Log.i("Unity", gameObject + "|" + method + "|" + message);
	}
}
