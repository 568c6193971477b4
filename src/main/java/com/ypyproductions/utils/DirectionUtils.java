/*
 * Switches screens with custom animations: overridePendingTransition has to follow startActivity
 * directly to apply to that switch, so the order is start, override, then the optional finish.
 */
package com.ypyproductions.utils;

import android.app.Activity;
import android.content.Intent;

public class DirectionUtils {

	/**
	 * Starts the intent with the given transition, and finishes the caller when isFinish is set.
	 */
	public static void changeActivity(Activity mActivity, int enterAnim, int exitAnim, boolean isFinish,
			Intent mIntent) {
		mActivity.startActivity(mIntent);
		mActivity.overridePendingTransition(enterAnim, exitAnim);
		if (isFinish) {
			mActivity.finish();
		}
	}
}
