// Plain stand-in for the DalvoNia audio ad SDK: it has no audio ad and says so to its listener.
package com.dalvonia.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AdClient {

	private AdClientListener mListener;

	public AdClient(Context context, String target) {
	}

	public void enterActivity(Activity activity, AdClientListener listener) {
		mListener = listener;
	}

	public void leaveActivity() {
		mListener = null;
	}

	public void showInlineAd(int seconds) {
		final AdClientListener listener = mListener;
		if (listener == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onNoAdAvailable();
			}
		});
	}
}
