/*
 * Collects a list of three-string rows during a SAX parse, one per item element, holding the text
 * of its iName, iFunction and iValue children in that order; the parse fails if no item element is
 * seen.
 */
package com.talvetix.template;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlInfoItemsHandler extends DefaultHandler {
	String currElement;
	StringBuffer name;
	StringBuffer function;
	StringBuffer value;

	/**
	 * Rows stay after parsing for the caller to read, and each start of a document empties the
	 * list first.
	 */
	final ArrayList<String[]> infitems = new ArrayList<String[]>();

	@Override
    public void startDocument() throws SAXException
	{
		currElement = "";
		name = new StringBuffer();
		function = new StringBuffer();
		value = new StringBuffer();
		infitems.removeAll(infitems);
	}

	@Override
    public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		currElement = localName;

		if(localName.equals("item"))
		{
			name = new StringBuffer();
			function = new StringBuffer();
			value = new StringBuffer();
		}
	}

	@Override
    public void characters(char ch[], int start, int length) {
		// SAX may split one text node over several calls, so chunks are appended.
		if(currElement.equals("iName"))
		{
			name.append(ch, start, length);
		}
		else if(currElement.equals("iFunction"))
		{
			function.append(ch, start, length);
		}
		else if(currElement.equals("iValue"))
		{
			value.append(ch, start, length);
		}
	}

	@Override
    public void endElement(String namespaceURI, String localName, String qName) {
		currElement = "";
		
		if(localName.equals("item"))
		{
			// A missing child leaves its slot empty, e.g. an item with only iName News gives News,
			// empty, empty.
			final String[] temp = {name.toString(),function.toString(),value.toString()};
			// Add items to list;
			infitems.add(temp);
		}
	
	}

	@Override
    public void endDocument() throws SAXException {
		// At least one info item is required.
		if(infitems.size()==0)
			throw new SAXException("Missing info items.");
	}
}
