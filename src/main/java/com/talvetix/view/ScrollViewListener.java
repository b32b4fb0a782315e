/*
 * Callback reporting scroll position changes of an ArrowScrollView.
 */
package com.talvetix.view;

public interface ScrollViewListener {
	public void onScrollChanged(ArrowScrollView scrollView, int x, int y, int oldx, int oldy);
}
