package com.talvetix.generic;

import android.os.AsyncTask;
import android.util.Log;

import java.net.URL;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Loads handler.url in the background, parses it with the handler and tells the updater how it went.
 */
public class GenericTask extends AsyncTask<Void, Void, Boolean> {

	public interface Updater {
		void onTaskStart(GenericXmlHandler handler);
		void onTaskCompletion(GenericXmlHandler handler);
		void onTaskFailed(GenericXmlHandler handler);
	}

	static final String TAG = "GenericTask";
	Updater updater;
	GenericXmlHandler handler;

	public GenericTask(Updater updater, GenericXmlHandler handler) {
		this.updater = updater;
		this.handler = handler;
	}

	@Override
	protected void onPreExecute() {
		updater.onTaskStart(handler);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			XMLReader xr = spf.newSAXParser().getXMLReader();
			// Do not resolve external entities from remote documents
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) { }
			xr.setContentHandler(handler);
			xr.parse(new InputSource(new URL(handler.url).openStream()));
			return true;
		} catch (Exception e) {
			Log.e(TAG, "" + e.getMessage());
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			updater.onTaskCompletion(handler);
		} else {
			updater.onTaskFailed(handler);
		}
	}
}
