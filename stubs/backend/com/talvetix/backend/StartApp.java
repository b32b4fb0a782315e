package com.talvetix.backend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.talvetix.template.Main;
import com.talvetix.template.TestSupport;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Not a test (the normal test run skips it): the README's start command runs it. It starts the
 * backend stand-in, opens the launcher activity as a user starting the app, lets the background
 * loads finish and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The backend stand-in starts; the media player plays every source, and binding hands out
		// the real MediaService, as the device does.
		TestSupport.deviceService();
		Activity main = Robolectric.buildActivity(Main.class).setup().get();
		show("The app starts", main);
		// Background loads end on the main looper: idle it until an alert shows, at most about 10 s.
		for (int i = 0; i < 100 && !main.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog alert = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
			if (alert != null && alert.isShowing())
				break;
			Thread.sleep(100);
		}
		show("After the loads", main);
	}

	static void show(String when, Activity activity) {
		System.out.println("== " + when);
		System.out.println("Screen: " + texts(activity.getWindow().getDecorView()));
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (!d.isShowing())
				continue;
			if (d instanceof AlertDialog)
				System.out.println("Dialog: " + shadowOf((AlertDialog) d).getTitle() + " | " + shadowOf((AlertDialog) d).getMessage());
			else
				System.out.println("Dialog: " + texts(d.getWindow().getDecorView()));
		}
	}

	/** Visible texts of a view tree; an image shows as [image]. */
	static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		if (!v.isShown())
			return out;
		if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0)
			out.add(((TextView) v).getText().toString().trim());
		else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null)
			out.add("[image]");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}
}
