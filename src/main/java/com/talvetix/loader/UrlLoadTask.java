/*
 * Fetches a URL's text on a background thread and passes it to a UrlLoadHandler; a null background
 * result, produced by any exception, is reported as onNetworkError instead.
 */
package com.talvetix.loader;

import android.os.AsyncTask;
import android.util.Log;

import java.io.DataInputStream;
import java.net.URL;

public class UrlLoadTask extends AsyncTask<Void, Void, String> {
	private UrlLoadHandler mLoadHandler;
	private String mSourceUrl;
	
	public UrlLoadTask(String url, UrlLoadHandler handler) {
		mSourceUrl = url;
		mLoadHandler = handler;
	}

	@Override
    protected String doInBackground(Void... params) {
    	DataInputStream in = null;
    	StringBuffer response = new StringBuffer();
    	
    	try {
			in = new DataInputStream(new URL(mSourceUrl).openStream());

			String strLine;
			
			// readLine drops line terminators and the lines are appended without separators, so
			// "a\nb" arrives as "ab".
			while ((strLine = in.readLine()) != null) {
				response.append(strLine);
			}
		} catch (Exception e) {
	    	Log.d("E", "UrlLoadTask: " + e.getMessage());
	    	return null;
		} finally {
			// Close failures are swallowed so they cannot replace the value already chosen.
			try { in.close(); } catch (Exception e) { }
			in = null;
		}
	
		return response.toString();
	}
    
    protected void onPostExecute(String result){
    	if (mLoadHandler != null) {
	    	if (result != null)
	    		mLoadHandler.onUrlLoaded(result);
	    	else
	    		mLoadHandler.onNetworkError();
    	}
    }

}
