/*
 * Tests cover the background loaders. GenericTask must report failure, never completion, when its
 * feed URL can't be read. GenericGetImageTask must still load later images after skipping an
 * address that is not a valid URI. It must then end without error once its activity reference is
 * cleared.
 */
package com.talvetix.generic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talvetix.backend.BackendServer;
import com.talvetix.template.Main;
import com.talvetix.template.TestSupport;

import java.io.File;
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
		boolean completed, failed;

		public void onTaskStart(GenericXmlHandler handler) { }
		public void onTaskCompletion(GenericXmlHandler handler) { completed = true; }
		public void onTaskFailed(GenericXmlHandler handler) { failed = true; }
	}

	@Test
	public void unreadableUrlReportsFailure() throws Exception {
		// The nanoTime suffix gives a temp-directory file URI that is all but certain not to
		// exist.
		File missing = new File(System.getProperty("java.io.tmpdir"), "no-such-feed-" + System.nanoTime() + ".xml");
		GenericXmlHandler handler = new GenericXmlHandler(missing.toURI().toString(), "item");
		handler.addTag("title");
		Recorder r = new Recorder();
		new GenericTask(r, handler).execute();
		// The test waits for either callback, so a wrong completion fails the asserts instead of
		// hanging.
		TestSupport.idleUntil(() -> r.completed || r.failed);

		assertTrue(r.failed);
		assertFalse(r.completed);
	}

	@Test
	public void imageTaskSkipsAnAddressThatIsNoUriAndEndsAfterItsActivityIsGone() {
		Main main = Robolectric.buildActivity(Main.class).get();
		WeakReference<Main> ref = new WeakReference<Main>(main);
		GenericGetImageTask task = new GenericGetImageTask(ref, "img");
		BackendServer.start();
		GenericItem image = new GenericItem("img", "http://feeds.example/img/thumb1.png");
		// The space in the first address makes it an invalid URI. The second item must still get
		// its image.
		task.doInBackground(new ArrayList<GenericItem>(Arrays.asList(new GenericItem("img", "http://feeds.example/a b.png"), image)));
		assertNotNull(image.image);
		ref.clear();
		// With the weak reference cleared, onPostExecute has no activity to update and must just
		// return.
		task.onPostExecute(null);
	}
}
