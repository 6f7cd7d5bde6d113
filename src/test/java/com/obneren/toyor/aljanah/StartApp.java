/*
 * Launches the default player activity, runs the app services and prints each list item so the
 * loaded playlist titles can be read in the console.
 */
package com.obneren.toyor.aljanah;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app with Robolectric as its host: the launcher activity is created, started and
 * resumed, the services run, and the titles it lists are printed. Not part of the suite; run it
 * with: mvn -q -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		AppServices services = new AppServices();
		AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
		services.run();
		// Each item is printed through its toString, one item per line, in list order.
		for (int i = 0; i < activity.getListAdapter().getCount(); i++) {
			System.out.println(activity.getListAdapter().getItem(i));
		}
	}
}
