/*
 * Three audio format choices, each holding a numeric code that getAudioType returns.
 */
package com.dalvonia.android.sdk;

public enum TSAudioFormat {
    TSAudioMP3(0), TSAudioAAC(1), TSAudioOGG(2);

    @Override
    public String toString() {
        // Codes 1 and 2 give "aac" and "ogg"; any other code, here only 0, gives "mp3".
        return (audioFormat == 1) ? "aac" : (audioFormat == 2) ? "ogg" : "mp3";
    }
	
	private final int audioFormat;
	
	TSAudioFormat(final int af){
		audioFormat = af;
	}

	public int getAudioType() {
		return audioFormat;
	}
}
