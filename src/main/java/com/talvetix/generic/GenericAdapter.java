/*
 * Displays a list of GenericItem records by filling each row's child views from a
 * GenericContentMap, and reports row taps to a Listener. getView walks every key in the content
 * map, looks up the view id and view type for that key, and copies the item's value for that key
 * (or its image) into the matching child view. Each row view stores its position as its tag, and
 * the shared touch listener reads it back on finger-up to report which item was tapped. trimHTML
 * strips common inline markup so HTML text can be shown in a plain TextView.
 */
package com.talvetix.generic;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

public class GenericAdapter extends ArrayAdapter<GenericItem> {

    static final String TAG = "GenericAdapter";

    /**
     * Layout resource inflated for each new row; it must contain the view ids registered in the
     * content map.
     */
    final int _textViewResourceId;
    private final LayoutInflater mInflater;
    final ArrayList<GenericItem> items;

    @Override
    public GenericItem getItem(int i) {
        if (items != null) {
            return items.get(i);
        } else {
            return null;
        }
    }

    /**
     * The same list is handed to ArrayAdapter and kept in items, so changes to it show up after
     * notifyDataSetChanged.
     */
    public GenericAdapter(Context context, int textViewResourceId, ArrayList<GenericItem> arr, GenericContentMap contentMap) {
        super(context, textViewResourceId, arr);
        items = arr;
        _textViewResourceId = textViewResourceId;
        mInflater = LayoutInflater.from(context);
        this.contentMap = contentMap;
    }

    /**
     * Receives a row tap from the touch listener with the item and its position.
     */
    public interface Listener {
        void onAdapterClick(GenericItem item, Integer position);
    }

    Listener listener;
    GenericContentMap contentMap;

    /**
     * Returns the adapter so the call can be chained after construction.
     */
    public GenericAdapter setListener(Listener listen) {
        listener = listen;
        return this;
    }

    /**
     * Works in passes. First it deletes fixed tags and entities, then every img tag, then every
     * font element up to its closing tag, then every tag starting with "<p", then any trailing '>'
     * characters. For example "<p>Hi &nbsp;<img src=x>there</p>" becomes "Hi <img src=x>there"
     * after the first pass, then "Hi there".
     */
    public String trimHTML(String inString) {
        String newString = inString.replace("<p>", "").replace("</p>", "").replace("<strong>", "").replace("</strong>", "")
                .replace("<em>", "").replace("</em>", "").replace("<span>", "").replace("</span>", "").replace("<span>", "")
                .replace("</span>", "").replace("&nbsp;", "").replace("&#160;", "").replace("&#38;", "");
        int startInd;
        int endInd;
        String subString;
        startInd = newString.indexOf("<img", 0);
        while (startInd != -1)
        {
            endInd = newString.indexOf(">", startInd)+1;
            // With no closing '>' the search gives -1, plus 1 is 0, so the rest of the string is
            // removed.
            if (endInd == 0) endInd = newString.length();
            subString = newString.substring(startInd, endInd);
            // replace removes every copy of this exact tag text, not only the one found.
            newString = newString.replace(subString, "");
            startInd = newString.indexOf("<img", 0);
        }

        startInd = newString.indexOf("<font", 0);
        while (startInd != -1)
        {
            // With no "/font>" the search gives -1, plus 6 is 5, which the next line turns into
            // the string length.
            endInd = newString.indexOf("/font>", startInd)+6;
            if (endInd == 5) endInd = newString.length();
            subString = newString.substring(startInd, endInd);
            newString = newString.replace(subString, "");
            startInd = newString.indexOf("<font", 0);
        }

        // Also matches any tag whose name starts with p, such as "<pre", since only the prefix is
        // checked.
        startInd = newString.indexOf("<p", 0);
        while (startInd != -1)
        {
            endInd = newString.indexOf(">", startInd)+1;
            if (endInd == 0) endInd = newString.length();
            subString = newString.substring(startInd, endInd);
            newString = newString.replace(subString, "");
            startInd = newString.indexOf("<p", 0);
        }
        // Strip any trailing '>' characters
        startInd = newString.indexOf(">", newString.length()-1);
        while (startInd != -1)
        {
            newString = newString.substring(0, newString.length()-1);
            startInd = newString.indexOf(">", newString.length()-1);
        }
        return newString;
    }

    /**
     * Rows are refilled on every call, including recycled ones, so each mapped view is rewritten
     * each time.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // Only new views get the touch listener; recycled views already have it.
            convertView = mInflater.inflate(_textViewResourceId, null);
            convertView.setOnTouchListener(temp);
        }

        // The touch listener reads this tag to find which item a row shows, so it must be set on
        // recycled views too.
        convertView.setTag(position);

        String key;
        TextView textViewInternal;
        ImageView imageViewInternal;
        WebView webViewInternal;
        ImageButton imageButtonInternal;
        for (Iterator<String> iter = contentMap.viewMap.keySet().iterator();iter.hasNext();) {
            // The try sits inside the loop, so a failure for one key is logged and the other keys
            // are still filled.
            try {
                key = iter.next();
                GenericContentMap.TypeId typeId = contentMap.viewMap.get(key);
                if (typeId.type == GenericContentMap.TYPE_TEXTVIEW) {
                    textViewInternal = (TextView) convertView.findViewById(typeId.id);
                    String itemText = items.get(position).map.get(key);
                    if (itemText == null) {
                        Log.d(TAG,"Null item value for key: " + key);
                        // Blank text replaces a missing value, so a recycled row does not keep its
                        // old text.
                        itemText = "";
                    }
                    if (textViewInternal != null) {
                        textViewInternal.setText(trimHTML(itemText));
                    } else {
                        Log.d(TAG,"No TextView for " + key);
                    }
                } else if (typeId.type == GenericContentMap.TYPE_IMAGEVIEW) {
                    imageViewInternal = (ImageView) convertView.findViewById(typeId.id);
                    if (imageViewInternal != null) {
                        imageViewInternal.setImageDrawable(items.get(position).image);
                    } else {
                        Log.d(TAG,"No ImageView for " + key);
                    }
                } else if (typeId.type == GenericContentMap.TYPE_WEBVIEW_TEXT) {
                    webViewInternal = (WebView) convertView.findViewById(typeId.id);
                    if (webViewInternal != null) {
                        // Loads the raw value as HTML, without trimHTML.
                        webViewInternal.loadDataWithBaseURL(null, items.get(position).map.get(key), "text/html", "UTF-8", null);
                    } else {
                        Log.d(TAG,"No WebView for " + key);
                    }
                } else if (typeId.type == GenericContentMap.TYPE_BUTTON_TAG) {
                    imageButtonInternal = (ImageButton) convertView.findViewById(typeId.id);
                    if (imageButtonInternal != null) {
                        // Stores the value on the button for click handlers to read later.
                        imageButtonInternal.setTag(items.get(position).map.get(key));
                    } else {
                        Log.d(TAG,"No ImageButton for " + key);
                    }
                }
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    Log.e(TAG, e.getMessage());
                } else {
                    Log.e(TAG, e.toString());
                }
            }
        }
        return convertView;
    }


    /**
     * Shared by every row. It keeps the row selected while pressed and treats finger-up as a
     * click.
     */
    final OnTouchListener temp = new OnTouchListener() {
        static final String TAG = "GenericAdapter.OnTouchListener";
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch(event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    v.setSelected(true);
                    break;
                case MotionEvent.ACTION_UP:
                    v.setSelected(false);
                    try {
                        // The tag set in getView is the row's position.
                        Integer pos = (Integer) v.getTag();
                        if (listener != null && pos != null) {
                            listener.onAdapterClick(getItem(pos), pos);
                        }
                    } catch (Exception e) {
                        if (e != null) {
                            Log.e(TAG, "" + e.getMessage());
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    v.setSelected(false);
                    break;
            }
            // Consumes every event, so the row's own click handling never runs.
            return true;
        }
    };

}
