/*
 * Describes one XML element or attribute to capture for each record, along with the captured text
 * in result. The constructors split a "name|attribute" string when no attribute is given. A date
 * tag can have its captured text parsed and rewritten in a display format.
 */
package com.talvetix.generic;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

public class GenericTag {
    static final String TAG = "GenericTag";
    public static final String BLANK = "";
    /**
     * Splits "name|attribute" strings in the constructor.
     */
    public static final Pattern ATTRIBUTE_SPLIT_PATTERN = Pattern.compile("\\|");
    String localName;
    String qNameAttribute;
    boolean isDate;
    String result;
    /**
     * When set, an attribute equal to this value redirects the read to attributeDesired.
     */
    String attributeValueCheck;
    String attributeDesired;
    String format;
    int duplicateIndex;
    int adapterMapType;

    static final String DEFAULT_FORMAT = "EEE, dd MMM yyyy hh:mm a";
    static final String[] DATE_FORMATS = {"EEE, dd MMM yyyy HH:mm:ss zzz", "EEEE, dd-MMM-yy HH:mm:ss zzz", "MM/dd/yyyy"};

    @SuppressWarnings("unused")
    private GenericTag() {
    }

    public GenericTag(String localN) {
        this(localN, BLANK, false, DEFAULT_FORMAT);
    }

    public GenericTag(String localN, String qNameA) {
        this(localN, qNameA, false, DEFAULT_FORMAT);
    }

    public GenericTag(String localN, String qNameA, boolean isDate) {
        this(localN, qNameA, isDate, DEFAULT_FORMAT);
    }

    /**
     * The pipe form is honoured only when qNameA is blank. For example "link|href" gives localName
     * "link" and qNameAttribute "href". Extra pieces after a second pipe are ignored.
     */
    public GenericTag(String localN, String qNameA, boolean isDate, String format) {
        if (BLANK.equals(qNameA)) {
            String[] nameAndAttribute = ATTRIBUTE_SPLIT_PATTERN
                    .split(localN);
            if (nameAndAttribute.length > 1) {
                localN = nameAndAttribute[0];
                qNameA = nameAndAttribute[1];
            }
        }
        localName = localN;
        qNameAttribute = qNameA;
        this.isDate = isDate;
        result = "";
        attributeValueCheck = "";
        this.format = format;
        duplicateIndex = 0;
    }

    public GenericTag setDuplicateIndex(int duplicateIndex) {
        this.duplicateIndex = duplicateIndex;
        return this;
    }

    public GenericTag setFormat(String format) {
        this.format = format;
        return this;
    }

    public GenericTag setCheckAndDesired(String attributeValueCheck,
                                         String attributeDesired) {
        this.attributeValueCheck = attributeValueCheck;
        this.attributeDesired = attributeDesired;
        return this;
    }

    public void formatDate() {
        formatDate(DEFAULT_FORMAT);
    }

    /**
     * Parses result with the first matching DATE_FORMATS pattern and rewrites it with the given
     * pattern. If no pattern matches, result is left unchanged.
     */
    public void formatDate(String format) {
        try {
            result = (new SimpleDateFormat(format)).format(DateUtils
                    .parseDate(result, DATE_FORMATS));
            // Drop the leading zero of the day of month in the default format
            if (format.equals(DEFAULT_FORMAT) && result.charAt(5) == '0') {
                // In the default pattern the day starts at index 5, after the weekday and the
                // comma with its space.
                result = result.substring(0, 5) + result.substring(6);
            }
        } catch (DateParseException e) {
            Log.e(TAG, "" + e.getMessage());
        }
    }

    public String getLocalName() {
        return localName;
    }

    public String toString() {
        return localName + " - " + result;
    }
}
