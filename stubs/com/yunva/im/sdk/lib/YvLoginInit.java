// Stand-in for the voice-chat SDK's start: there is no voice-chat service here, so it does nothing.
package com.yunva.im.sdk.lib;

import android.app.Application;

public class YvLoginInit {
	public static void initApplicationOnCreate(Application application, String appId) {
	}
}
