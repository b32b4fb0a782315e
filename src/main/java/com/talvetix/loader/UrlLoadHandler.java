/*
 * Callback pair through which a URL load reports either the fetched text or a failure.
 */
package com.talvetix.loader;

public interface UrlLoadHandler {
	public void onUrlLoaded(String pageData);
	
	public void onNetworkError();
}
