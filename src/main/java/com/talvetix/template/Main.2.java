package com.talvetix.template;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import com.facebook.android.Facebook;
import com.talvetix.alarm.AlarmClock;
import com.talvetix.generic.GenericTask;
import com.talvetix.loader.XmlLoadHandler;
import com.talvetix.loader.XmlLoadTask;
import com.talvetix.view.BrowserLarge;
import com.talvetix.view.NowPlayingView;
import com.talvetix.view.PodcastView;
import com.talvetix.view.ScrollViewListener;
import com.localytics.android.LocalyticsSession;
import com.vervewireless.advert.AdListener;
import java.util.Hashtable;
import org.xml.sax.helpers.DefaultHandler;

 public class Main extends Activity
   	implements Facebook.DialogListener,ScrollViewListener, View.OnClickListener,
   	Runnable,MediaServiceListener,GenericTask.Updater,AdListener {
    
	static String[] lastLand;
	static String shareMeta;
	static String shareStream;
	private static int REQUEST_ALARM = 737;
	private static int REQUEST_GO_HOME = 747;
	String appID;
	Dialog dialog;
	String facebookid;
	private LocalyticsSession localyticsSession;
	NowPlayingView nowPlayingView;
	TextView podText;
	PodcastView podcastView;
	AlertDialog songActions;
	String twitterKey;
	String twitterProvider;
	String twitterSecret;
	
	ViewFlipper flipperNav,flipperNavLanding,flipperNavInfo;
	
	//menu caches
	Hashtable<String, XmlMenuHandler> landingMenus = new Hashtable<String, XmlMenuHandler>();
	String[] arrayCurStream = null;
	
	
	@SuppressWarnings("unused")
	private interface UrlLoadHandler {
		void onDataLoaded(String data);
		void onNetworkError();
	}

	private void makeLandingFlipper(final String rootID,final String rootName) {
		//landing flipper click items
		if(landingMenus.containsKey(rootID) && landingMenus.get(rootID).mnuitems.size()!=0){
			final XmlMenuHandler landingMenu=landingMenus.get(rootID);
			LinearLayout buttonColumnHolder = (LinearLayout)findViewById(R.id.landingButtonsLayout);
			Button newButt;
			if(buttonColumnHolder.getChildCount()!=0)
				 buttonColumnHolder.removeAllViews();
			TextView landingTitle=(TextView)findViewById(R.id.landingTitle);
			landingTitle.setText(rootName);
			for(int i = 0;i<landingMenu.mnuitems.size();i++)
			{
			  final String[] menuItems=landingMenu.mnuitems.get(i);
				  final String myNewLine="\n";
				 
				  // items with function value 102 get no landing button
				  if(!menuItems[2].toString().equalsIgnoreCase("102")){
					  newButt = (Button)getLayoutInflater().inflate(R.layout.landing_button, null);
					  newButt.setText(menuItems[0].replace("\\n",myNewLine));
					  newButt.setTag(menuItems[2].toString());
					  if(menuItems[2].toString().equalsIgnoreCase(""+eNavItems.OPENWEBSITE.getValue())){
						  newButt.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
							  sendToLocalytics(eNavItems.OPENWEBSITE.getPrefix()+menuItems[0].toString());
							  lastLand=menuItems;
							  changeImage(v,true);
							  if(Build.VERSION.SDK_INT <7 && menuItems[3].toString().toLowerCase().contains("twitter"))
									startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(menuItems[3].toString())),1);
								else{
									Intent i=new Intent(getBaseContext(),BrowserLarge.class);
									i.putExtra("fbid", facebookid);
						 	        i.putExtra("link",menuItems[3].toString());
						 	        i.putExtra("twitterKey", twitterKey);
						 	        i.putExtra("twitterSecret", twitterSecret);
						 	        i.putExtra("twitterProvider", twitterProvider);
						 	        if(menuItems[0].toString().toLowerCase().contains("twitter"))
						 	        	i.putExtra("preloadt",true);
						 	        startActivityForResult(i, REQUEST_GO_HOME);
								}
						     }});
					  }else if(menuItems[2].toString().equalsIgnoreCase(""+eNavItems.OPENWEBSITEEXT.getValue())){
						  newButt.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
							sendToLocalytics(eNavItems.OPENWEBSITEEXT.getPrefix()+menuItems[0].toString());
							lastLand=menuItems;
							changeImage(v,true);
							startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(menuItems[3].toString())),1);
						  }});
					  }else if(menuItems[2].toString().equalsIgnoreCase(""+eNavItems.ALARMCLOCK.getValue())){
						  newButt.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
							 sendToLocalytics(eNavItems.ALARMCLOCK.getPrefix()+menuItems[0].toString());
							 lastLand=menuItems;
							 changeImage(v,true);
							 startActivityForResult(new Intent(Main.this, AlarmClock.class),REQUEST_ALARM);
			    		  }});
					  }else if(menuItems[2].toString().equalsIgnoreCase(""+eNavItems.OPENBLOGPG.getValue()))
					  		newButt.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
					  			sendToLocalytics(eNavItems.OPENBLOGPG.getPrefix()+menuItems[0]);
					  			lastLand=menuItems;
					  			findViewById(R.id.closeBlog).setVisibility(View.VISIBLE);
					  			changeImage(v,true);
							 	String blink = menuItems[3].replace("&amp;","&");
						 		if(!menuItems[6].equalsIgnoreCase("0")){
						 			String blogQuery="http://appdata.example/app/getnodes.php?table=blog&nid="+menuItems[6];
						 			new UrlLoadTask(blogQuery, new UrlLoadHandler() {
											public void onDataLoaded(String data) {
												if(data!=null){
													String[] arrItems = data.split("\\+");
													String[] nodeNames = new String[arrItems.length-1];
													for(int j = 1;j<arrItems.length;j++)
														nodeNames[j-1]=arrItems[j];
													parseBlogs(blink,menuItems[0],nodeNames, false);
												}
											}
											public void onNetworkError() {
												Toast.makeText(Main.this, "Blogs "+getString(R.string.itemCouldNotBeLoaded), Toast.LENGTH_LONG).show();
											}
										}).execute();
						 		}
						 		else
						 			parseBlogs(blink,menuItems[0],null, false);
						 		
					  		  }});
					  else if(menuItems[2].toString().equalsIgnoreCase(""+eNavItems.OPENPODCAST.getValue()))
					  		newButt.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
					  				sendToLocalytics(eNavItems.OPENPODCAST.getPrefix()+menuItems[0]);
					  				lastLand=menuItems;
					  				findViewById(R.id.closePod).setVisibility(View.VISIBLE);
					  				changeImage(v,true);
					  				String plink = menuItems[3].replace("&amp;","&");
					  				if(!menuItems[6].equalsIgnoreCase("0")){
					  					String podQuery="http://appdata.example/app/getnodes.php?table=podcast&nid="+menuItems[6].toString();
					  					new UrlLoadTask(podQuery, new UrlLoadHandler() {
												public void onDataLoaded(String data) {
													if(data!=null){
														String[] arrItems = data.split("\\+");
														String[] nodeNames = new String[arrItems.length-1];
														for(int j = 1;j<arrItems.length;j++)
															nodeNames[j-1]=arrItems[j];
														podcastView.updatePodcasts(plink,nodeNames);
													}
												}
												public void onNetworkError() {
													if(flipperNav.isShown())
														flip(flipperNav,0);
													Toast.makeText(Main.this, "Podcasts "+getString(R.string.itemCouldNotBeLoaded), Toast.LENGTH_LONG).show();
												}
											}).execute();
					  				}
					  				else
					  					podcastView.updatePodcasts(plink,null);
					  				findViewById(R.id.podShare).setVisibility(View.INVISIBLE);
							 		podText.setText(menuItems[0].toString());
							 		flip(flipperNav,3);
					  		  }});
					  else if(menuItems[2].toString().equalsIgnoreCase(""+eNavItems.OPENVIDEO.getValue())||
						  menuItems[2].toString().equalsIgnoreCase(""+eNavItems.OPENYOUTUBE.getValue()))
					  		newButt.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
					  			if(menuItems[2].equalsIgnoreCase(""+eNavItems.OPENVIDEO.getValue()))
					  				sendToLocalytics(eNavItems.OPENVIDEO.getPrefix()+menuItems[0]);
					  			else
					  				sendToLocalytics(eNavItems.OPENYOUTUBE.getPrefix()+menuItems[0]);
					  			lastLand=menuItems;
					  			findViewById(R.id.closeVideo).setVisibility(View.VISIBLE);
					  			changeImage(v,true);
							 	String vlink = lastLand[3].replace("&amp;","&");
						 		if(!lastLand[6].equalsIgnoreCase("0")){
						 			String videoQuery="http://appdata.example/app/getnodes.php?table=video&nid="+lastLand[6];
						 			new UrlLoadTask(videoQuery, new UrlLoadHandler() {
											public void onDataLoaded(String data) {
												if(data!=null){
													String[] arrItems = data.split("\\+");
													String[] nodeNames = new String[arrItems.length-1];
													for(int j = 1;j<arrItems.length;j++)
														nodeNames[j-1]=arrItems[j];
													if(lastLand[2].equalsIgnoreCase(""+eNavItems.OPENVIDEO.getValue()))
														parseVideos(vlink,lastLand[0],nodeNames, false);
													else
														parseYTVideos(vlink,lastLand[0],nodeNames, false);
												}
											}
											public void onNetworkError() {
												Toast.makeText(Main.this, "Videos "+getString(R.string.itemCouldNotBeLoaded), Toast.LENGTH_LONG).show();
											}
										}).execute();
						 		}
						 		else if(lastLand[2].equalsIgnoreCase(""+eNavItems.OPENVIDEO.getValue()))
									parseVideos(vlink,lastLand[0],null, false);
								else
									parseYTVideos(vlink,lastLand[0],null, false);
					  		  }});
					  else if(menuItems[2].toString().equalsIgnoreCase(""+eNavItems.CALLNUMBER.getValue()))
					  		newButt.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											sendToLocalytics(eNavItems.CALLNUMBER.getPrefix()+menuItems[0].toString());
											lastLand=menuItems;
											changeImage(v,true);
											startActivityForResult(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+menuItems[3].toString())),1);
									  }});
					  else if(menuItems[2].toString().equalsIgnoreCase(""+eNavItems.OPENINFOPG.getValue())) 
							 newButt.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
								 sendToLocalytics(eNavItems.OPENINFOPG.getPrefix()+menuItems[0].toString());
								 lastLand=menuItems;
								 changeImage(v,true);
								 makeInfoFlipper(true);
								 flipperNavInfo.showNext();
					    	  }});
					  else if(menuItems[2].toString().equalsIgnoreCase(""+eNavItems.SHAREMETA.getValue())) 
					  		newButt.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
					  			sendToLocalytics(eNavItems.SHAREMETA.getPrefix()+menuItems[0].toString());
					  			String tempMeta = nowPlayingView.getMetaData();
					  			if((!(tempMeta==null))&& (tempMeta != "")){
					  				shareMeta=tempMeta;
					  				shareStream=arrayCurStream[0];
					  				songActions.show();
					  			}
					  			else{
					  				Toast.makeText(getBaseContext(), "There is no track info available. If a song just started to play, wait a moment and try again", Toast.LENGTH_LONG).show();
					  			}
					    	  }});			  
					  else if(menuItems[2].toString().equalsIgnoreCase(""+eNavItems.OPENEMAIL.getValue())) 
							 newButt.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
								 sendToLocalytics(eNavItems.OPENEMAIL.getPrefix()+menuItems[0].toString());
								 lastLand=menuItems;
								 changeImage(v,true);
								 Intent iEmail = new Intent(Intent.ACTION_SENDTO);
					    		 iEmail.setData(Uri.parse("mailto:"+menuItems[3].toString()));
					    		 Main.this.startActivity(Intent.createChooser(iEmail,Main.this.getString(R.string.pickEmailApplicationPrompt)));			    		 			
						    	  }});			  
					  
					  else if(menuItems[2].toString().equalsIgnoreCase(""+eNavItems.SENDTEXT.getValue())) 
							 newButt.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
								 sendToLocalytics(eNavItems.SENDTEXT.getPrefix()+menuItems[0].toString());
								 lastLand=menuItems;
								 changeImage(v,true);
								 try{
									 Intent iSMS = new Intent(Intent.ACTION_VIEW);
									 iSMS.setType("vnd.android-dir/mms-sms");
									 iSMS.putExtra("address",menuItems[3].toString());
									 Main.this.startActivity(iSMS);
								 }
								 catch(ActivityNotFoundException anfe){
									String s;
									 if (menuItems[0].contains(menuItems[3]))
										 s = menuItems[0];
									 else
										 s = menuItems[0] + ": " + menuItems[3];
									 new AlertDialog.Builder(Main.this).setTitle(s)
									 .setMessage(R.string.noTextMessaging)
									 .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
										 public void onClick(DialogInterface dialog, int which) {
											 dialog.dismiss();
										 }
									 })
									 .create()
									 .show();
								 }

						    	  }});	
					  else if(menuItems[2].equalsIgnoreCase(""+eNavItems.OPENSCHEDULEPG.getValue()))
					  		newButt.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
					  			sendToLocalytics(eNavItems.OPENSCHEDULEPG.getPrefix()+menuItems[0]);
					  			lastLand=menuItems;
					  			findViewById(R.id.closeBlog).setVisibility(View.VISIBLE);
					  			changeImage(v,true);
							 	String blink = menuItems[3].replace("&amp;","&");
						 		if(!menuItems[6].equalsIgnoreCase("0")){
						 			String schedQuery="http://appdata.example/app/getnodes.php?table=schedule&nid="+menuItems[6];
						 			new UrlLoadTask(schedQuery, new UrlLoadHandler() {
											public void onDataLoaded(String data) {
												if(data!=null){
													String[] arrItems = data.split("\\+");
													String[] nodeNames = new String[arrItems.length-1];
													for(int j = 1;j<arrItems.length;j++)
														nodeNames[j-1]=arrItems[j];
													parseSchedule(blink,menuItems[0],nodeNames, false);
												}
											}
											public void onNetworkError() {
												Toast.makeText(Main.this, "Schedule "+getString(R.string.itemCouldNotBeLoaded), Toast.LENGTH_LONG).show();
											}
										}).execute();
						 		}
						 		else
						 			parseSchedule(blink,menuItems[0],null, false);
						 		
					  		  }});
					  
					  buttonColumnHolder.addView(newButt);
					  localyticsSession.upload();
				  }
			}
		}else
		{
			landingMenus.put(rootID, new XmlMenuHandler());
			String iQuery="http://appdata.example/app/query.php?field=navigation&myusername=USERNAME_PLACEHOLDER&mypassword=PASSWORD_PLACEHOLDER&" +
					"selqry=navitem_name%20as%20nName," +
						"%20function_value%20as%20nFunction," +
						"%20action_value%20as%20nValue," +
						"%20nodes_id%20as%20nNodeLink" +
						"%20FROM%20navitems%20where%20app_id%20=%20"+
						appID+"%20AND%20root_id=%20"+rootID+"%20order%20by%20navitem_id";
			new XmlLoadTask(iQuery,landingMenus.get(rootID),new XmlLoadHandler() {
				public void onXmlLoaded(DefaultHandler handler) {
					makeLandingFlipper(rootID,rootName);
				}
				public void onNetworkError(DefaultHandler handler) {
					handleError();
				}
				public void onParseError(DefaultHandler handler) {
					handleError();
				}
				private void handleError() {
					if(flipperNavLanding.isShown())
						flip(flipperNavLanding,0);
							revertToFirstNav();
						Toast.makeText(Main.this, rootName+" "+getString(R.string.itemCouldNotBeLoaded), Toast.LENGTH_LONG).show();
				}
			}).execute();
		}

	}
	

	
}
