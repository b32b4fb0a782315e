/*
 * SAX handler that builds two parallel lists from an XML feed: panel images, downloaded over HTTP
 * while parsing, and their link strings. Entries arrive in two ways. A "jpg" element carries both
 * values as attributes and is fetched at once. Alternatively, "image"/"pImage" and "url" elements
 * fill buffers that endElement turns into an entry. Every addition appends to images and links
 * together and bumps count, so the three stay aligned. When the document ends, the owning Main is
 * told through panelsDone so it can read the finished lists.
 */
package com.talvetix.template;

import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlPanelHandler extends DefaultHandler {
	
	/**
	 * Parallel to links: the drawable at index i belongs to the link at the same index.
	 */
	final ArrayList<Drawable> images=new ArrayList<Drawable>();
	final ArrayList<String> links=new ArrayList<String>();
	public int count;
	/**
	 * Raised in startElement and cleared by the first characters callback, so only the first text
	 * chunk of the element is captured.
	 */
	private boolean isImageUrl;
	private boolean isLink;
	/**
	 * Raised only after url text is read; it tells endElement to fetch the buffered image and
	 * store the pair, and every end tag clears it.
	 */
	private boolean finished;
	StringBuffer _imageUrl;
	StringBuffer _link;

	Main main;
			
	public XmlPanelHandler(Main m) {
		super();
		main=m;
	}
	
	@Override
	public void startDocument() throws SAXException {
		    isLink = false;
		    isImageUrl = false;
		    count=0;
			// Emptying both lists lets the same handler be reused for a new parse without mixing
			// in old entries.
			images.removeAll(images);
			links.removeAll(links);
		}
	
	@Override
	public void startElement(String namespaceURI, String localName,
            String qName, Attributes atts) throws SAXException {
        if(localName.equals("image") || localName.equals("pImage")) {  
            _imageUrl = new StringBuffer();
            isImageUrl = true;        
        }
        else if(localName.equals("url")) {
            _link = new StringBuffer();
            isLink = true;
        }
        else if(localName.equals("jpg")) {
        		// Both values come from attributes of the same element; an absent attribute gives
        		// null.
        		String tempImage=atts.getValue("image");
        		String tempLink=atts.getValue("link");
        		Drawable temp = null;
       	try {
	  	     HttpGet httpRequest = null;

	  	      try {
	  	         httpRequest = new HttpGet(new URL(tempImage).toURI());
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
	  	      httpclient.getConnectionManager().shutdown();
       	}
       	catch(IOException e) { Log.d("E","E:"+e.getMessage()); }
       	catch(Exception e) { if(e!=null) { Log.d("Panels","E:"+e.getMessage());} }
        		// If the download threw, temp is still null here and is added anyway, so a jpg
        		// entry is always stored and the lists stay the same length.
        		images.add(temp);
			links.add(tempLink);
				count=count+1;
        }
	}
	
	@Override
    public void characters(char[] ch, int start, int length) { 
		    if(isImageUrl) {
		        _imageUrl.append(ch, start, length);
		        isImageUrl = false;
		    }
		    else if(isLink) {
		        _link.append(ch, start, length);
		        isLink = false;
		        // Only url text sets finished, so the image text must come before the url text for
		        // endElement to pair them.
		        finished=true;
		    }
		}
	
	@Override
	 public void endElement(String namespaceURI, String localName,
			    String qName) {
			 if (finished){
			        Drawable temp = null;
				       	try {
					  	     HttpGet httpRequest = null;
	
					  	      try {
					  	         httpRequest = new HttpGet(new URL(_imageUrl.toString()).toURI());
					  	    }
					  	      catch (URISyntaxException e) {
					  	           e.printStackTrace();
					  	    }
					  	      HttpClient httpclient = new DefaultHttpClient();
					  	      HttpResponse response = httpclient.execute(httpRequest);
					  	      // Only a 200 response yields a Drawable; any other status leaves
					  	      // temp null, and the pair is then skipped below.
					  	      if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK) {
						  	      HttpEntity entity = response.getEntity();
						  	      BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
						  	      InputStream instream = bufHttpEntity.getContent();
						  	      temp = Drawable.createFromStream(instream, "");
						  	      instream.close();
					  	      }
					  	      httpclient.getConnectionManager().shutdown();
				       	}
				       	catch(IOException e) { Log.d("E","E:"+e.getMessage()); }
				       	catch(Exception e) { if(e!=null) { Log.d("Panels","E:"+e.getMessage());} }
				       	if(temp!=null) {
			        		images.add(temp);
			    			links.add(_link.toString());
				       		count++; 
				       	}
			 }
			    // Cleared on every end tag so each url produces at most one stored pair.
			    finished=false;
			}
	
	@Override
	public void endDocument() throws SAXException {
		// Called after the last element, so Main sees the complete images, links and count.
		main.panelsDone();
	}
}
