/*
 * Checks, under Robolectric, that a launched activity gets a push token, and that one launched
 * offline keeps the empty string until the network returns and it resumes.
 */
package com.vellaro.androidframework;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest extends EngineTestBase {

	@Test
	public void launchedActivityHasAPushToken() {
		launch();
		assertFalse(activity.getPushNotificationToken().isEmpty());
	}

	@Test
	public void tokenWaitsForTheNetworkUntilTheNextResume() {
		setNetwork(false);
		launch();
		assertEquals("", activity.getPushNotificationToken());
		setNetwork(true);
		// Resuming, not relaunching, must be enough to fetch the token.
		controller.pause().resume();
		assertFalse(activity.getPushNotificationToken().isEmpty());
	}
}
