/*
 * A record of string fields keyed by name, plus an optional image. It is filled by the XML handler
 * or by hand, and read by the adapter and the image task.
 */
package com.talvetix.generic;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

public class GenericItem {

    /**
     * Holds one value per key, so adding an existing key overwrites it.
     */
    final HashMap<String,String> map = new HashMap<String,String>();
    public Drawable image;

    
    public GenericItem() {
    }

    public GenericItem(String tagLocalName, String tagResult) {
        this();
        map.put(tagLocalName, tagResult);
    }

    /**
     * The index is appended to the name, so tag "link" with index 2 is stored under "link2".
     */
    public GenericItem(String tagLocalName, String tagResult, int dupId) {
        this();
        map.put(tagLocalName + dupId, tagResult);
    }

    public GenericItem(Resources res, int drawableId) {
        this();
        map.put("", "");
        image = res.getDrawable(drawableId);
    }

    public String get(String key) {
        return map.get(key);
    }

    public void put(String key, String value) {
        map.put(key, value);
    }

    @Override
    public String toString() {
        return map.toString();
    }

    public void add(String tagLocalName, String tagResult) {
        map.put(tagLocalName, tagResult);
    }

    /**
     * Uses the same naming as the three-argument constructor, so a duplicate tag's value goes
     * under name plus index.
     */
    public void add(String tagLocalName, String tagResult, int dupId) {
        map.put(tagLocalName + dupId, tagResult);
    }

}
