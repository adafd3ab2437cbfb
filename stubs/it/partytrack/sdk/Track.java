// Stand-in for the install-tracking SDK (an ad service): nothing is tracked here.
package it.partytrack.sdk;

import android.content.Context;

public class Track {
	public static void start(Context context, int appId, String appKey) {
	}
}
