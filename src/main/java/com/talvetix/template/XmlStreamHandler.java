/*
 * SAX handler that turns an XML stream list into ten-field String arrays, one per "stream"
 * element, plus a parallel images list seeded with null. startElement records the current element
 * name and renews the per-stream buffers. characters appends text to the buffer named by that
 * element, and endElement packs the buffers into an array. For streams whose sImage text is
 * "load", a GetDrawableTask fetches an image in the background and later fills that stream's null
 * slot. A document without any stream element ends with a SAXException.
 */
package com.talvetix.template;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlStreamHandler extends DefaultHandler {
	
	/**
	 * Array layout: name, low url, empty string, "1", "~", high url, sImage text, album art,
	 * preroll, preroll setting.
	 */
	public final ArrayList<String[]> streams=new ArrayList<String[]>();
	public final ArrayList<Drawable> images=new ArrayList<Drawable>();
	/**
	 * Emptied at every end tag, so text between a closing tag and the next opening tag matches no
	 * field and is dropped.
	 */
	String currElement;
	public StringBuffer stream_name;
	public StringBuffer low;
	public StringBuffer high;
	public StringBuffer imgText;
	public StringBuffer albumArt;
	public StringBuffer preroll;
	public StringBuffer prerollSetting;
	/**
	 * App identifier placed in the query of both image requests made by GetDrawableTask.
	 */
	public String mainAppId;
			
	public XmlStreamHandler(String inID) {
		super();
		mainAppId=inID;
	}
	
	@Override
	public void startDocument() throws SAXException {
			    currElement = "";
			    stream_name = new StringBuffer();
			    low = new StringBuffer();
			    high = new StringBuffer();
				streams.removeAll(streams);
				images.removeAll(images);
			    albumArt = new StringBuffer();
			    preroll = new StringBuffer();
			    prerollSetting = new StringBuffer();
		}
	
	@Override
	public void startElement(String namespaceURI, String localName,
            String qName, Attributes atts) throws SAXException {
        currElement=localName;
        // Fresh buffers per stream keep values from leaking into the next stream; a field missing
        // from a stream ends up as an empty string.
        if(currElement.equals("stream")) {
			    stream_name = new StringBuffer();
			    low = new StringBuffer();
			    high = new StringBuffer();
			    imgText = new StringBuffer();
			    albumArt = new StringBuffer();
			    preroll = new StringBuffer();
			    prerollSetting = new StringBuffer();
        }
	}
	
	@Override
    public void characters(char[] ch, int start, int length) { 
        if(currElement.equals("sName")) {
	        stream_name.append(ch, start, length);
	    }
        else if(currElement.equals("lowUrl")) {
	        low.append(ch, start, length);
	    }
        else if(currElement.equals("highUrl")) {
	        high.append(ch, start, length);
	    }
        else if(currElement.equals("sImage")) {
	        imgText.append(ch, start, length);
	    }
        else if(currElement.equals("albumArt")) {
	        albumArt.append(ch, start, length);
	    }
        else if(currElement.equals("preroll")) {
	        preroll.append(ch, start, length);
	    }
        else if(currElement.equals("preroll_setting")) {
	        prerollSetting.append(ch, start, length);
	    }
	}
		
	@Override
	 public void endElement(String namespaceURI, String localName,
			    String qName) {
			    currElement="";
			    if(localName.equals("stream")) {
			    	String temp[] = {stream_name.toString(), low.toString(), "", "1", "~", high.toString(), imgText.toString(), albumArt.toString(), preroll.toString(), prerollSetting.toString()};
			    	streams.add(temp);
			    	// The null placeholder keeps images indexed like streams; it stays null unless
			    	// a background fetch replaces it.
			    	images.add(null);
			    	if(imgText.toString().equals("load")) {
			    				// The index passed is 1-based: the third stream gives size 3 and
			    				// "3", and onPostExecute subtracts 1 to write images[2].
			    				String param="" + streams.size();
			    		        new GetDrawableTask().execute(param);
			    	}
			    }
	}
	
	@Override
	public void endDocument() throws SAXException {
		// An empty list is reported as a parse failure, so callers see it through the parser's
		// exception path.
		if(streams.size()==0) throw new SAXException("Missing stream items.");
	}
	
    /**
     * doInBackground downloads off the UI thread; onPostExecute then writes the result into images
     * on the UI thread.
     */
    class GetDrawableTask extends AsyncTask<String, Void, Void> {
    	String index;
    	Drawable temp;

	    @Override
	    protected Void doInBackground(String... url) {
	       	try {
		    	index=url[0];
		    	String urlImg="http://appdata.example/app/grabstream.php?app=" + mainAppId + "&s=" + index + "&item=image_high";
			  	     HttpGet httpRequest = null;
			  	      try {
			  	         httpRequest = new HttpGet(new URL(urlImg).toURI());
			  	    }
			  	      catch (URISyntaxException e) {
			  	           e.printStackTrace();
			  	    }
			  	      HttpClient httpclient = new DefaultHttpClient();
			  	      HttpResponse response = httpclient.execute(httpRequest);
			  	      HttpEntity entity = response.getEntity();
			  	      BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
			  	      InputStream instream = bufHttpEntity.getContent();
			  	      temp = Drawable.createFromStream(instream, "");
			  	      instream.close();
	       	}
	       	catch(IOException e) { Log.d("E","E:"+e.getMessage()); }
	       	catch(Exception e) { if(e!=null) { Log.d("Panels","E:"+e.getMessage());} }
	       	// temp is still null if the first request threw or its content could not be decoded as
	       	// an image.
	       	if(temp==null) {
		       	try {
			    	String urlImg="http://appdata.example/app/grabstream.php?app=" + mainAppId + "&s=" + index + "&item=image";
				  	     HttpGet httpRequest = null;
				  	      try {
				  	         httpRequest = new HttpGet(new URL(urlImg).toURI());
				  	    }
				  	      catch (URISyntaxException e) {
				  	           e.printStackTrace();
				  	    }
				  	      HttpClient httpclient = new DefaultHttpClient();
				  	      HttpResponse response = httpclient.execute(httpRequest);
				  	      HttpEntity entity = response.getEntity();
				  	      BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
				  	      InputStream instream = bufHttpEntity.getContent();
				  	      temp = Drawable.createFromStream(instream, "");
				  	      instream.close();
		       	}
		       	catch(IOException e) { Log.d("E","E:"+e.getMessage()); }
		       	catch(Exception e) { if(e!=null) { Log.d("Panels","E:"+e.getMessage());} }
	       	}
	    	return null;
	    } 
		   
	     @Override
	     protected void onPostExecute(Void unused) {
	    	 try {
	    		 // Any exception, such as an out-of-range index after the lists were cleared by a
	    		 // new parse, is silently ignored.
	    		 images.set(Integer.valueOf(index)-1, temp);
	    	 }
	    	 catch(Exception e) {}
	     }

    }
    
}
