// Plain stand-in for the Verve ad SDK's error.
package com.vervewireless.advert;

public class AdError {

	private final String mMessage;

	public AdError(String message) {
		mMessage = message;
	}

	@Override
	public String toString() {
		return mMessage;
	}
}
