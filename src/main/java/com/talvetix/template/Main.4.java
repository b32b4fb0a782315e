package com.talvetix.template;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import com.facebook.android.Facebook;
import com.talvetix.alarm.AlarmClock;
import com.talvetix.generic.GenericTask;
import com.talvetix.loader.XmlLoadHandler;
import com.talvetix.loader.XmlLoadTask;
import com.talvetix.triton.TritonClient;
import com.talvetix.view.ArrowScrollView;
import com.talvetix.view.BrowserLarge;
import com.talvetix.view.NowPlayingView;
import com.talvetix.view.PodcastView;
import com.talvetix.view.ScrollViewListener;
import com.localytics.android.LocalyticsSession;
import com.vervewireless.advert.AdListener;
import java.util.Vector;
import org.xml.sax.helpers.DefaultHandler;

/**
 *  Main class for user interaction with application.
 *
 */
public class Main extends Activity implements Facebook.DialogListener, ScrollViewListener, View.OnClickListener, Runnable,
		MediaServiceListener, GenericTask.Updater, AdListener {
	static String[] lastLand;
	static String[] lastSel;
	static int lastSelectedNav;
	static String shareMeta;
	static String shareStream;
	XmlMenuHandler xmlMenu;
	private MediaService mMediaService;
	private String mShareImageLink;
	TextView podText;
	PodcastView podcastView;
	NowPlayingView nowPlayingView;
	ViewFlipper flipperNav;
	ViewFlipper flipperNavInfo;
	ViewFlipper flipperNavLanding;
	ViewFlipper flipperNavReco;
	private static int REQUEST_GO_HOME = 747;
	private LocalyticsSession localyticsSession;
	private TritonClient mTritonClient;
	private SlidingDrawer mTritonDrawer;
	Dialog dialog;
	AlertDialog songActions;
	String appID;
	String facebookid;
	String twitterKey;
	String twitterSecret;
	String twitterProvider;
	static boolean firstTimeNav=true;
	static Vector<Integer> textIds = new Vector<Integer>(10,10);
	static Vector<Integer> imageIds = new Vector<Integer>(10,10);
	static Vector<Integer> columnIds = new Vector<Integer>(10,10);
	private int navTextSelectedColor = 0;
	String recoEmail =  "";
	private MediaPlayer mPlayer = null;

	String[] arrayCurStream = null;
	
	private void makeNavButtons() {

		
		if (appID == null) { return; }
		if (xmlMenu == null || xmlMenu.mnuitems.size() == 0) {
			String nQuery = "http://appdata.example/app/query.php?field=navigation&myusername=YOUR_USERNAME&mypassword=YOUR_PASSWORD&selqry=navitem_name%20as%20nName,%20image_name%20as%20nImage,%20function_value%20as%20nFunction,%20action_value%20as%20nValue,%20use_altimage%20as%20usealtimage,%20navitem_id%20as%20altid%20,%20nodes_id%20as%20nNodeLink%20FROM%20navitems%20where%20app_id%20="
					+ appID
					+ "%20AND%20root_id=0%20order%20by%20navitem_id";
			xmlMenu = new XmlMenuHandler();
			new XmlLoadTask(nQuery, xmlMenu, new XmlLoadHandler() {
				public void onXmlLoaded(DefaultHandler handler) {
					makeNavButtons();
				}

				public void onNetworkError(DefaultHandler handler) {
					exitDialogWithMessage(R.string.noAppConfigServer, R.string.noNetworkTitle);
				}

				public void onParseError(DefaultHandler handler) {
					exitDialogWithMessage(R.string.noAppConfig, R.string.noAppConfigTitle);
				}
			}).execute();
	 	 return;
		}
			 DisplayMetrics dm = new DisplayMetrics();
			 getWindowManager().getDefaultDisplay().getMetrics(dm);
			 int navWidth = 5;
			 int navInches =  ((dm.widthPixels)/(dm.densityDpi));
			 if (navInches > 4) { navWidth = (navInches*7)/5 ; } //set it to 5 on small phones
			 if (xmlMenu.mnuitems.size() < navWidth) { navWidth = xmlMenu.mnuitems.size(); }
			 int dividedScreenWidth =  dm.widthPixels/navWidth;
			 int fiveDp = (int) (5 * dm.density + 0.5);
			 Resources res = getResources();
			 ArrowScrollView sv = (ArrowScrollView)findViewById(R.id.scrollView);
			 sv.setScrollViewListener(this);
			 LinearLayout menuRowHolder = (LinearLayout) findViewById(R.id.menuButtonsLayout);
			
			if (menuRowHolder.getChildCount() == 0) {
				
				 for (int i = 0; i < xmlMenu.mnuitems.size(); i++) {
					 	if (i == 0) { lastSel = xmlMenu.mnuitems.get(i);}
					 	int iconIDText = i+5000;
					 	int iconIDColumn = i+10000;
					    final String[] item = xmlMenu.mnuitems.get(i);
					 	final LinearLayout columnHolder = new LinearLayout(this);
						columnHolder.setOrientation(LinearLayout.VERTICAL);
						String myNewLine = ((char)10)+"";
						if (!item[2].toString().equalsIgnoreCase("102")) { //items with function 102 get no button
				        final TextView newText = new TextView(this);
					    newText.setTextColor(-1);
					    newText.setBackgroundResource(0);
				    	newText.setPadding(fiveDp, 0, fiveDp, 0);
				    	newText.setMinimumWidth(dividedScreenWidth);
					    newText.setText(item[0].replace("\\n", myNewLine));
					    newText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,10);
					    newText.setGravity(Gravity.CENTER);
					    newText.setClickable(false);
					    newText.setSingleLine(true);
					    newText.setMaxLines(1);
					    newText.setId(iconIDText);
					    iconIDText++;
						final ImageButton newBt = new ImageButton(this);
						newBt.setBackgroundResource(R.drawable.img_navbutbackempty);
						newBt.setScaleType(ImageView.ScaleType.CENTER);
						newBt.setClickable(true);
						newBt.setTag(item[2]);
						newBt.setId(i+1);
						newBt.setAdjustViewBounds(true);
						newBt.setMaxHeight((int) (50 * dm.density + 0.5));
						if (!item[4].equalsIgnoreCase("0")) {
							String imgLink = "http://appdata.example/app/grabimg.php?app=" + appID + "&nav=" + item[5] + "&sel=no";
							new ImageButtonLoadTask(imgLink,newBt).execute();
						} else {
						String resName = "nav_" + item[1];
				        if (resName != "") {
				          int localIconID = res.getIdentifier(resName, "drawable", getPackageName());
				          if (localIconID != 0) {
				            newBt.setImageResource(localIconID);
				          } 
				        } 
						}
						/* Now determine which type of button it is and attach listener */
						
						
						

					    if (item[2].equalsIgnoreCase(eNavItems.OPENWEBSITE.getValue()+"")) {
					    	newBt.setOnClickListener(new View.OnClickListener() {
					            @Override
								public void onClick(View v) {
					            	Main.this.sendToLocalytics(eNavItems.OPENWEBSITE.getPrefix() + item[0]);
					            	changeImage(v,false);
							    	if (android.os.Build.VERSION.SDK_INT < 7 && item[3].toLowerCase().contains("twitter")) {
							    		revertToFirstNav();
						     	 		startActivity(new Intent("android.intent.action.VIEW",Uri.parse(item[3])));
							    	} else {
							        Intent i;
									   
							    	i = new Intent(Main.this,BrowserLarge.class);
							    	i.putExtra("fbid", facebookid);
							    	i.putExtra("link", item[3]);
							    	i.putExtra("twitterKey", twitterKey);
							    	i.putExtra("twitterSecret", twitterSecret);
							    	i.putExtra("twitterProvider", twitterProvider);
									if (item[0].toString().toLowerCase().contains("twitter") ) {
										i.putExtra("preloadt", true);
									}
							    	startActivityForResult(i,REQUEST_GO_HOME);
							    	}
					        
							    }
					        });
					    } else if (item[2].equalsIgnoreCase(eNavItems.RECO.getValue()+"")) {
					    	newBt.setOnClickListener(new View.OnClickListener() {
						            @Override
									public void onClick(View v) {
						            	Main.this.sendToLocalytics(eNavItems.RECO.getPrefix() + item[0]);
						            	Main.this.recoEmail = item[3];
									     boolean isDown;
									     
								     	if (Main.this.flipperNavReco.getDisplayedChild() == 0) {
								     		isDown = true;
								     	} else { isDown = false; }

								     	changeImage(v,false);
								     	
								    	if (isDown) {
								    		if (mTritonClient != null) {
								    			Main.this.mTritonDrawer.setVisibility(View.INVISIBLE);
								    		}
								    		flip(Main.this.flipperNavReco,1);
								    	} else {
								    		flip(Main.this.flipperNavReco,0);
								    		 if (mTritonClient != null) {
									    			Main.this.mTritonDrawer.setVisibility(View.VISIBLE);
									    		}
								    	}
							        
							    }
							});
					    } else if (item[2].equalsIgnoreCase(eNavItems.OPENWEBSITEEXT.getValue()+"")) { //Open External Browser
					    	newBt.setOnClickListener(new View.OnClickListener() {
						            @Override
									public void onClick(View v) {
						            	Main.this.sendToLocalytics(eNavItems.OPENWEBSITEEXT.getPrefix() + item[0]);
						            	changeImage(v,false);
								    	revertToFirstNav();
										startActivity(new Intent("android.intent.action.VIEW",Uri.parse(item[3])));
									}
							});
					    } else if (item[2].equalsIgnoreCase(eNavItems.SHAREMETA.getValue()+"")) {
					    	newBt.setOnClickListener(new View.OnClickListener() {
						            @Override
									public void onClick(View v) {
						            	Main.this.sendToLocalytics(eNavItems.SHAREMETA.getPrefix() + item[0].toString());
						            	String tempMeta = nowPlayingView.getMetaData();
						            	if (tempMeta != null && tempMeta != "") {
						            		shareMeta = tempMeta;
						            		shareStream = arrayCurStream[0];
						            		songActions.show();
						            	} else { 
						            		Toast.makeText (getBaseContext(),R.string.noTrackInfoToShare, Toast.LENGTH_LONG).show();
						            	}
									}
					    	});
					    } else if (item[2].equalsIgnoreCase(eNavItems.HOMELISTEN.getValue()+"")) {
					    	newBt.setOnClickListener(new View.OnClickListener() {
						            @Override
									public void onClick(View v) {
						            	changeImage(v,false);
									    if (mTritonClient != null) {
									    	Main.this.mTritonDrawer.setVisibility(View.VISIBLE);
									    }
							        	 Main.this.sendToLocalytics(eNavItems.HOMELISTEN.getPrefix() + item[0]);
									}
					    	});
					    	
					    } else if (item[2].toString().equalsIgnoreCase(eNavItems.QUITAPP.getValue() +"")) {
					    	newBt.setOnClickListener(new View.OnClickListener() {
						            @Override
									public void onClick(View v) {
						            	Main.this.sendToLocalytics(eNavItems.QUITAPP.getPrefix() + item[0]);
						            	changeImage(v,false);
						            	if (MediaService.mPlayer != null) { mMediaService.new StopMPTask().execute(); }
								    	finish();
									}
							});
					    	
					    } else if (item[2].equalsIgnoreCase(eNavItems.ALARMCLOCK.getValue()+"")) {
					    	newBt.setOnClickListener(new View.OnClickListener() {
						            @Override
									public void onClick(View v) {
						            	Main.this.sendToLocalytics(eNavItems.ALARMCLOCK.getPrefix() + item[0]);
						            	changeImage(v,false);
								    	startActivityForResult(new Intent(Main.this,AlarmClock.class),REQUEST_GO_HOME);
									}
							});
					    } else if (item[2].equalsIgnoreCase(eNavItems.OPENBLOGPG.getValue()+"")) {
					    	newBt.setOnClickListener(new View.OnClickListener() {
						            @Override
									public void onClick(View v) { 
					            		if (mTritonClient != null) {
									    	Main.this.mTritonDrawer.setVisibility(View.INVISIBLE);
								    	}
					            		lastLand = item;
							        	Main.this.sendToLocalytics(eNavItems.OPENBLOGPG.getPrefix() + item[0]);
									     changeImage(v,false);
									    Main.this.findViewById(R.id.closeBlog).setVisibility(View.INVISIBLE);
									    String blink = item[3].replace("&amp;", "&");
									    if (!item[6].toString().equalsIgnoreCase("0")) {
									    String blogQuery = "http://appdata.example/app/getnodes.php?table=blog&nid=" + item[6];
									    new UrlLoadTask(blogQuery, new UrlLoadHandler() {
									     @Override
									        public void onDataLoaded(String data) {
									         if (data != null) {
									          String[] arrItems = data.split("\\+");
									          String[] nodeNames = new String[arrItems.length-1];
									          for (int j = 1; j < arrItems.length; j++) {
									           nodeNames[j-1] = arrItems[j];
									          }
									          
									          parseBlogs(blink, item[0], nodeNames, false);
									         }
									        }
									        @Override
									        public void onNetworkError() {
									         revertToFirstNav();
											 Toast.makeText(Main.this,"Blogs " + getString(R.string.itemCouldNotBeLoaded), Toast.LENGTH_LONG).show();
									          
									        }
									       }).execute();
									      } else {
									       parseBlogs(blink, item[0], null, false);
									      }
									}
								});
					    } else if (item[2].equalsIgnoreCase(eNavItems.OPENPODCAST.getValue()+"") ) {
					    	newBt.setOnClickListener(new View.OnClickListener() {
						            @Override
									public void onClick(View v) { 
					            		if (mTritonClient != null) {
									    	Main.this.mTritonDrawer.setVisibility(View.INVISIBLE);
								    	}
					            		lastLand = item;
					            		Main.this.sendToLocalytics(eNavItems.OPENPODCAST.getPrefix() + item[0]);
					            		Main.this.findViewById(R.id.closeBlog).setVisibility(View.INVISIBLE);
									    changeImage(v,false);	
									    String plink = item[3].replace("&amp;", "&");
										    if (!item[6].equalsIgnoreCase("0")) {
										    	 String podQuery = "http://appdata.example/app/getnodes.php?table=podcast&nid=" + item[6];
											    new UrlLoadTask(podQuery, new UrlLoadHandler() {
											     @Override
											        public void onDataLoaded(String data) {
											         if (data != null) {
											          String[] arrItems = data.split("\\+");
											          String[] nodeNames = new String[arrItems.length-1];
											          for (int j = 1; j < arrItems.length; j++) {
											           nodeNames[j-1] = arrItems[j];
											          }
											          
											          podcastView.updatePodcasts(plink, nodeNames);
											         }
											        }
											        @Override
											        public void onNetworkError() {
											         if (flipperNav.isShown()) {
											        	 flip(flipperNav,0);
											         }
											         revertToFirstNav();
												     Toast.makeText(Main.this,"Podcasts " + getString(R.string.itemCouldNotBeLoaded), Toast.LENGTH_LONG).show();
											        }
											       }).execute();
											     } else {
											       podcastView.updatePodcasts(plink,null);
											     }
										
									    Main.this.findViewById(R.id.podShare).setVisibility(View.INVISIBLE);
									    Main.this.podText.setText(item[0]);
									    flip(Main.this.flipperNav,3);
									}
							});
					    } else if (item[2].equalsIgnoreCase(eNavItems.OPENVIDEO.getValue()+"") || item[2].equalsIgnoreCase(eNavItems.OPENYOUTUBE.getValue()+"")) {
					    	newBt.setOnClickListener(new View.OnClickListener() {
						            @Override
									public void onClick(View v) { 
							        	if (mTritonClient != null) {
									    	Main.this.mTritonDrawer.setVisibility(View.INVISIBLE);
								    	}
							        	lastLand = item;
							        	
							        	if (item[2].equalsIgnoreCase(eNavItems.OPENVIDEO.getValue()+"")) {
							        		Main.this.sendToLocalytics(eNavItems.OPENVIDEO.getPrefix() + item[0]);	
							        	} else {
							        		Main.this.sendToLocalytics(eNavItems.OPENYOUTUBE.getPrefix() + item[0]);
							        	}
									    Main.this.findViewById(R.id.closeVideo).setVisibility(View.INVISIBLE);
									    changeImage(v,false);
									    String vlink = item[3].replace("&amp;", "&");
									    if (!item[6].equalsIgnoreCase("0")) {
									    String videoQuery = "http://appdata.example/app/getnodes.php?table=video&nid=" + item[6];
									    new UrlLoadTask(videoQuery, new UrlLoadHandler() {
									     @Override
									        public void onDataLoaded(String data) {
									         if (data != null) {
									          String[] arrItems = data.split("\\+");
									          String[] nodeNames = new String[arrItems.length-1];
									          for (int j = 1; j < arrItems.length; j++) {
									           nodeNames[j-1] = arrItems[j];
									          }
									          if (item[2].equalsIgnoreCase("107")) {
									          parseVideos(vlink, item[0], nodeNames, false);
									          } else {
									          parseYTVideos(vlink, item[0], nodeNames, false);
									          }
									         }
									        }
									        @Override
									        public void onNetworkError() {
									         revertToFirstNav();
											 Toast.makeText(Main.this,"Videos " + getString(R.string.itemCouldNotBeLoaded), Toast.LENGTH_LONG).show();
									        }
									       }).execute();
									      } else {
									       if (item[2].equalsIgnoreCase("107")) {
									       parseVideos(vlink, item[0], null, false);
									       } else {
									       parseYTVideos(vlink, item[0], null, false);
									       }
									      }
									}
								});
					    } else if (item[2].equalsIgnoreCase(eNavItems.CALLNUMBER.getValue()+"")) {
					    	newBt.setOnClickListener(new View.OnClickListener() {
						            @Override
									public void onClick(View v) { 
							        	Main.this.sendToLocalytics(eNavItems.CALLNUMBER.getPrefix() + item[0]);	
							        	changeImage(v,false);
								    	revertToFirstNav();
										startActivity(new Intent("android.intent.action.DIAL",Uri.parse("tel:" + item[3])));
									}
							});
					    } else if (item[2].equalsIgnoreCase(eNavItems.OPENINFOPG.getValue()+"")) {
					    	 mShareImageLink = item[3];
					    	newBt.setOnClickListener(new View.OnClickListener() {
						            @Override
									public void onClick(View v) { 
					            		if (mTritonClient != null) {
									    	Main.this.mTritonDrawer.setVisibility(View.INVISIBLE);
								    	}
					            		
							        	Main.this.sendToLocalytics(eNavItems.OPENINFOPG.getPrefix() + item[0]);
									    changeImage(v,false);
									    
									    makeInfoFlipper(false);
									    flipperNavInfo.showNext();
									    
									}
							});
					    } else if (item[2].equalsIgnoreCase(eNavItems.OPENEMAIL.getValue()+"")) {
					    	newBt.setOnClickListener(new View.OnClickListener() {
						            @Override
									public void onClick(View v) { 
							        	Main.this.sendToLocalytics(eNavItems.OPENEMAIL.getPrefix() + item[0]);	
							        	changeImage(v,false);
								    	revertToFirstNav();
								    	Intent iEmail = new Intent(Intent.ACTION_SENDTO);
								    	iEmail.setData(Uri.parse("mailto:"+ item[3]));
								    	
								    	startActivity(Intent.createChooser(iEmail, getString(R.string.pickEmailApplicationPrompt)));
									}
							});
					    } else if (item[2].equalsIgnoreCase(eNavItems.SENDTEXT.getValue()+"")) {
					    	newBt.setOnClickListener(new View.OnClickListener() {
						            @Override
									public void onClick(View v) { 
					            		
							        	Main.this.sendToLocalytics(eNavItems.SENDTEXT.getPrefix() + item[0]);
							        	changeImage(v,false);
								    	revertToFirstNav();
								    	try { 
								    	 Intent iSMS = new Intent(Intent.ACTION_VIEW);
								    	 iSMS.setType("vnd.android-dir/mms-sms");
								    	 iSMS.putExtra("address" , item[3]);
								    	 startActivity(iSMS);
								    	} catch (ActivityNotFoundException e) {
								    		String s;
								    		if (item[0].contains(item[3])) {
								    			s = item[0];
								    		} else { s = item[0] +": " + item[3]; }
								    		 
								    		new AlertDialog.Builder(Main.this)
								    		   .setTitle(s)
								    		   .setMessage(R.string.noTextMessaging)
								    		   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								    		          public void onClick(DialogInterface dialog, int which) {
								    		              dialog.dismiss();
								    		            }
								    		        }).create().show();
								    	}
									}
							});
					    } else if (item[2].equalsIgnoreCase(eNavItems.LANDINGPAGE.getValue()+"")) { //never let them re-open the same landing page.
					    	newBt.setOnClickListener(new View.OnClickListener() {
						            @Override
									public void onClick(View v) {
					            		if (lastSelectedNav == v.getId()) {
					            			android.util.Log.d("D", "selected twice!");
					            		} else {
								    		if (mTritonClient != null) {
									    	Main.this.mTritonDrawer.setVisibility(View.INVISIBLE);
									    	}
							        	
							        	Main.this.sendToLocalytics(eNavItems.LANDINGPAGE.getPrefix() + item[0]);
							        	changeImage(v,false);
								    	makeLandingFlipper(item[5],item[0]);
								    	flipperNavLanding.showNext();
					            		}
								    	
									}
							});
					    } else if (item[2].equalsIgnoreCase(eNavItems.OPENSCHEDULEPG.getValue()+"")) {
					    	newBt.setOnClickListener(new View.OnClickListener() {
						            @Override
									public void onClick(View v) { 
					            		if (mTritonClient != null) {
									    	Main.this.mTritonDrawer.setVisibility(View.INVISIBLE);
								    	}
					            		lastLand = item;
					            		Main.this.sendToLocalytics(eNavItems.OPENSCHEDULEPG.getPrefix() + item[0]);
					            		Main.this.findViewById(R.id.closesched).setVisibility(View.INVISIBLE);
									    changeImage(v,false);	
									    String blink = item[3].replace("&amp;", "&");
									    if (!item[6].equalsIgnoreCase("0")) {
									    	 String schedQuery = "http://appdata.example/app/getnodes.php?table=schedule&nid=" + item[6];
										    new UrlLoadTask(schedQuery, new UrlLoadHandler() {
										     @Override
										        public void onDataLoaded(String data) {
										         if (data != null) {
										          String[] arrItems = data.split("\\+");
										          String[] nodeNames = new String[arrItems.length-1];
										          for (int j = 1; j < arrItems.length; j++) {
										           nodeNames[j-1] = arrItems[j];
										          }
										          
										          parseSchedule(blink, item[0], nodeNames, false);
										         }
										        }
										        @Override
										        public void onNetworkError() {
										         revertToFirstNav();
												 Toast.makeText(Main.this,"Schedule " + getString(R.string.itemCouldNotBeLoaded), Toast.LENGTH_LONG).show();
										        }
										       }).execute();
										     } else {
										       parseSchedule(blink, item[0], null, false);
										     }
									}
							});
					    }
					   
					    columnHolder.addView(newBt);
						columnHolder.addView(newText);
					    columnHolder.setId(iconIDColumn);
					    iconIDColumn++;
					    if (firstTimeNav) {
					    	imageIds.addElement(newBt.getId());
					    	textIds.addElement(newText.getId());
					    	columnIds.addElement(columnHolder.getId());
					    }
					    menuRowHolder.addView(columnHolder);
					    localyticsSession.upload();
					}
				 }
				 if (imageIds.size() > 0 && lastSelectedNav == 0) {
						lastSelectedNav = imageIds.get(0);
						TextView t2 = (TextView) findViewById(textIds.get(0));
						LinearLayout l2 = (LinearLayout)findViewById(columnIds.get(0));
						if (l2 != null) {
							l2.setBackgroundResource(R.drawable.img_navbutback);
						}
						if (t2 != null) {
							t2.setTextColor(navTextSelectedColor);
						}
				 }
				 
				 if ((100*xmlMenu.mnuitems.size()) > dm.widthPixels) {
					 findViewById(R.id.navArrowLeft).setVisibility(View.INVISIBLE);
					 findViewById(R.id.navArrowRight).setVisibility(View.VISIBLE);
				 } else {
					 findViewById(R.id.navArrowLeft).setVisibility(View.INVISIBLE);
					 findViewById(R.id.navArrowRight).setVisibility(View.INVISIBLE); 
				 }
				 firstTimeNav = false;
				 continueWhenReady();
			 }
			 
		 }
		 
		 private interface UrlLoadHandler {
				 void onDataLoaded(String result);
				 void onNetworkError();
				}
	
}
