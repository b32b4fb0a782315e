package com.talvetix.view;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastViewTest {

	@Test
	public void formatTimePadsMinutesAndSecondsAndWrapsHoursAtADay() {
		assertEquals("0:00:00", PodcastView.formatTime(999));
		assertEquals("0:01:05", PodcastView.formatTime(65000));
		assertEquals("1:02:05", PodcastView.formatTime(3725000));
		assertEquals("12:30:10", PodcastView.formatTime(45010000));
		assertEquals("1:00:00", PodcastView.formatTime(25 * 3600000L));
	}
}
