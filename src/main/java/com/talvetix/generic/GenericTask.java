/*
 * A GenericXmlHandler's feed load is wrapped so that its progress reaches an Updater. onTaskStart
 * fires in onPreExecute, before the load runs. Afterwards either onTaskCompletion fires, or
 * onTaskFailed fires for a network or parse error.
 */
package com.talvetix.generic;

import com.talvetix.loader.XmlLoadHandler;
import com.talvetix.loader.XmlLoadTask;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Loads handler.url in the background, parses it with the handler and tells the updater how it went.
 */
public class GenericTask extends XmlLoadTask {

	public interface Updater {
		void onTaskStart(GenericXmlHandler handler);
		void onTaskCompletion(GenericXmlHandler handler);
		void onTaskFailed(GenericXmlHandler handler);
	}

	Updater updater;
	GenericXmlHandler handler;

	public GenericTask(final Updater updater, final GenericXmlHandler handler) {
		// The handler's own url is the address that gets loaded. Both error callbacks lead to
		// onTaskFailed, so an Updater cannot tell a network failure from a bad document.
		super(handler.url, handler, new XmlLoadHandler() {
			public void onXmlLoaded(DefaultHandler h) {
				updater.onTaskCompletion(handler);
			}

			public void onNetworkError(DefaultHandler h) {
				updater.onTaskFailed(handler);
			}

			public void onParseError(DefaultHandler h) {
				updater.onTaskFailed(handler);
			}
		});
		this.updater = updater;
		this.handler = handler;
	}

	@Override
	protected void onPreExecute() {
		updater.onTaskStart(handler);
	}
}
