package com.talvetix.template;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.talvetix.backend.BackendServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the backend stand-in and plays the device's part for the tests: the media player knows
 * every data source, and binding hands out a real MediaService.
 */
public final class TestSupport {

	static final String FEEDS = "http://feeds.example/";

	/** Runs the main looper until the condition holds; background tasks run on their own threads. */
	public static void idleUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			try { Thread.sleep(20); } catch (InterruptedException e) { }
		}
		fail("condition not reached");
	}

	/** Advances the main looper's clock, running what was posted for that time. */
	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	public static MediaService deviceService() {
		BackendServer.start();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
		MediaService service = Robolectric.buildService(MediaService.class).create().get();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class), service.onBind(null));
		return service;
	}

	/** Launches Main as the launcher does; the sample app is deactivated, so its check ends in the dialog. */
	static Main launch() {
		deviceService();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		idleUntil(() -> main.willExitSoon);
		return main;
	}

	/** Tests of the other jobs begin behind the activation check, with config fields of their own. */
	static Main startBehindCheck(String target) {
		Main main = launch();
		ShadowDialog.getLatestDialog().dismiss();
		main.willExitSoon = false;
		XmlMainInfoHandler config = new XmlMainInfoHandler();
		try { config.startDocument(); } catch (Exception e) { throw new AssertionError(e); }
		config.appID.append("1");
		config.facebookapp.append("4242");
		config.twitterKey.append("ckey");
		config.twitterSecret.append("csecret");
		config.twitterProvider.append("station");
		config.autoStart.append("no");
		config.localytics.append("lkey");
		config.link247.append(FEEDS + "ads/banner.html");
		config.dalvoNia.append(target);
		config.targetSetting.append("0");
		config.tritonSiteId.append("site7");
		config.tritonCode.append("code7");
		main.applyConfig(config);
		idleUntil(() -> main.xmlStream != null && main.xmlStream.streams.size() > 0 && main.xmlMenu != null
				&& main.xmlMenu.mnuitems.size() > 0 && main.scrollPanelsView.getPanelCount() > 0);
		return main;
	}
}
