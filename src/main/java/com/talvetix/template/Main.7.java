package com.talvetix.template;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.talvetix.generic.GenericAdapter;
import com.talvetix.generic.GenericContentMap;
import com.talvetix.generic.GenericGetImageTask;
import com.talvetix.generic.GenericItem;
import com.talvetix.generic.GenericTask;
import com.talvetix.generic.GenericXmlHandler;
import com.talvetix.view.BrowserLarge;
import com.talvetix.view.OAuthForTwitter;
import com.talvetix.view.ScrollViewListener;
import com.talvetix.view.VideoPlayer;
import com.vervewireless.advert.AdListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Activity that loads the video, YouTube, blog, schedule and pre-roll feeds through
 * GenericXmlHandler instances and shows each result in its own list. It is registered as the
 * listener for each task, so every completion arrives in onTaskCompletion.
 */
public class Main
        extends Activity
        implements
        Facebook.DialogListener,
        ScrollViewListener,
        View.OnClickListener,
        Runnable,
        MediaServiceListener,
        GenericTask.Updater,
        AdListener {
    /**
     * Request code passed with every BrowserLarge launch from the blog and schedule lists.
     */
    private static int REQUEST_KEEP_SELECTION = 757;
    /**
     * Static, so the value survives Activity recreation within the same process.
     */
    static boolean isFirstLoad = true;
    /**
     * Keys read from GenericItem for the video feeds. TAG_REAL_LINK is not read from the feed; it
     * is written in onTaskCompletion.
     */
    static String TAG_TITLE = "title";
    static String TAG_VIDEO_LINK = "content";
    static String TAG_ICON_LINK = "thumbnail";
    static String TAG_ATTR_URL = "url";
    static String TAG_REAL_LINK = "shareLink";
    /**
     * Keys read from GenericItem for the blog feed.
     */
    static String TAGB_TITLE = "title";
    static String TAGB_LINK = "link";
    static String TAGB_AUTHOR = "author";
    static String TAGB_CREATOR = "creator";
    /**
     * Keys read from GenericItem for the schedule feed.
     */
    static String TAGS_TITLE = "title";
    static String TAGS_LINK = "link";
    static String TAGS_DATE = "date";
    static String TAGS_TIME = "time";
    static final String TAG = Main.class.getName();
    String appName;
    GenericAdapter blogAdapter;
    ListView blogList;
    Dialog dialog;
    Facebook facebook;
    String facebookid;
    GenericXmlHandler mBlogHandler;
    private MediaService mMediaService;
    GenericXmlHandler mPreRollHandler;
    GenericXmlHandler mScheduleHandler;
    GenericXmlHandler mVideoHandler;
    GenericXmlHandler mYouTubeHandler;
    ProgressBar mainProgress;
    GenericAdapter schedAdapter;
    ListView schedList;
    String twitterKey;
    String twitterProvider;
    String twitterSecret;
    GenericAdapter videoAdapter;
    ListView videoList;

    /**
     * Binds blog item fields to view ids in R.layout.blogview. The middle argument tells
     * GenericAdapter how to bind each field.
     */
    class blogContentMap extends GenericContentMap {
        @Override
        protected void mapFieldsToLayout() {
            mapFieldToView(Main.TAGB_TITLE, -2, R.id.title);
            mapFieldToView(Main.TAGB_DATE, -2, R.id.date);
             mapFieldToView(Main.TAGB_AUTHOR , -2, R.id.author);
            mapFieldToView(Main.TAGB_LINK, -5, R.id.butBlogShare);
        }
    }

    /**
     * Binds schedule item fields to view ids in R.layout.scheduleitem.
     */
    class scheduleContentMap extends GenericContentMap {
        @Override
        protected void mapFieldsToLayout() {
            mapFieldToView(Main.TAGS_TITLE, -2, R.id.title);
            mapFieldToView(Main.TAGS_DATE, -2, R.id.date);
            mapFieldToView(TAGS_TOPIC, -2, R.id.topic);
            mapFieldToView(Main.TAGS_LINK, -5, R.id.butSchedShare);
        }
    }

    /**
     * Binds video item fields to view ids in R.layout.video_view. It is shared by the plain video
     * feed and the YouTube feed.
     */
    class videoContentMap extends GenericContentMap {
        @Override
        protected void mapFieldsToLayout() {
            mapFieldToView(Main.TAG_TITLE, -2, R.id.vTitle);
            mapFieldToView(Main.TAG_ICON_LINK, -3, R.id.vIcon);
            mapFieldToView(Main.TAG_DATE, -2, R.id.vDate);
            mapFieldToView(Main.TAG_VIDEO_DESC, -2, R.id.vDesc);
            mapFieldToView(Main.TAG_VIDEO_LINK, -5, R.id.butVideoShare);
        }
    }

    // Fills the list that belongs to the handler that finished loading.
    public void onTaskCompletion(GenericXmlHandler ghandler) {
        // 0 is View.VISIBLE and 4 is View.INVISIBLE. The spinner is hidden by the first completion
        // of any handler, whether or not the others have finished.
        if (this.mainProgress.getVisibility() == 0) {
            this.mainProgress.setVisibility(4);
        }
        // Handlers are matched by identity, so each completion rebuilds only its own list. A
        // handler that matches no field is ignored.
        if (ghandler == this.mVideoHandler) {
            try {
                // The adapter must exist before the image task starts, since the task loads icons
                // into this adapter. The WeakReference means a pending task does not keep the
                // Activity from being collected.
                this.videoAdapter = new GenericAdapter(this, R.layout.video_view, ghandler.items, new videoContentMap());
                new GenericGetImageTask(new WeakReference<Main>(this), this.videoAdapter, TAG_ICON_LINK).execute(new ArrayList[]{ghandler.items});
                this.videoAdapter.setListener(new GenericAdapter.Listener() {
                    public void onAdapterClick(GenericItem item, Integer position) {
                        try {
                            // Clicks on items with a null or empty link do nothing.
                            if (!(item.get(Main.TAG_VIDEO_LINK) == null || item.get(Main.TAG_VIDEO_LINK).equals(""))) {
                                // A visible share panel turns a click into a share. The panel's
                                // tag selects email, Facebook or Twitter, and any other tag only
                                // hides the panel.
                                if (Main.this.findViewById(R.id.vidShare).getVisibility() == 0) {
                                    if (Main.this.findViewById(R.id.vidShare).getTag().equals("email")) {
                                        Intent iEmail = new Intent("android.intent.action.SEND");
                                        iEmail.setType("text/plain");
                                        // The subject is the shareEmailSubjectFormat string with
                                        // appName substituted. The body is title, newline, link.
                                        iEmail.putExtra("android.intent.extra.SUBJECT", Main.this.getString(R.string.shareEmailSubjectFormat, new Object[]{Main.this.appName}));
                                        iEmail.putExtra("android.intent.extra.TEXT", item.get(Main.TAG_TITLE).toString() + "\n" + item.get(Main.TAG_VIDEO_LINK).toString());
                                        Main.this.startActivity(Intent.createChooser(iEmail,  Main.this.getString(R.string.pickEmailApplicationPrompt)));
                                    } else if (Main.this.findViewById(R.id.vidShare).getTag().equals("facebook")) {
                                        Bundle parameters = new Bundle();
                                        parameters.putString("source", item.get(Main.TAG_VIDEO_LINK).toString());
                                        parameters.putString("link", item.get(Main.TAG_VIDEO_LINK).toString());
                                        parameters.putString("name", item.get(Main.TAG_TITLE).toString());
                                        parameters.putString("caption", item.get(Main.TAG_TITLE).toString());
                                        parameters.putString("description", Main.this.getString(R.string.shareDescriptionFormat, new Object[]{Main.this.appName}));
                                        // The feed dialog's result is not acted on; all four
                                        // callbacks are empty.
                                        Main.this.facebook.dialog(Main.this, "feed", parameters, new Facebook.DialogListener() {
                                            public void onComplete(Bundle values) {
                                            }

                                            public void onFacebookError(FacebookError e) {
                                            }

                                            public void onError(DialogError e) {
                                            }

                                            public void onCancel() {
                                            }
                                        });
                                    } else if (Main.this.findViewById(R.id.vidShare).getTag().equals("twitter")) {
                                        Intent twitIntent = new Intent(Main.this, OAuthForTwitter.class);
                                        twitIntent.putExtra("key", Main.this.twitterKey);
                                        twitIntent.putExtra("secret", Main.this.twitterSecret);
                                        twitIntent.putExtra("provider", Main.this.twitterProvider);
                                        // Tweet text takes the form "From <appName>: <title>
                                        // <link>".
                                        twitIntent.putExtra("shareLink", "From " + Main.this.appName + ": " + item.get(Main.TAG_TITLE).toString() + " " + item.get(Main.TAG_VIDEO_LINK));
                                        Main.this.startActivity(twitIntent);
                                    }
                                    // The panel is hidden after every share attempt, so the next
                                    // click plays the item.
                                    Main.this.findViewById(R.id.vidShare).setVisibility(4);
                                } else {
                                    // Playback in the media service is cancelled before the video
                                    // opens. isCancelled is set before StopMPTask runs, and the
                                    // stop is skipped when no service is bound.
                                    if (Main.this.mMediaService != null) {
                                        Main.this.mMediaService.isCancelled = true;
                                        Main.this.mMediaService.new StopMPTask().execute(new Integer[0]);
                                    }
                                    Intent i = new Intent(Main.this, VideoPlayer.class);
                                    i.putExtra("VIDEO_URL", item.get(Main.TAG_VIDEO_LINK));
                                    Main.this.startActivity(i);
                                }
                            }
                        } catch (Exception e) {
                            if (e != null) {
                                Log.e(Main.TAG, "" + e.getMessage());
                            }
                        }
                    }
                });
                this.videoList.setAdapter(this.videoAdapter);
                this.videoList.invalidate();
            } catch (Exception e) {
                // A failure while building this list is only logged, and the list keeps its
                // previous adapter.
                Log.e(TAG, "ERR" + e.getMessage());
            }
        } else if (ghandler == this.mPreRollHandler) {
            // The first pre-roll load only fills the array. Later loads also toggle playback.
            // isFirstLoad is static, so it stays false for every later Main in the same process.
            fillPreRollArray();
            if (!isFirstLoad) {
                togglePlay();
            }
            isFirstLoad = false;
        } else if (ghandler == this.mYouTubeHandler) {
            try {
                for (int i = 0; i < ghandler.items.size(); i++) {
                    GenericItem gi = ghandler.items.get(i);
                    String desc = gi.get(TAG_ATTR_URL);
                    String link = desc;
                    // Take the video id from a "v=" query parameter or a "/v/" path segment
                    int start = desc.indexOf("v=");
                    if (start != -1) {
                        start += 2;
                        int end = desc.indexOf("&", start);
                        if (end != -1) {
                            link = desc.substring(start, end);
                        } else {
                            link = desc.substring(start);
                        }
                    } else {
                        start = desc.indexOf("/v/");
                        if (start != -1) {
                            start += 3;
                            int end = desc.indexOf("?", start);
                            if (end != -1) {
                                link = desc.substring(start, end);
                            } else {
                                end = desc.indexOf("&", start);
                                if (end != -1) {
                                    link = desc.substring(start, end);
                                } else {
                                    link = desc.substring(start);
                                }
                            }
                        }
                    }
                    // Keep the untouched URL under shareLink before TAG_VIDEO_LINK is overwritten
                    // with HTML below. The click handler for this list shares and opens only this
                    // value.
                    gi.put(TAG_REAL_LINK, desc);
                    // A thumbnail is built from the extracted id only when the feed gave none.
                    // This must happen before GenericGetImageTask starts, because that task reads
                    // TAG_ICON_LINK.
                    String imglink = gi.get(TAG_ICON_LINK);
                    if (imglink == null || imglink.equals("")) {
                        imglink = "http://i.ytimg.com/vi/" + link + "/default.jpg";
                        gi.put(TAG_ICON_LINK, imglink);
                    }
                 // From here on link holds an HTML page embedding a 90x60 player for the id, not a
                 // URL. It is stored under TAG_VIDEO_LINK, which videoContentMap binds to
                 // butVideoShare.
                 link = "<html><head><meta name = \"viewport\" content = \"initial-scale = 1.0, user-scalable = no, width = 90\"/></head><body style=\"background:#F00;margin-top:0px;margin-left:0px\"><div><object width=\"90\" height=\"60\"><param name=\"movie\" value=\"http://www.youtube.com/v/" + link + "&fmt=0\"></param><param name=\"wmode\" value=\"transparent\"></param><embed src=\"http://www.youtube.com/v/" + link + "&fmt=0\" type=\"application/x-shockwave-flash\" wmode=\"transparent\" width=\"90\" height=\"60\"></embed></object></div></body></html>";
                    gi.put(TAG_VIDEO_LINK, link);
                }
                // Both the video feed and the YouTube feed assign videoAdapter and fill videoList,
                // so whichever completes last decides what the list shows.
                this.videoAdapter = new GenericAdapter(this, R.layout.video_view, ghandler.items, new videoContentMap());
                new GenericGetImageTask(new WeakReference<Main>(this), this.videoAdapter, TAG_ICON_LINK).execute(new ArrayList[]{ghandler.items});
                this.videoAdapter.setListener(new GenericAdapter.Listener() {
                    public void onAdapterClick(GenericItem item, Integer position) {
                        try {
                            // This list keys on TAG_REAL_LINK because TAG_VIDEO_LINK now holds
                            // HTML. Items with a null or empty shareLink ignore clicks.
                            if (!(item.get(Main.TAG_REAL_LINK) == null || item.get(Main.TAG_REAL_LINK).equals(""))) {
                                if (Main.this.findViewById(R.id.vidShare).getVisibility() == 0) {
                                    if (Main.this.findViewById(R.id.vidShare).getTag().equals("email")) {
                                        Intent iEmail = new Intent("android.intent.action.SEND");
                                        iEmail.setType("text/plain");
                                        iEmail.putExtra("android.intent.extra.SUBJECT", Main.this.getString(R.string.shareEmailSubjectFormat, new Object[]{Main.this.appName}));
                                        iEmail.putExtra("android.intent.extra.TEXT", item.get(Main.TAG_TITLE).toString() + "\n" + item.get(Main.TAG_REAL_LINK).toString());
                                        Main.this.startActivity(Intent.createChooser(iEmail,  Main.this.getString(R.string.pickEmailApplicationPrompt)));
                                    } else if (Main.this.findViewById(R.id.vidShare).getTag().equals("facebook")) {
                                        Bundle parameters = new Bundle();
                                        parameters.putString("source", item.get(Main.TAG_REAL_LINK).toString());
                                        parameters.putString("link", item.get(Main.TAG_REAL_LINK).toString());
                                        parameters.putString("name", item.get(Main.TAG_TITLE).toString());
                                        parameters.putString("caption", item.get(Main.TAG_TITLE).toString());
                                        parameters.putString("description", Main.this.getString(R.string.shareDescriptionFormat, new Object[]{Main.this.appName}));
                                        Main.this.facebook.dialog(Main.this, "feed", parameters, new Facebook.DialogListener() {
                                            public void onComplete(Bundle values) {
                                            }

                                            public void onFacebookError(FacebookError e) {
                                            }

                                            public void onError(DialogError e) {
                                            }

                                            public void onCancel() {
                                            }
                                        });
                                    } else if (Main.this.findViewById(R.id.vidShare).getTag().equals("twitter")) {
                                        Intent twitIntent = new Intent(Main.this, OAuthForTwitter.class);
                                        twitIntent.putExtra("key", Main.this.twitterKey);
                                        twitIntent.putExtra("secret", Main.this.twitterSecret);
                                        twitIntent.putExtra("provider", Main.this.twitterProvider);
                                        twitIntent.putExtra("shareLink", "From " + Main.this.appName + ": " + item.get(Main.TAG_TITLE).toString() + " " + item.get(Main.TAG_REAL_LINK));
                                        Main.this.startActivity(twitIntent);
                                    }
                                    Main.this.findViewById(R.id.vidShare).setVisibility(4);
                                } else {
                                    if (Main.this.mMediaService != null) {
                                        Main.this.mMediaService.isCancelled = true;
                                        Main.this.mMediaService.new StopMPTask().execute(new Integer[0]);
                                    }
                                    // The original URL is opened with ACTION_VIEW instead of
                                    // VideoPlayer, since the embed HTML is not a playable URL.
                                    Main.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(item.get(Main.TAG_REAL_LINK))));
                                }
                            }
                        } catch (Exception e) {
                            if (e != null) {
                                Log.e(Main.TAG, "" + e.getMessage());
                            }
                        }
                    }
                });
                this.videoList.setAdapter(this.videoAdapter);
                this.videoList.invalidate();
            } catch (Exception e) {
                Log.e(TAG, "ERR" + e.getMessage());
            }
        } else if (ghandler == this.mBlogHandler) {
            try {
                for (int i = 0; i < this.mBlogHandler.items.size(); i++) {
                    GenericItem gi = this.mBlogHandler.items.get(i);
                    // An empty or missing author falls back to the creator field, which may itself
                    // be null.
                    if (gi.get(TAGB_AUTHOR) == null || gi.get(TAGB_AUTHOR).equals("")) {
                        gi.put(TAGB_AUTHOR, gi.get(TAGB_CREATOR));
                        this.mBlogHandler.items.set(i, gi);
                    }
                }
                // Blog rows get no image task, unlike the video list.
                this.blogAdapter = new GenericAdapter(this, R.layout.blogview, ghandler.items, new blogContentMap());
                this.blogAdapter.setListener(new GenericAdapter.Listener() {
                    public void onAdapterClick(GenericItem item, Integer position) {
                        try {
                            if (!(item.get(Main.TAGB_LINK) == null || item.get(Main.TAGB_LINK).equals(""))) {
                                if (Main.this.findViewById(R.id.blogShare).getVisibility() == 0) {
                                    if (Main.this.findViewById(R.id.blogShare).getTag().equals("email")) {
                                        Intent iEmail = new Intent("android.intent.action.SEND");
                                        iEmail.setType("text/plain");
                                        iEmail.putExtra("android.intent.extra.SUBJECT", Main.this.getString(R.string.shareEmailSubjectFormat, new Object[]{Main.this.appName}));
                                        iEmail.putExtra("android.intent.extra.TEXT", item.get(Main.TAGB_TITLE).toString() + "\n" + item.get(Main.TAGB_LINK).toString());
                                        Main.this.startActivity(Intent.createChooser(iEmail,  Main.this.getString(R.string.pickEmailApplicationPrompt)));
                                    } else if (Main.this.findViewById(R.id.blogShare).getTag().equals("facebook")) {
                                        Bundle parameters = new Bundle();
                                        parameters.putString("link", item.get(Main.TAGB_LINK).toString());
                                        parameters.putString("caption", item.get(Main.TAGB_TITLE).toString());
                                        parameters.putString("description", Main.this.getString(R.string.shareDescriptionFormat, new Object[]{Main.this.appName}));
                                        Main.this.facebook.dialog(Main.this, "feed", parameters, new Facebook.DialogListener() {
                                            public void onComplete(Bundle values) {
                                            }

                                            public void onFacebookError(FacebookError e) {
                                            }

                                            public void onError(DialogError e) {
                                            }

                                            public void onCancel() {
                                            }
                                        });
                                    } else if (Main.this.findViewById(R.id.blogShare).getTag().equals("twitter")) {
                                        Intent twitIntent = new Intent(Main.this, OAuthForTwitter.class);
                                        twitIntent.putExtra("key", Main.this.twitterKey);
                                        twitIntent.putExtra("secret", Main.this.twitterSecret);
                                        twitIntent.putExtra("provider", Main.this.twitterProvider);
                                        twitIntent.putExtra("shareLink", "From " + Main.this.appName + ": " + item.get(Main.TAGB_TITLE).toString() + " " + item.get(Main.TAGB_LINK));
                                        Main.this.startActivity(twitIntent);
                                    }
                                    Main.this.findViewById(R.id.blogShare).setVisibility(4);
                                } else {
                                    // BrowserLarge receives the Facebook id and Twitter
                                    // credentials along with the link and title.
                                    Intent i = new Intent(Main.this, BrowserLarge.class);
                                    i.putExtra("fbid", Main.this.facebookid);
                                    i.putExtra("twitterKey", Main.this.twitterKey);
                                    i.putExtra("twitterSecret", Main.this.twitterSecret);
                                    i.putExtra("twitterProvider", Main.this.twitterProvider);
                                    i.putExtra("link", item.get(Main.TAGB_LINK).toString());
                                    i.putExtra("title", item.get(Main.TAGB_TITLE).toString());
                                    Main.this.startActivityForResult(i, Main.REQUEST_KEEP_SELECTION);
                                }
                            }
                        } catch (Exception e) {
                            if (e != null) {
                                Log.e(Main.TAG, "" + e.getMessage());
                            }
                        }
                    }
                });
                // Setting the adapter replaces whatever the list showed before.
                this.blogList.setAdapter(this.blogAdapter);
                this.blogList.invalidate();
            } catch (Exception e) {
                Log.e(TAG, "ERR" + e.getMessage());
            }
        } else if (ghandler == this.mScheduleHandler) {
            try {
                for (int i = 0; i < this.mScheduleHandler.items.size(); i++) {
                    Boolean change = false;
                    GenericItem gi = this.mScheduleHandler.items.get(i);
                    // A non-empty time is appended to the date with a space, e.g. date "Mon 5" and
                    // time "8pm" become "Mon 5 8pm". The combined value is what the date view and
                    // the email body show.
                    if (!(gi.get(TAGS_TIME) == null || gi.get(TAGS_TIME).equals(""))) {
                        gi.put(TAGS_DATE, gi.get(TAGS_DATE) + " " + gi.get(TAGS_TIME));
                        change = true;
                    }
                    if (change.booleanValue()) {
                        this.mScheduleHandler.items.set(i, gi);
                    }
                }
                this.schedAdapter = new GenericAdapter(this, R.layout.scheduleitem, ghandler.items, new scheduleContentMap());
                this.schedAdapter.setListener(new GenericAdapter.Listener() {
                    public void onAdapterClick(GenericItem item, Integer position) {
                        try {
                            if (!(item.get(Main.TAGS_LINK) == null || item.get(Main.TAGS_LINK).equals(""))) {
                                // Schedule clicks consult the blogShare panel and its tag, the
                                // same panel the blog list uses.
                                if (Main.this.findViewById(R.id.blogShare).getVisibility() == 0) {
                                    if (Main.this.findViewById(R.id.blogShare).getTag().equals("email")) {
                                        Intent iEmail = new Intent("android.intent.action.SEND");
                                        iEmail.setType("plain/text");
                                        iEmail.putExtra("android.intent.extra.SUBJECT", Main.this.getString(R.string.shareEmailSubjectFormat, new Object[]{Main.this.appName}));
                                        // The schedule email body is title, date and link on
                                        // separate lines.
                                        iEmail.putExtra("android.intent.extra.TEXT", item.get(Main.TAGS_TITLE).toString() + "\n" + item.get(Main.TAGS_DATE).toString() + "\n" + item.get(Main.TAGS_LINK).toString());
                                        Main.this.startActivity(Intent.createChooser(iEmail,  Main.this.getString(R.string.pickEmailApplicationPrompt)));
                                    } else if (Main.this.findViewById(R.id.blogShare).getTag().equals("facebook")) {
                                        Bundle parameters = new Bundle();
                                        parameters.putString("link", item.get(Main.TAGS_LINK).toString());
                                        parameters.putString("caption", item.get(Main.TAGS_TITLE).toString());
                                        parameters.putString("description", Main.this.getString(R.string.shareDescriptionFormat, new Object[]{Main.this.appName}));
                                        Main.this.facebook.dialog(Main.this, "feed", parameters, new Facebook.DialogListener() {
                                            public void onComplete(Bundle values) {
                                            }

                                            public void onFacebookError(FacebookError e) {
                                            }

                                            public void onError(DialogError e) {
                                            }

                                            public void onCancel() {
                                            }
                                        });
                                    } else if (Main.this.findViewById(R.id.blogShare).getTag().equals("twitter")) {
                                        Intent twitIntent = new Intent(Main.this, OAuthForTwitter.class);
                                        twitIntent.putExtra("key", Main.this.twitterKey);
                                        twitIntent.putExtra("secret", Main.this.twitterSecret);
                                        twitIntent.putExtra("provider", Main.this.twitterProvider);
                                        twitIntent.putExtra("shareLink", "From " + Main.this.appName + ": " + item.get(Main.TAGS_TITLE).toString() + " " + item.get(Main.TAGS_LINK));
                                        Main.this.startActivity(twitIntent);
                                    }
                                    Main.this.findViewById(R.id.blogShare).setVisibility(4);
                                } else {
                                    // With the share panel hidden, the schedule link opens in
                                    // BrowserLarge the same way blog links do.
                                    Intent i = new Intent(Main.this, BrowserLarge.class);
                                    i.putExtra("fbid", Main.this.facebookid);
                                    i.putExtra("twitterKey", Main.this.twitterKey);
                                    i.putExtra("twitterSecret", Main.this.twitterSecret);
                                    i.putExtra("twitterProvider", Main.this.twitterProvider);
                                    i.putExtra("link", item.get(Main.TAGS_LINK).toString());
                                    i.putExtra("title", item.get(Main.TAGS_TITLE).toString());
                                    Main.this.startActivityForResult(i, Main.REQUEST_KEEP_SELECTION);
                                }
                            }
                        } catch (Exception e) {
                            if (e != null) {
                                Log.e(Main.TAG, "" + e.getMessage());
                            }
                        }
                    }
                });
                this.schedList.setAdapter(this.schedAdapter);
                this.schedList.invalidate();
            } catch (Exception e) {
                Log.e(TAG, "ERR" + e.getMessage());
            }
        }
    }
}
