package com.talvetix.template;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;
import com.facebook.android.Facebook;
import com.talvetix.generic.GenericTask;
import com.talvetix.loader.XmlLoadHandler;
import com.talvetix.loader.XmlLoadTask;
import com.talvetix.view.BrowserLarge;
import com.talvetix.view.ScrollViewListener;
import com.vervewireless.advert.AdListener;
import org.xml.sax.helpers.DefaultHandler;

public class Main extends Activity implements Facebook.DialogListener,
		ScrollViewListener, View.OnClickListener, Runnable, MediaServiceListener,
		GenericTask.Updater, AdListener {

	private static int REQUEST_GO_HOME = 747;
	
	Dialog dialog;
	ViewFlipper flipperNavInfo;

	XmlInfoItemsHandler xmlInfo;
	String facebookid, twitterKey, twitterSecret, twitterProvider, appID;
	private String mShareImageLink;

	public enum eInfoItems {
		OPENSWEBSITE(201, "WEB_"), // Opens Website
		OPENSEMAIL(202, "MAIL_"), // Opens Email to enter
		CALLSNUMBER(203, "CALL_"), // Calls number
		SENDSTEXT(204, "TEXT_"), // Sends new text
		JUSTTEXT(205, "MSG_"), // Only logs the tap
		OPENSITEEXTERN(211, "WEB_"), // Opens Website in external browser
		SHAREIMAGELINK(221, ""); // Image link used for shares
		
		private final int value;
		private final String prefix;

		private eInfoItems(int value, String prefix) {
			this.value = value;
			this.prefix = prefix;
		}

		public int getValue() {
			return value;
		}

		public String getPrefix() {
			return prefix;
		}
	}

	private void makeInfoFlipper(final boolean isFromLandingPage) {
		if (xmlInfo == null || xmlInfo.infitems.size() == 0) {

			// No info items have been loaded yet, so download them
			// and build the buttons once they arrive.

			String iQuery = "http://appdata.example/app/query.php?field=item"
					+ "&myusername=USERNAME&mypassword=PASSWORD"
					+ "&selqry=infoitem_name%20as%20iName"
					+ ",%20infoitem_function%20as%20iFunction"
					+ ",%20infoitem_action%20as%20iValue"
					+ "%20FROM%20infoitems%20where%20app_id%20=" + appID
					+ "%20order%20by%20infoitem_id";

			xmlInfo = new XmlInfoItemsHandler();
			XmlLoadTask newHand = new XmlLoadTask(iQuery, xmlInfo,
					new XmlLoadHandler() {

						@Override
						public void onXmlLoaded(DefaultHandler handler) {
							makeInfoFlipper(isFromLandingPage);
						}

						@Override
						public void onNetworkError(DefaultHandler handler) {
							handleError();
						}

						@Override
						public void onParseError(DefaultHandler handler) {
							handleError();
						}

						private void handleError() {

							if (flipperNavInfo.isShown()) {
								flip(flipperNavInfo, 0);
							}
							if (!isFromLandingPage) {
								revertToFirstNav();
							}
							Toast.makeText(
									Main.this,
									"Info " + getString(R.string.itemCouldNotBeLoaded),
									Toast.LENGTH_LONG).show();
						}
					});
			newHand.execute(new Void[0]);

		} else {

			if (isFromLandingPage) {
				(findViewById(R.id.butCloseInfo))
						.setVisibility(View.VISIBLE);
			} else {
				(findViewById(R.id.butCloseInfo))
						.setVisibility(View.INVISIBLE);
			}

			final LinearLayout holder = (LinearLayout) findViewById(R.id.infoButtonsLayout);

			if (holder.getChildCount() == 0) {

				// pad the button list by a fraction of the screen height
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				int paddingOffset = dm.heightPixels / 40;
				holder.setPadding(holder.getPaddingLeft() + paddingOffset,
						holder.getPaddingTop() + paddingOffset,
						holder.getPaddingRight() + paddingOffset,
						holder.getPaddingBottom());

				for (int i = 0; i < xmlInfo.infitems.size(); i++) {

					// item[0] is the name, item[1] the function, item[2] the value
					final String[] item = xmlInfo.infitems.get(i);

					if (item[1].equals(""
							+ eInfoItems.SHAREIMAGELINK.getValue())) {
						mShareImageLink = item[2];
					} else {
						Button newBt = (Button) getLayoutInflater().inflate(
								R.layout.info_button, null);
						String myNewLine = "\n";
						newBt.setText(item[0].replace("\\n",
								myNewLine));
						newBt.setTag(item[2]);

						if (item[1].equals(""
								+ eInfoItems.OPENSWEBSITE.getValue())) {
							newBt.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									sendToLocalytics(eInfoItems.OPENSWEBSITE
											.getPrefix()
											+ item[0]);
									if ((Build.VERSION.SDK_INT < 7)
											&& ((String) v.getTag())
													.toLowerCase().contains(
															"twitter")) {
										// twitter links on old versions go to the system viewer
										startActivityForResult(
												new Intent(Intent.ACTION_VIEW,
														Uri.parse((String) v
																.getTag())), 1);

									} else {
										Intent i = new Intent(Main.this,
												BrowserLarge.class);
										i.putExtra("fbid", facebookid);
										i.putExtra("link",
												(String) v.getTag());
										i.putExtra("twitterKey", twitterKey);
										i.putExtra("twitterSecret",
												twitterSecret);
										i.putExtra("twitterProvider",
												twitterProvider);
										if (((String) v.getTag())
												.toLowerCase().contains(
														"twitter"))
											i.putExtra("preloadt", true);
										startActivityForResult(i,
												REQUEST_GO_HOME);
									}
								}

							});
						} else if (item[1].toString()
								.equals(""
										+ eInfoItems.OPENSITEEXTERN.getValue())) {
							newBt.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									sendToLocalytics(eInfoItems.OPENSITEEXTERN
											.getPrefix()
											+ item[0]
													.toString());
									startActivityForResult(
											new Intent(Intent.ACTION_VIEW, Uri
													.parse((String) v.getTag())),
											1);
								}

							});
						} else if (item[1].toString()
								.equals(""
										+ eInfoItems.OPENSEMAIL.getValue())) {
							newBt.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									sendToLocalytics(eInfoItems.OPENSEMAIL
											.getPrefix()
											+ item[0]
													.toString());
									Intent iEmail = new Intent(
											Intent.ACTION_SENDTO);
									iEmail.setData(Uri.parse("mailto:"
											+ (String) v.getTag()));
									startActivity(Intent.createChooser(
											iEmail,
											getString(R.string.pickEmailApplicationPrompt)));

								}

							});
						} else if (item[1].toString()
								.equals(""
										+ eInfoItems.CALLSNUMBER.getValue())) {
							newBt.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									sendToLocalytics(eInfoItems.CALLSNUMBER
											.getPrefix()
											+ item[0]
													.toString());
									startActivityForResult(
											new Intent(
													Intent.ACTION_DIAL,
													Uri.parse("tel:"
															+ (String) v
																	.getTag())),
											1);
								}

							});
						} else if (item[1].toString()
								.equals(""
										+ eInfoItems.SENDSTEXT.getValue())) {
							newBt.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									sendToLocalytics(eInfoItems.SENDSTEXT
											.getPrefix()
											+ item[0]
													.toString());
									// devices without a messaging app show a dialog instead
									try {
										Intent iSMS = new Intent(
												Intent.ACTION_VIEW);
										iSMS.setType("vnd.android-dir/mms-sms");
										iSMS.putExtra("address",
												(String) v.getTag());
										startActivity(iSMS);
									} catch (ActivityNotFoundException anf) {

										String s;

										if (item[0]
												.contains((String) v.getTag())) {
											s = item[0];
										} else {
											s = item[0]
													+ ": " + (String) v.getTag();
										}

										new AlertDialog.Builder(Main.this)
												.setTitle(
														s)
												.setMessage(
														R.string.noTextMessaging)
												.setPositiveButton(
														R.string.ok,
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																dialog.dismiss();
															}
														}).create().show();
									}

								}
							});
						} else if (item[1].toString()
								.equals(
										"" + eInfoItems.JUSTTEXT.getValue())) {
							newBt.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									sendToLocalytics(eInfoItems.JUSTTEXT
											.getPrefix()
											+ item[0]
													.toString());

								}

							});
						}
						holder.addView(newBt);
					}

				}
			}
		}

	}
}
