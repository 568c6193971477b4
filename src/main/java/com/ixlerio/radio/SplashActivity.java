/*
 * Launch entry that forwards at once to MainActivity with a slide-in-from-right transition and
 * finishes itself, so back from the main screen does not return here.
 */
package com.ixlerio.radio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ypyproductions.utils.DirectionUtils;

/**
 * Launcher: opens MainActivity and finishes.
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DirectionUtils.changeActivity(this, R.anim.slide_in_from_right, R.anim.slide_out_to_left, true,
				new Intent(this, MainActivity.class));
	}
}
