// Plain stand-in for the Localytics analytics SDK: events are kept in memory, nothing is uploaded.
package com.localytics.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LocalyticsSession {

	public final List<String> events = new ArrayList<String>();

	public LocalyticsSession(Context context, String appKey) {
	}

	public void open(List<String> customDimensions) {
	}

	public void tagEvent(String event) {
		events.add(event);
	}

	public void upload() {
	}

	public void close() {
	}
}
