/*
 * Keeps SettingManager's online flag true from onCreate to onDestroy. On a first start only, it
 * adds FragmentStream to the content frame under its tag. The one options item hides that fragment
 * and adds FragmentAboutUs in a single back-stack transaction, so back removes the about screen
 * and shows the same player again. Public helpers let callers show the no-connection dialog or a
 * short toast.
 */
package com.ixlerio.radio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.ixlerio.radio.fragment.FragmentAboutUs;
import com.ixlerio.radio.fragment.FragmentStream;
import com.ixlerio.radio.setting.SettingManager;

/**
 * Hosts the player screen, and the about screen above it from the options menu. Back returns to
 * the player, which stays alive behind.
 */
public class MainActivity extends FragmentActivity {
	public static final int DIALOG_NO_CONNECTION = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SettingManager.setOnline(this, true);
		// Null only on a first creation; after recreation the fragment manager restores
		// FragmentStream itself, and adding it here again would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new FragmentStream(), FragmentStream.TAG).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(R.string.title_about_us);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The item is not checked, since the menu holds just one; hide keeps the player alive, and
		// addToBackStack lets back undo both the hide and the add.
		Fragment mFragmentStream = getSupportFragmentManager().findFragmentByTag(FragmentStream.TAG);
		getSupportFragmentManager().beginTransaction().hide(mFragmentStream)
				.add(android.R.id.content, new FragmentAboutUs(), FragmentAboutUs.TAG)
				.addToBackStack(null).commit();
		return true;
	}

	@Override
	protected void onDestroy() {
		SettingManager.setOnline(this, false);
		super.onDestroy();
	}

	/**
	 * Other ids show nothing; for DIALOG_NO_CONNECTION the tag becomes DIALOG_1, which is how
	 * tests find it.
	 */
	public void showDialogFragment(int idDialog) {
		if (idDialog == DIALOG_NO_CONNECTION) {
			new NoConnectionDialog().show(getSupportFragmentManager(), "DIALOG_" + idDialog);
		}
	}

	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	public void showToast(int resId) {
		showToast(getString(resId));
	}

	/**
	 * Static, so the framework can rebuild it from its class after recreation; the OK button has
	 * no listener and only dismisses.
	 */
	public static class NoConnectionDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity()).setTitle(R.string.app_name)
					.setMessage(R.string.info_no_connection).setPositiveButton(android.R.string.ok, null).create();
		}
	}
}
