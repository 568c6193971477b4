/*
 * Steps the host every 100 ms for 30 seconds after launch and prints each new status and song pair
 * shown on the player screen. It asserts nothing, so it passes whatever the screen shows.
 */
package com.ixlerio.radio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric from its launcher and prints what the player screen shows as it
 * changes, for 30 seconds (the README's start).
 */
@RunWith(RobolectricTestRunner.class)
public class RadioStart {

	@Test
	public void start() throws InterruptedException {
		RadioHost host = new RadioHost();
		host.launch();
		String shown = "";
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			host.step();
			String screen = "status: " + host.text(R.id.tv_status) + " | song: " + host.text(R.id.tv_song);
			// Only changes print; the first screen always prints, since it never equals the empty
			// start.
			if (!screen.equals(shown)) {
				System.out.println(shown = screen);
			}
		}
	}
}
