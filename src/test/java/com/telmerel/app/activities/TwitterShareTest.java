/*
 * Checks only that TwitterShare, launched with no intent extras through the whole setup lifecycle,
 * shows its window and doesn't finish itself right away.
 */
package com.telmerel.app.activities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TwitterShareTest {

	@Test
	public void opensItsScreen() {
		TwitterShare activity = Robolectric.buildActivity(TwitterShare.class).setup().get();
		assertTrue(activity.getWindow().getDecorView().isShown());
		assertFalse(activity.isFinishing());
	}
}
