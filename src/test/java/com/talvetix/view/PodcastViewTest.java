/*
 * Checks PodcastView's time formatting and, at xhdpi density, how its titleSize attribute is
 * applied and that play does nothing before any feed is set.
 */
package com.talvetix.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.talvetix.template.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PodcastViewTest {

	@Test
	public void formatTimePadsMinutesAndSecondsAndWrapsHoursAtADay() {
		// 999 ms is under one second and truncates to 0:00:00.
		assertEquals("0:00:00", PodcastView.formatTime(999));
		assertEquals("0:01:05", PodcastView.formatTime(65000));
		assertEquals("1:02:05", PodcastView.formatTime(3725000));
		assertEquals("12:30:10", PodcastView.formatTime(45010000));
		// 25 hours prints as 1:00:00, because hours wrap modulo 24.
		assertEquals("1:00:00", PodcastView.formatTime(25 * 3600000L));
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void titleSizeIsScaledOnceAndPlayBeforeTheFeedDoesNothing() {
		PodcastView v = new PodcastView(RuntimeEnvironment.getApplication(),
				Robolectric.buildAttributeSet().addAttribute(R.attr.titleSize, "10dp").build());
		// xhdpi has density 2, so 10dp becomes 20px; scaling twice would give 40.
		assertEquals(20f, v.mTitle.getTextSize(), 0.01f);
		v.mTogglePlayStop.performClick();
		assertFalse(v.mTogglePlayStop.isSelected());
	}
}
