/*
 * Callback receiving an artist string together with a map of string parameters.
 */
package com.talvetix.template;

import java.util.Map;

public interface IMetadataListener {
	public void metadataReceived(String artist, Map<String, String> params);
}
