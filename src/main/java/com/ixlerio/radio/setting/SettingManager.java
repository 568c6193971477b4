/*
 * Static helpers over one private SharedPreferences file named radio_settings. Each call looks the
 * file up again from the given context, so nothing is cached.
 */
package com.ixlerio.radio.setting;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings in SharedPreferences.
 */
public class SettingManager implements ISettingConstants {
	public static final String FILE_NAME_SETTINGS = "radio_settings";

	private static SharedPreferences getSettings(Context mContext) {
		return mContext.getSharedPreferences(FILE_NAME_SETTINGS, Context.MODE_PRIVATE);
	}

	/**
	 * True while MainActivity lives.
	 */
	public static boolean getOnline(Context mContext) {
		// Defaults to false when the key was never written.
		return getSettings(mContext).getBoolean(KEY_ONLINE, false);
	}

	public static void setOnline(Context mContext, boolean isOnline) {
		// commit writes synchronously, so a read right after sees the new value.
		getSettings(mContext).edit().putBoolean(KEY_ONLINE, isOnline).commit();
	}
}
