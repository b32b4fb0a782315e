/*
 * Downloads and SAX-parses a URL on a background thread, feeding the events into the caller's
 * DefaultHandler, then reports the outcome on the UI thread through an XmlLoadHandler.
 * doInBackground maps failures to an XmlLoadResult, and onPostExecute turns that into one callback
 * when a load handler is set. Each callback gets the same DefaultHandler, so the caller reads the
 * parsed data from it.
 */
package com.talvetix.loader;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XmlLoadTask extends AsyncTask<Void, Void, XmlLoadTask.XmlLoadResult> {
	private DefaultHandler _handler;
	private XmlLoadHandler _loadHandler;
	private String _sourceUrl;
	
	public enum XmlLoadResult {
		LOADED,
		NETWORK_ERROR,
		PARSE_ERROR
	};

	public XmlLoadTask(String url, DefaultHandler handler, XmlLoadHandler loadHandler) {
		_sourceUrl = url;
		_handler = handler;
		_loadHandler = loadHandler;
	}

	@Override
    protected XmlLoadTask.XmlLoadResult doInBackground(Void... params) {
		XmlLoadResult result = XmlLoadResult.LOADED;
		
		try {           
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // Do not resolve external entities from remote documents
            try {
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) { }
            xr.setContentHandler(_handler);
            xr.parse(new InputSource(new URL(_sourceUrl).openStream()));
    	} catch (IOException e) {
    		Log.e("E", "XmlLoadTask IO Error: " + e.getMessage());
    		result = XmlLoadResult.NETWORK_ERROR;
		} catch (Exception e) {
	    	Log.d("E", "XmlLoadTask: " + e.getMessage());
	    	result = XmlLoadResult.PARSE_ERROR;
	    }
		
		return result;
    }
    
    protected void onPostExecute(XmlLoadResult result){
    	if (_loadHandler != null) {
	    	switch(result) {
	    	case NETWORK_ERROR:
	    		_loadHandler.onNetworkError(_handler);
	    		break;
	    	case PARSE_ERROR:
	    		_loadHandler.onParseError(_handler);
	    		break;
	    	default:
	    		_loadHandler.onXmlLoaded(_handler);
	    	}
    	}
    }

}
