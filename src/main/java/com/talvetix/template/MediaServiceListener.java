/*
 * Callbacks through which the service reports playback state and titles.
 */
package com.talvetix.template;

public interface MediaServiceListener {

	void showError();
	void showBuffering();
	void showStopped();
	void showPlaying();
	void showNoConnection();
	void metadataReceived(String title);
}
