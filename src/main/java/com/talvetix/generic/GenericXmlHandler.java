/*
 * Runs as a SAX handler that turns a feed into GenericItem records. Each element named root starts
 * a record. While inside one, registered tags capture either an attribute value at element start
 * or the element's text at element end, from characters buffered since the last opening tag. When
 * the root element closes, each tag's result is copied into the item, dates are formatted, and
 * results are reset. Tags must be registered before parsing, and parsing stops adding records once
 * limit is reached.
 */
package com.talvetix.generic;

import android.util.Log;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public class GenericXmlHandler extends DefaultHandler {

    static final String TAG = "GenericXmlHandler";
    static final String BLANK = "";
    /**
     * Order matters: among tags with the same name, the first one with a blank result takes the
     * next value.
     */
    ArrayList<GenericTag> tags;
    public ArrayList<GenericItem> items;
    /**
     * Text seen since the most recent opening tag inside a record.
     */
    final StringBuffer chars = new StringBuffer();
    boolean inRoot;
    String root;
    String attrValue;
    GenericItem tempGenericItem;
    /**
     * Maximum number of records. Once reached, new root elements are neither started nor closed.
     */
    int limit;
    String url;

    /**
     * Tags sharing a name but with different indexes capture successive occurrences of that
     * element within one record.
     */
    public GenericTag addDuplicateTag(String localName, int duplicateIndex) {
        GenericTag tag = new GenericTag(localName);
        tag.setDuplicateIndex(duplicateIndex);
        tags.add(tag);
        return tag;
    }

    public GenericTag addTag(String localName) {
        GenericTag tag = new GenericTag(localName);
        tags.add(tag);
        return tag;
    }

    public GenericTag addTag(String localName, String qName) {
        GenericTag tag = new GenericTag(localName, qName);
        tags.add(tag);
        return tag;
    }

    public GenericTag addDateTag(String localName, String qName, String format) {
        GenericTag tag = new GenericTag(localName, qName, true, format);
        tags.add(tag);
        return tag;
    }

    public GenericTag addDateTag(String localName, String qName) {
        GenericTag tag = new GenericTag(localName, qName, true);
        tags.add(tag);
        return tag;
    }

    public GenericTag addDateTag(String localName) {
        // A blank qName lets a "name|attribute" string be split.
        GenericTag tag = new GenericTag(localName, "", true);
        tags.add(tag);
        return tag;
    }

    public void setLimit(int i) {
        limit = i;
    }

    public GenericXmlHandler() {
        this(BLANK, BLANK);
    }

    public GenericXmlHandler(String url) {
        this(url, BLANK);
    }

    public GenericXmlHandler(String url, String root) {
        super();
        this.url = url;
        this.root = root;
        inRoot = false;
        attrValue = BLANK;
        tags = new ArrayList<GenericTag>();
        items = new ArrayList<GenericItem>();
        limit = Integer.MAX_VALUE;
    }

    @Override
    public void startDocument() throws SAXException {
        // Clears text left over from an earlier parse with the same handler.
        if (chars.length() > 0) {
            chars.delete(0, chars.length());
        }
    }

    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException {

        if (root.equals(localName) && items.size() < limit) {
            inRoot = true;
            tempGenericItem = new GenericItem();
        }

        if (inRoot && items.size() < limit) {
            for (GenericTag tag : tags) {
                try {
                    // Attribute tags match on qName, while text tags match on localName in
                    // endElement.
                    if (!tag.qNameAttribute.equals(BLANK)) {
                        if (tag.localName.equals(qName)) {
                            String attrValue = atts.getValue(tag.qNameAttribute);
                            if (attrValue == null || attrValue.equals(BLANK)) {
                                // Tries a copy of the attributes when the first lookup finds
                                // nothing.
                                AttributesImpl a = new AttributesImpl(atts);
                                attrValue = a.getValue(tag.qNameAttribute);
                            }
                            // For example, with check "alternate" and desired "href", an element
                            // whose checked attribute is "alternate" yields its href instead.
                            if (attrValue != null && !tag.attributeValueCheck.equals(BLANK) && attrValue.equals(tag.attributeValueCheck)) {
                                attrValue = atts.getValue(tag.attributeDesired);
                            }
                            if (attrValue == null) {
                                attrValue = BLANK;
                            }
                            // Only the first matching element in a record sets an attribute tag.
                            if (tag.result.equals(BLANK)) {
                                tag.result = attrValue;
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.i(TAG, "" + e.getMessage());
                }
            }

            // Discards text before each child, so chars ends up holding the text of the innermost
            // element.
            if (chars.length() > 0) {
                chars.delete(0, chars.length());
            }

        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (inRoot) {
            chars.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) {
        // Closes the record. Results are copied and then blanked, so each record starts fresh.
        if (root.equals(localName) && items.size() < limit) {
            inRoot = false;
            for (GenericTag tag : tags) {
                if (tag.isDate) {
                    tag.formatDate(tag.format);
                }
                if (tag.duplicateIndex == 0) {
                    tempGenericItem.add(tag.localName, tag.result);
                } else {
                    tempGenericItem.add(tag.localName, tag.result, tag.duplicateIndex);
                }
                tag.result = BLANK;
            }
            // Added even when no tag matched, giving an item with blank values.
            items.add(tempGenericItem);
        }

        if (inRoot) {
            for (GenericTag tempTag : tags) {
                try {
                    // Each blank tag with this name takes the text, unless it is a duplicate tag,
                    // which stops the search.
                    if (tempTag.result.equals(BLANK)
                            && tempTag.localName.equals(localName)) {
                        tempTag.result = chars.toString();
                        // A duplicate tag takes only this occurrence; later ones go to the next duplicate
                        if (tempTag.duplicateIndex != 0) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    Log.i(TAG, "Post " + e.getMessage());
                }
            }
        }
    }

    @Override
    public String toString() {
        return items.toString();
    }

}
