package com.talvetix.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArrowScrollViewTest {

	@Test
	public void reportsScrollToListener() {
		ArrowScrollView sv = new ArrowScrollView(RuntimeEnvironment.getApplication(), null);
		View child = new View(RuntimeEnvironment.getApplication());
		child.setMinimumWidth(1000);
		sv.addView(child, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 50));
		sv.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
		sv.layout(0, 0, 100, 50);

		final Object[] seen = new Object[3];
		sv.setScrollViewListener(new ScrollViewListener() {
			public void onScrollChanged(ArrowScrollView scrollView, int x, int y, int oldx, int oldy) {
				seen[0] = scrollView;
				seen[1] = x;
				seen[2] = oldx;
			}
		});
		sv.scrollTo(50, 0);

		assertSame(sv, seen[0]);
		assertEquals(50, seen[1]);
		assertEquals(0, seen[2]);
	}
}
