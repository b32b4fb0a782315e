/*
 * Shows a "now playing" panel with the song and artist parsed from a stream metadata string, and
 * fetches album art for it in the background. parseMeta is the entry point: it skips work for a
 * repeated string, splits new text into artist and song, and calls getAlbumArt at most once per 15
 * seconds. getAlbumArt runs a song search task whose first result with a matching artist starts
 * GetDrawableTask to download the image. The default image resource id is passed along to both
 * tasks as a fallback. All steps read showArt from the activity held by the shared static weak
 * reference, so setMainRef must be called before any other method.
 */
package com.talvetix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvetix.template.Main;
import com.talvetix.template.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NowPlayingView extends RelativeLayout
{
	TextView lblNP;
	TextView txtSong;
	TextView txtArtist;
	ImageView imvAlbum;
	/**
	 * Static, so every instance shares the last activity reference that was set.
	 */
	static WeakReference<Main> refMain;

	ScrollingPanels spRef;
	/**
	 * Last metadata string shown; compared case-insensitively to tell a repeat from a new song.
	 */
	String lastMeta;
	Drawable lastImage;
	boolean blnGettingArtwork;
	/**
	 * Time of the last art search, used for the 15-second limit; null until the first search.
	 */
	Date lastArtworkDate;

	public NowPlayingView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.nowplaying, this);
		lblNP = (TextView) findViewById(R.id.nowPlayingLbl);
		txtSong = (TextView) findViewById(R.id.lblSong);
		txtArtist = (TextView) findViewById(R.id.lblArtist);
		imvAlbum = (ImageView) findViewById(R.id.npAlbum);

		// getIdentifier returns 0 when no drawable has that name, so the background is only set
		// when the resource exists.
		int defaultAlbumId = getResources().getIdentifier("default_album_0", "drawable", context.getPackageName());
		if (defaultAlbumId != 0)
		{
			imvAlbum.setBackgroundResource(defaultAlbumId);
		}
		lastMeta = "";
		blnGettingArtwork = false;
	}

	public void setMainRef(WeakReference<Main> mainRef)
	{
		refMain = mainRef;
	}

	public void setScrollingPanelsRef(ScrollingPanels spr)
	{
		spRef = spr;
	}

	public String getMetaData()
	{
		return lastMeta;
	}

	public void parseMeta(String strMeta, int defaultResId)
	{
		// equalsIgnoreCase returns false for a null argument, so a null string goes to the
		// new-song branch.
		if (lastMeta.equalsIgnoreCase(strMeta))
		{
			// same song as before, just show the panel again
			if (refMain.get().showArt)
			{
				this.setVisibility(View.VISIBLE);
				if (spRef != null)
					spRef.moveUpDots();
			}
		}
		else if (refMain.get().showArt)
		{
			// it's a new song, so we get new info and fetch new artwork
			String strArtist = "";
			String strSong = "";
			if (strMeta != null)
			{
				// Splits at the first " - ": "A - B - C" gives artist "A" and song "B - C"; text
				// without the separator leaves both empty.
				int index = strMeta.indexOf(" - ");
				if (index != -1)
				{
					strArtist = strMeta.substring(0, index).replace("`", "'").trim();
					strSong = strMeta.substring(index + 3).replace("`", "'").trim();
				}
				// lastMeta changes only for non-null input and only while showArt is true, so a
				// song that arrives while art is off counts as new later.
				lastMeta = strMeta;
			}
			if (strArtist.length() == 0 && strSong.length() == 0)
			{
				// show NP with status text if there is no metadata
				if (refMain != null)
				{
					// Copies the status text into the song line unless it is the "You are
					// listening to " message.
					if (!refMain.get().statusText.getText().toString().contains("You are listening to "))
					{
						txtSong.setText(refMain.get().statusText.getText());
						lblNP.setVisibility(View.VISIBLE);
					}
					this.setVisibility(View.VISIBLE);
					if (spRef != null)
						spRef.moveUpDots();
				}
			}
			else
			{
				txtSong.setText(strSong);
				txtArtist.setText(strArtist);
				// Hides the previous cover until a new image or the default is set by the tasks.
				imvAlbum.setVisibility(View.INVISIBLE);
				this.setVisibility(View.VISIBLE);
				lblNP.setVisibility(View.VISIBLE);
				if (spRef != null)
					spRef.moveUpDots();

				// get artwork if we aren't rate limited to once every 15 seconds
				if (!blnGettingArtwork)
				{
					boolean skip = false;
					blnGettingArtwork = true;
					// if lastArtworkDate is null this must be first execution
					if(lastArtworkDate!=null) {
						Date dtNow = new Date();
						long diffInMs = dtNow.getTime() - lastArtworkDate.getTime();
						long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMs);
						// Example: search at 12:00:00, new song at 12:00:10 gives 10 s, skipped;
						// at 12:00:20 gives 20 s, fetched.
						if(diffInSec<15) {
							skip = true;
							blnGettingArtwork = false;
						}
					}
					if(!skip)
						getAlbumArt(strMeta, strArtist, defaultResId);
					blnGettingArtwork = false;
				}
			}
		}
	}

	private void getAlbumArt(String strMeta, String strArtist, int defaultResId)
	{
		// Setting the date here rather than after the download makes the 15 s window start when
		// the search is sent.
		lastImage = null;
		lastArtworkDate = new Date();
		// The metadata string, URL-encoded, is the search term. At most 5 results are returned.
		final String strQuery = ("http://ax.phobos.apple.com.edgesuite.net/WebObjects/MZStoreServices.woa/wa/wsSearch?term="
				+ Uri.encode(strMeta) + "&kind=song&limit=5").replace(" ", "+");
		// Final copies so the anonymous task can read them in onPostExecute.
		final String strArtist2=strArtist;
		final int defaultResId2=defaultResId;
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params)
			{
				String result = null;
				try
				{
					URL urlQuery = new URL(params[0]);
					URLConnection yc = urlQuery.openConnection();
					BufferedReader in = new BufferedReader(new InputStreamReader(yc.getInputStream()));
					StringBuilder sb = new StringBuilder();
					String inputLine;
					// Collects the whole response body as text for JSON parsing; any I/O failure
					// returns null.
					while ((inputLine = in.readLine()) != null)
					{
						sb.append(inputLine + "\n");
					}
					in.close();
					result = sb.toString();
				}
				catch (MalformedURLException e)
				{
					Log.e("NowPlayingView", "MalformedURLException while getting artwork: " + e.getMessage());
				}
				catch (IOException e)
				{
					Log.e("NowPlayingView", "IOException while getting artwork: " + e.getMessage());
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result)
			{
				// A null or empty response leaves the cover hidden and does not apply the default.
				if (result != null && result.length() > 0)
				{
					boolean blnFound=false;
					try
					{
						JSONObject jObj = new JSONObject(result);
						JSONArray jResults = jObj.getJSONArray("results");
						for(int i=0;i<jResults.length();i++)
						{
							JSONObject obj=jResults.getJSONObject(i);
							// Only results of kind "song" whose artist name equals the parsed
							// artist (ignoring case) count; the first match is used.
							if(obj.getString("kind").equalsIgnoreCase("song") && obj.getString("artistName").equalsIgnoreCase(strArtist2))
							{
								String artUrl=obj.getString("artworkUrl100");
								GetDrawableTask gdt=new GetDrawableTask();
								// AsyncTask parameters are Strings, so the default resource id
								// goes through as text and is parsed back later.
								gdt.execute(artUrl,String.valueOf(defaultResId2));
								blnFound=true;
								break;
							}
						}
					}
					catch (JSONException je)
					{
						Log.e("NowPlayingView", "JSONException while getting artwork: " + je.getMessage());
					}
					
					// Covers no match and a JSON error partway through the loop; a zero id means
					// there is no default.
					if (!blnFound && defaultResId2 != 0)
					{
						imvAlbum.setImageResource(defaultResId2);
						imvAlbum.setVisibility(View.VISIBLE);
					}
				}

			}
		}.execute(strQuery);
	}

	public void showNowPlaying()
	{
		if (refMain.get().showArt)
		{
			this.setVisibility(View.VISIBLE);
			if (spRef != null)
				spRef.moveUpDots();
		}
	}

	public void hideNowPlaying()
	{
		// Clearing lastMeta makes the next parseMeta call treat even the same song as new and
		// fetch its art again.
		lastMeta = "";
		this.setVisibility(View.INVISIBLE);
		if (spRef != null)
			spRef.moveDownDots();
	}

	class GetDrawableTask extends AsyncTask<String, Void, Void>
	{
		Drawable temp;
		String defaultResIdStr, imageUrl;

		@Override
		protected Void doInBackground(String... url)
		{
			// Reads showArt again, since it may have changed since the search was started.
			if (refMain.get().showArt)
			{
				try
				{
					this.imageUrl = url[0];
					this.defaultResIdStr = url[1];
					// gets AlbumArt
					HttpGet httpRequest = null;
					try
					{
						httpRequest = new HttpGet((new URL(url[0])).toURI());
					}
					catch (URISyntaxException e)
					{
						e.printStackTrace();
					}
					HttpClient httpclient = new DefaultHttpClient();
					HttpResponse response = httpclient.execute(httpRequest);
					HttpEntity entity = response.getEntity();
					BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
					InputStream instream = bufHttpEntity.getContent();
					// The whole entity is buffered before decoding; temp stays null if decoding or
					// the request fails.
					this.temp = Drawable.createFromStream(instream, "");
					instream.close();
				}
				catch (IOException e)
				{
					Log.d("E", "E:" + e.getMessage());
				}
				catch (Exception e)
				{
					if (e != null)
						Log.d("album art", "E:" + e.getMessage());
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void arg0)
		{
			boolean showArt = refMain.get().showArt;
			try
			{
				if (showArt)
				{
					// Uses the downloaded image when there is one, otherwise the default unless
					// its id is "0"; any exception here leaves the image as it was.
					if (temp != null)
					{
						imvAlbum.setImageDrawable(temp);
						imvAlbum.setVisibility(View.VISIBLE);
					}
					else if (!defaultResIdStr.equals("0"))
					{
						imvAlbum.setImageResource(Integer.parseInt(defaultResIdStr));
						imvAlbum.setVisibility(View.VISIBLE);
					}
				}
			}
			catch (Exception e)
			{
			}

		}
	}

}
