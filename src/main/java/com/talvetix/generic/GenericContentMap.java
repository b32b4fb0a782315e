/*
 * Base for a mapping from item keys to row views. A subclass fills viewMap in mapFieldsToLayout by
 * calling mapFieldToView with a type code and a view id, and GenericAdapter later reads the map
 * when filling rows.
 */
package com.talvetix.generic;

import java.util.HashMap;

public abstract class GenericContentMap {
    static final String TAG = "GenericContentMap";
    /**
     * Type codes that GenericAdapter compares against to choose how a value is shown.
     */
    protected static final int TYPE_TEXTVIEW = -2;
    protected static final int TYPE_IMAGEVIEW = -3;
    protected static final int TYPE_WEBVIEW_TEXT = -4;
    protected static final int TYPE_BUTTON_TAG = -5;
    /**
     * Runs before the subclass's own field initializers, so mapFieldsToLayout cannot depend on
     * subclass fields.
     */
    protected GenericContentMap() {
        mapFieldsToLayout();
    }

    class TypeId {
        int type;
        int id;
        public TypeId(int type, int id) {
            this.type = type;
            this.id = id;
        }
        public TypeId(int type) {
            this(type, 0);
        }
    }

    protected final void mapFieldToView(String fieldName, int type, int id) {
        viewMap.put(fieldName, new TypeId(type, id));
    }

    protected final void mapFieldToView(String fieldName, int type) {
        viewMap.put(fieldName, new TypeId(type));
    }

    /**
     * Key is the item field name. A second mapping for the same name replaces the first.
     */
    HashMap<String, TypeId> viewMap = new HashMap<String, TypeId>();

    abstract protected void mapFieldsToLayout();

    String link = "";
    String content = "";
    int position;
}
