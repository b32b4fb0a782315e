package com.talvetix.triton;

import android.content.Context;

/**
 * Session with the Triton service for the site id and code from the app config.
 */
public class TritonClient {

	Context context;
	String siteId;
	String code;

	public TritonClient(Context context, String siteId, String code) {
		this.context = context;
		this.siteId = siteId;
		this.code = code;
	}

	public void endSession() {
		context = null;
		siteId = null;
		code = null;
	}
}
