// Plain stand-in for the DalvoNia audio ad SDK's listener.
package com.dalvonia.android.sdk;

public interface AdClientListener {
	void onAdFinished();
	void onNoAdAvailable();
}
