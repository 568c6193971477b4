/*
 * Test driver shared by the Robolectric tests. launch builds SplashActivity and then MainActivity
 * from the intent that Splash started. step turns the app's start and stop requests into a
 * PlayerService controller and moves the main looper on by 100 ms. waitFor repeats step until a
 * condition holds or ten seconds of real time pass. The fields are public so tests can destroy the
 * activity or the service directly.
 */
package com.ixlerio.radio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.ixlerio.stream.PlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as Android would: the activity that SplashActivity opens, and the PlayerService
 * that the screen starts and stops, with the main looper idled as the clock goes on.
 */
public class RadioHost {
	public ActivityController<MainActivity> mMainController;
	public ServiceController<PlayerService> mService;

	public MainActivity launch() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// getNextStartedActivity consumes the intent that Splash started, so MainActivity gets
		// exactly its component and extras.
		mMainController = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
		return mMainController.get();
	}

	public void start(Intent intent) {
		// Flags 0 and start id 1 are passed to onStartCommand.
		mService = Robolectric.buildService(PlayerService.class, intent).create().startCommand(0, 1);
	}

	/**
	 * Starts or stops the service where the app asked, then runs what is due in the next 100 ms.
	 */
	public void step() {
		ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		Intent started = application.getNextStartedService();
		if (started != null) {
			start(started);
		}
		// getNextStoppedService is called first, so a stop request is consumed even when no
		// service exists, and is then dropped.
		if (application.getNextStoppedService() != null && mService != null) {
			mService.destroy();
			mService = null;
		}
		// Only the looper clock moves here; stream threads run in real time, which is why waitFor
		// also sleeps.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	public void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Each turn checks the condition, asserts the deadline, steps, then sleeps 10 ms, so a
		// condition that is already true returns without any step.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			step();
		}
	}

	public String text(int id) {
		// Reads from the controller's current activity, so it follows a relaunch.
		return ((TextView) mMainController.get().findViewById(id)).getText().toString();
	}
}
