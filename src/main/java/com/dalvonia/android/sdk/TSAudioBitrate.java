/*
 * Three fixed audio bitrate choices, each carrying a number (16, 32 or 64) that getAudioBitrate
 * returns.
 */
package com.dalvonia.android.sdk;

public enum TSAudioBitrate {
	
TSAudioBitrate16kbps(16), TSAudioBitrate32kbps(32), TSAudioBitrate64kbps(64);
	
	private final int audioBitrate;
	
	TSAudioBitrate(final int ab){
		audioBitrate = ab;
	}

	public int getAudioBitrate() {
		return audioBitrate;
	}

}
