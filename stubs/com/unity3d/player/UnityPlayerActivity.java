// Stand-in for Unity's player activity (the engine is not rebuilt here): the subclass makes the player.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
	/**
	 * Never set here, unlike Unity.
	 */
	protected UnityPlayer mUnityPlayer;
}
