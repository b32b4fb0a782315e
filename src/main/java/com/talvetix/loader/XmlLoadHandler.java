/*
 * Callbacks for an XML load, each given the SAX handler that received the parse events.
 */
package com.talvetix.loader;

import org.xml.sax.helpers.DefaultHandler;

public interface XmlLoadHandler {
	public void onXmlLoaded(DefaultHandler handler);
	
	public void onNetworkError(DefaultHandler handler);
	
	public void onParseError(DefaultHandler handler);
}
