/*
 * Builds a list of seven-string rows during a SAX parse, one per navigation element, from the text
 * of its child elements, and fails the parse if none is found. Buffers are renewed at each
 * navigation start tag, so a child missing from one entry yields an empty string in its row rather
 * than the previous entry's text.
 */
package com.talvetix.template;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlMenuHandler extends DefaultHandler {
	String currElement;
	StringBuffer name;
	StringBuffer function;
	StringBuffer value;
	StringBuffer altImg;
	StringBuffer itemID;
	StringBuffer nodeLink;
	StringBuffer image;

	/**
	 * Row layout by index: 0 nName, 1 nImage, 2 nFunction, 3 nValue, 4 usealtimage, 5 altid, 6
	 * nNodeLink; the list is emptied at each start of a document.
	 */
	final ArrayList<String[]> mnuitems = new ArrayList<String[]>();

	@Override
    public void startDocument() throws SAXException
	{
		currElement = "";
		name = new StringBuffer();
		image = new StringBuffer();
		function = new StringBuffer();
		value = new StringBuffer();
		altImg = new StringBuffer();
		itemID = new StringBuffer();
		nodeLink = new StringBuffer();
		mnuitems.removeAll(mnuitems);
	}

	@Override
    public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		currElement = localName;

		if(localName.equals("navigation"))
		{
			name = new StringBuffer();
			image = new StringBuffer();
			function = new StringBuffer();
			value = new StringBuffer();
			altImg = new StringBuffer();
			itemID = new StringBuffer();
			nodeLink = new StringBuffer();
		}
	}

	@Override
    public void characters(char ch[], int start, int length) {
		// SAX may split one text node across several calls, so chunks are appended.
		if(currElement.equals("nName"))
		{
			name.append(ch, start, length);
		}
		else if(currElement.equals("nImage"))
		{
			image.append(ch, start, length);
		}
		else if(currElement.equals("nFunction"))
		{
			function.append(ch, start, length);
		}
		else if(currElement.equals("nValue"))
		{
			value.append(ch, start, length);
		}
		else if(currElement.equals("usealtimage"))
		{
			altImg.append(ch, start, length);
		}
		else if(currElement.equals("altid"))
		{
			itemID.append(ch, start, length);
		}
		else if(currElement.equals("nNodeLink"))
		{
			nodeLink.append(ch, start, length);
		}
	}

	@Override
    public void endElement(String namespaceURI, String localName, String qName) {
		currElement = "";
		
		if(localName.equals("navigation"))
		{
			final String[] temp = {name.toString(),image.toString(),function.toString(),value.toString(),altImg.toString(),itemID.toString(),nodeLink.toString()};
			// Add items to list;
			mnuitems.add(temp);
		}
	
	}

	@Override
    public void endDocument() throws SAXException {
		// At least one menu item is required.
		if(mnuitems.size()==0)
			throw new SAXException("Missing menu items.");
	}
}
