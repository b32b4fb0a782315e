package com.talvetix.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talvetix.template.Main;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GenericTaskTest {

	static class Recorder implements GenericTask.Updater {
		boolean started, completed, failed;

		public void onTaskStart(GenericXmlHandler handler) { started = true; }
		public void onTaskCompletion(GenericXmlHandler handler) { completed = true; }
		public void onTaskFailed(GenericXmlHandler handler) { failed = true; }
	}

	private void runUntilDone(Recorder r) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!r.completed && !r.failed && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	@Test
	public void parsesItemsAndReportsCompletion() throws Exception {
		File feed = File.createTempFile("feed", ".xml");
		feed.deleteOnExit();
		FileOutputStream out = new FileOutputStream(feed);
		out.write(("<?xml version=\"1.0\"?><rss><channel><title>Feed</title>"
				+ "<item><title>First</title></item><item><title>Second</title></item>"
				+ "</channel></rss>").getBytes("UTF-8"));
		out.close();

		GenericXmlHandler handler = new GenericXmlHandler(feed.toURI().toString(), "item");
		handler.addTag("title");
		Recorder r = new Recorder();
		new GenericTask(r, handler).execute();
		assertTrue(r.started);
		runUntilDone(r);

		assertTrue(r.completed);
		assertFalse(r.failed);
		assertEquals(2, handler.items.size());
		assertEquals("First", handler.items.get(0).get("title"));
		assertEquals("Second", handler.items.get(1).get("title"));
	}

	@Test
	public void unreadableUrlReportsFailure() throws Exception {
		File missing = new File(System.getProperty("java.io.tmpdir"), "no-such-feed-" + System.nanoTime() + ".xml");
		GenericXmlHandler handler = new GenericXmlHandler(missing.toURI().toString(), "item");
		handler.addTag("title");
		Recorder r = new Recorder();
		new GenericTask(r, handler).execute();
		runUntilDone(r);

		assertTrue(r.failed);
		assertFalse(r.completed);
	}

	@Test
	public void imageTaskSkipsAnAddressThatIsNoUriAndEndsAfterItsActivityIsGone() {
		Main main = Robolectric.buildActivity(Main.class).get();
		WeakReference<Main> ref = new WeakReference<Main>(main);
		GenericGetImageTask task = new GenericGetImageTask(ref, "img");
		task.doInBackground(new ArrayList<GenericItem>(Arrays.asList(new GenericItem("img", "http://feeds.example/a b.png"))));
		ref.clear();
		task.onPostExecute(null);
	}
}
