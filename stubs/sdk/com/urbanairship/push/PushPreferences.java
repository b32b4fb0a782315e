// Plain stand-in for the Urban Airship push SDK: only the on/off flag, kept in SharedPreferences.
package com.urbanairship.push;

import android.content.Context;
import android.content.SharedPreferences;

public class PushPreferences {

	private final SharedPreferences mPrefs;

	public PushPreferences(Context context) {
		mPrefs = context.getSharedPreferences("push", Context.MODE_PRIVATE);
	}

	public boolean isPushEnabled() {
		return mPrefs.getBoolean("enabled", false);
	}

	public void setPushEnabled(boolean enabled) {
		mPrefs.edit().putBoolean("enabled", enabled).commit();
	}
}
