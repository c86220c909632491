/*
 * Describes this device: the Android ID from secure settings, a fixed ANDROID type and the build
 * model. The push token is left null by the constructor.
 */
package com.lordetia.intouch.objects.wsresponses;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class DeviceObj {
	public String deviceId;
	public String deviceType;
	public String pushNotificationToken;
	public String model = Build.MODEL;
	

	public DeviceObj(Context context) {
		// Device ID
		deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		// Device Type
		deviceType = "ANDROID";
	}

}
