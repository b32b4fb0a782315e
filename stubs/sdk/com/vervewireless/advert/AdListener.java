// Plain stand-in for the Verve ad SDK's listener.
package com.vervewireless.advert;

public interface AdListener {
	void onAdError(AdError error);
	void onAdLoaded(AdResponse response);
	void onNoAdReturned(AdResponse response);
}
