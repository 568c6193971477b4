/*
 * Robolectric tests of the screens, each starting through RadioHost.launch, which goes via
 * SplashActivity as a real start does. They check the visible player fragment and the online flag
 * before and after destroy. They open the about screen from the options menu and check its five
 * rows, and that back brings back the same player fragment. They also check which intents the
 * first two rows start.
 */
package com.ixlerio.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlerio.radio.constanst.IMyRadiosConstants;
import com.ixlerio.radio.fragment.FragmentAboutUs;
import com.ixlerio.radio.fragment.FragmentStream;
import com.ixlerio.radio.setting.SettingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Launch, and the about screen with what its rows open.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest implements IMyRadiosConstants {
	/**
	 * JUnit makes a new test instance per method, so each test gets a fresh host.
	 */
	private final RadioHost host = new RadioHost();

	@Test
	public void launchOpensThePlayerAndIsOnlineWhileItLives() {
		MainActivity main = host.launch();
		assertTrue(main.getSupportFragmentManager().findFragmentByTag(FragmentStream.TAG).isVisible());
		assertTrue(SettingManager.getOnline(main));
		// Destroying through the controller runs MainActivity.onDestroy, which clears the flag;
		// main still serves as the Context for the read.
		host.mMainController.destroy();
		assertFalse(SettingManager.getOnline(main));
	}

	@Test
	public void aboutListsFiveRowsAndBackReturnsToThePlayer() {
		MainActivity main = host.launch();
		Fragment stream = main.getSupportFragmentManager().findFragmentByTag(FragmentStream.TAG);
		ListView list = openAbout(main);
		// The rows must follow the order of LIST_TITLE_ABOUTS and LIST_CONTENT_ABOUTS.
		assertEquals(5, list.getAdapter().getCount());
		for (int i = 0; i < 5; i++) {
			// A null convertView makes the adapter inflate a fresh row for each index.
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(main.getString(LIST_TITLE_ABOUTS[i]), ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
			assertEquals(main.getString(LIST_CONTENT_ABOUTS[i]), ((TextView) row.findViewById(R.id.tv_content)).getText().toString());
		}
		main.onBackPressed();
		// The back-stack pop runs on the main looper, so the looper is idled before the check.
		shadowOf(Looper.getMainLooper()).idle();
		// assertSame shows the player was only hidden and shown again, not recreated.
		assertSame(stream, main.getSupportFragmentManager().findFragmentByTag(FragmentStream.TAG));
		assertTrue(stream.isVisible());
	}

	@Test
	public void emailRowMailsTheContact() {
		MainActivity main = host.launch();
		// Row 0 starts a mail intent, which the shadow captures instead of running it.
		shadowOf(openAbout(main)).performItemClick(0);
		Intent email = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertEquals("mailto:" + YOUR_EMAIL_CONTACT, email.getDataString());
	}

	@Test
	public void linkRowShowsItsUrlUnderItsTitle() {
		MainActivity main = host.launch();
		shadowOf(openAbout(main)).performItemClick(1);
		ShadowActivity shadowMain = shadowOf(main);
		assertEquals(R.anim.slide_in_from_right, shadowMain.getPendingTransitionEnterAnimationResourceId());
		assertEquals(R.anim.slide_out_to_left, shadowMain.getPendingTransitionExitAnimationResourceId());
		// The captured intent is replayed into a ShowUrlActivity to check the title and URL extras
		// that it carries.
		ShowUrlActivity show = Robolectric.buildActivity(ShowUrlActivity.class, shadowMain.getNextStartedActivity()).setup().get();
		assertEquals(main.getString(R.string.title_website), show.getTitle().toString());
		// Child 0 of the content frame is the WebView that ShowUrlActivity set as its content
		// view.
		WebView webView = (WebView) ((ViewGroup) show.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(URL_YOUR_WEBSITE, shadowOf(webView).getLastLoadedUrl());
	}

	private ListView openAbout(MainActivity main) {
		// Item 0 is the only menu item; its transaction commits asynchronously, hence the idle
		// before the lookup.
		shadowOf(main).clickMenuItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		return main.getSupportFragmentManager().findFragmentByTag(FragmentAboutUs.TAG).getView().findViewById(R.id.list_abouts);
	}
}
