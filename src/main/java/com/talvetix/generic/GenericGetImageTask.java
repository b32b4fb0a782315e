/*
 * Downloads an image for each GenericItem in the background and stores it on the item. The URL is
 * taken from the item field named by tagImage. After each decoded image it asks the adapter, if
 * one was given, to redraw. The task registers itself with the Main activity when constructed and
 * unregisters when it finishes normally.
 */
package com.talvetix.generic;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import com.talvetix.template.Main;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class GenericGetImageTask extends AsyncTask<ArrayList<GenericItem>,Void,Void> {

    static final String TAG = "GenericGetImageTask";
    String tagImage;
    GenericAdapter adapter;
    boolean cancelled;
    WeakReference<Main> refMain;
    
    /**
     * refMain must still point at a live Main here, or the addTask call throws.
     */
    public GenericGetImageTask(WeakReference<Main> refMain, GenericAdapter adapter, String tagImage) {
        this.tagImage = tagImage;
        this.adapter = adapter;
        this.refMain = refMain;
        refMain.get().addTask(this);
    }

    /**
     * Without an adapter, images are stored but no redraw is triggered.
     */
    public GenericGetImageTask(WeakReference<Main> refMain, String tagImage) {
        this.tagImage = tagImage;
        this.refMain = refMain;
        refMain.get().addTask(this);
    }
    @Override
    protected Void doInBackground(ArrayList<GenericItem> ...itemList) {
        cancelled = false;

        ArrayList<GenericItem> tempList = null;
        // Only the first list argument is used.
        if (itemList != null && itemList[0] != null) {
            tempList = itemList[0];
        }
        if (tempList != null) {
            for (GenericItem item: tempList) {
                // Checked before each item, so cancellation stops the loop at the next image.
                if (cancelled == true || isCancelled()) {
                    return null;
                }
                try {
                    HttpGet httpRequest = null;
                    try {
                        // A bad or missing URL raises MalformedURLException, an IOException, which
                        // the outer catch logs before moving to the next item.
                        httpRequest = new HttpGet(new URL(item.get(tagImage)).toURI());
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                        continue;
                    }
                    // A new client is created for each image.
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpResponse response = httpclient.execute(httpRequest);
                    HttpEntity entity = response.getEntity();
                    BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
                    Drawable temp = Drawable.createFromStream(bufHttpEntity.getContent(), "");
                    if (temp != null) {
                        item.image = temp;
                        // Each image decoded triggers one onProgressUpdate on the UI thread.
                        this.publishProgress();
                    }
                } catch (IOException e) {
                    Log.d(TAG, "E:" + e.getMessage());
                }
            }
            return null;
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Void ...values) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCancelled() {
        // Also sets the flag checked in the download loop, alongside isCancelled.
        cancelled = true;
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs only when the task was not cancelled, and only if the activity is still alive.
        if (refMain != null && refMain.get() != null) {
            refMain.get().removeTask(this);
        }
    }
}
