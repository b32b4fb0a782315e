/*
 * Gathers the text of a fixed set of settings elements from one SAX parse into public buffers,
 * then checks at the end of the document that eight of them are non-empty. startDocument must run
 * first, since it creates every buffer that the other callbacks append to. Buffers from an earlier
 * parse are replaced, not cleared, so a caller holding an old reference keeps the old text. Each
 * element's text goes to the one buffer chosen by its name, and text outside any known element is
 * dropped.
 */
package com.talvetix.template;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlMainInfoHandler extends DefaultHandler
{
    /**
     * Eight of these buffers (panels_url, localyticsTagFormat, infoTxt, link247, dalvoNia,
     * targetSetting, tritonSiteId, tritonCode) are not checked by endDocument, so they may be
     * empty after a parse that succeeds.
     */
    public StringBuffer panels_url;
    public StringBuffer facebookapp;
    public StringBuffer localytics;
    public StringBuffer localyticsTagFormat;
    public StringBuffer appID;
    public StringBuffer infoTxt;
    public StringBuffer autoStart;
    public StringBuffer twitterKey;
    public StringBuffer twitterSecret;
    public StringBuffer twitterProvider;
    public StringBuffer onoff;
    public StringBuffer link247;
    public StringBuffer dalvoNia;
    public StringBuffer targetSetting;
    public StringBuffer tritonSiteId;
    public StringBuffer tritonCode;
    
    /**
     * Name of the element whose text is being read; it is set at each start tag and emptied at
     * each end tag, so only text inside a leaf element, before any nested tag, is kept.
     */
    String currElement;

    @Override
    public void startDocument() throws SAXException
    {
            currElement = "";
            this.panels_url = new StringBuffer();
            this.facebookapp = new StringBuffer();
            this.localytics = new StringBuffer();
            this.localyticsTagFormat = new StringBuffer();
            this.appID = new StringBuffer();
            this.infoTxt = new StringBuffer();
            this.autoStart = new StringBuffer();
            this.twitterKey = new StringBuffer();
            this.twitterSecret = new StringBuffer();
            this.twitterProvider = new StringBuffer();
            this.onoff = new StringBuffer();
            link247 = new StringBuffer();
            dalvoNia = new StringBuffer();
            targetSetting = new StringBuffer();
            tritonSiteId = new StringBuffer();
            tritonCode = new StringBuffer();
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
    {
            // localName is used, which SAX parsers may leave empty when namespace processing is
            // off, and then no text matches.
            currElement = localName;
    }

    @Override
    public void characters(char ch[], int start, int length)
    {
            // Some element names differ from field names: app_id fills appID, localytics_format
            // fills localyticsTagFormat, infotext fills infoTxt, ad_link fills link247 and target
            // fills dalvoNia. A repeated element appends to the earlier text.
            if(currElement=="panels_url")
            {
                    this.panels_url.append(ch, start, length);
            }
            else if(currElement=="facebookapp")
            {
                    this.facebookapp.append(ch, start, length);
            }
            else if(currElement=="app_id")
            {
                    this.appID.append(ch, start, length);
            }
            else if(currElement=="twitterKey")
            {
                    this.twitterKey.append(ch, start, length);
            }
            else if(currElement=="autoStart")
            {
                    this.autoStart.append(ch, start, length);
            }
            else if(currElement=="twitterSecret")
            {
                    this.twitterSecret.append(ch, start, length);
            }
            else if(currElement=="twitterProvider")
            {
                    this.twitterProvider.append(ch, start, length);
            }
            else if(currElement=="localytics")
            {
                    this.localytics.append(ch, start, length);
            }
            else if(currElement=="localytics_format")
            {
                    this.localyticsTagFormat.append(ch, start, length);
            }
            else if(currElement=="infotext")
            {
                    this.infoTxt.append(ch, start, length);
            }
            else if(currElement=="onoff")
            {
                    this.onoff.append(ch, start, length);
            }
            else if(currElement=="ad_link")
            {
                    this.link247.append(ch, start, length);
            }
            else if(currElement=="target")
            {
            	this.dalvoNia.append(ch, start, length);
            }
            else if(currElement=="targetsetting")
            {
            	this.targetSetting.append(ch, start, length);
            }
            else if(currElement=="triton_siteid")
            {
            	this.tritonSiteId.append(ch, start, length);
            }
            else if(currElement=="triton_code")
            {
            	this.tritonCode.append(ch, start, length);
            }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
    {
            // Clearing here stops whitespace between a closing tag and the next opening tag from
            // landing in the buffer of the element just closed.
            currElement = "";
    }

    @Override
    public void endDocument() throws SAXException
    {
            // The required elements must all be present.
            if(this.facebookapp.length()==0)
                    throw new SAXException("Missing facebookapp element.");
            if(this.localytics.length()==0)
                    throw new SAXException("Missing localytics element.");
            
            // The message names the field, while the element read into it is app_id.
            if(this.appID.length()==0)
                    throw new SAXException("Missing appID element.");
            
            if(this.twitterKey.length()==0)
                    throw new SAXException("Missing twitterKey element.");
            if(this.autoStart.length()==0)
                    throw new SAXException("Missing autoStart element.");
            
            if(this.twitterSecret.length()==0)
                    throw new SAXException("Missing twitterSecret element.");
            if(this.twitterProvider.length()==0)
                    throw new SAXException("Missing twitterProvider element.");
            // Checks run in a fixed order, so a document missing several elements reports only the
            // first, e.g. one lacking both localytics and onoff fails with the localytics message.
            if(this.onoff.length()==0)
                    throw new SAXException("Missing onoff element.");
            
    }
}
