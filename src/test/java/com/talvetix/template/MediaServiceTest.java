/*
 * Exercises MediaService and its parts on their own: the PlayMPTask that resolves playlists and
 * starts the static player, pausing during phone calls, the local StreamProxy, podcast start
 * failures, and MetadataInputStream, which removes in-band metadata blocks from audio. Every title
 * reported in a test lands in the one titles list, so a test's counts include all titles that test
 * produced. setUp clears the service's static flags, and tearDown destroys the service that play
 * or a test created.
 */
package com.talvetix.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;

import com.talvetix.backend.BackendServer;
import com.talvetix.view.PodcastServiceListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaServiceTest {

	/**
	 * Created lazily by play and destroyed in tearDown; null when a test uses no service.
	 */
	MediaService service;
	/**
	 * A copy-on-write list, because the proxy reports titles from its own thread while the test
	 * reads the list.
	 */
	final List<String> titles = new CopyOnWriteArrayList<String>();
	final IMetadataListener metadata = new IMetadataListener() {
		public void metadataReceived(String title, Map<String, String> params) {
			titles.add(title);
		}
	};

	@Before
	public void setUp() {
		MediaService.isCreate = false;
		MediaService.isAlarm = false;
		MediaService.isPreroll = false;
		MediaService.afterPrerollStream = "";
	}

	@After
	public void tearDown() {
		if (service != null)
			service.onDestroy();
	}

	static void idleUntil(BooleanSupplier done) {
		// Idles in 20 ms steps until the condition holds, so timed work such as player preparation
		// can run between checks.
		TestSupport.idleUntil(() -> {
			TestSupport.idleFor(20);
			return done.getAsBoolean();
		});
	}

	void play(String url, int type) {
		if (service == null)
			service = TestSupport.deviceService();
		// The task reads the URL from the static curr_MP_Stream. The wait ends only when the
		// shared player reports playing.
		MediaService.curr_MP_Stream = url;
		service.new PlayMPTask().execute(type);
		idleUntil(() -> MediaService.mPlayer != null && MediaService.mPlayer.isPlaying());
	}

	/** What the player was given to play. */
	String source() throws ReflectiveOperationException {
		// Robolectric's DataSource keeps the source string in a private field, read here by
		// reflection.
		Field f = DataSource.class.getDeclaredField("dataSource");
		f.setAccessible(true);
		return (String) f.get(shadowOf(MediaService.mPlayer).getDataSource());
	}

	void callPausesAndResumes() {
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// The volume is set to 5 first, so the test can see a ringing call drop it to 0 and the
		// idle state bring it back to 5.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);

		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		idleUntil(() -> !MediaService.mPlayer.isPlaying());
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Going off hook keeps the volume at 0.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		idleUntil(() -> MediaService.mPlayer.isPlaying() && audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 5);
	}

	@Test
	public void aCallPausesTheStreamAndIdleResumesIt() throws Exception {
		play("http://stream.example/live", MediaService.TYPE_STREAM);
		callPausesAndResumes();
		// A stream goes through the proxy, so the player's source ends with a slash and the URL; a
		// podcast is given its URL unchanged.
		assertTrue(source().endsWith("/http://stream.example/live"));
	}

	@Test
	public void aCallPausesThePodcastAndIdleResumesIt() throws Exception {
		play("http://feeds.example/audio/episode1.mp3", MediaService.TYPE_POD);
		callPausesAndResumes();
		assertEquals("http://feeds.example/audio/episode1.mp3", source());
	}

	@Test
	public void playlistsResolveToTheirEntries() throws Exception {
		// The .pls makes the clip current and marks pre-roll, with the live stream queued in
		// afterPrerollStream.
		play("http://stream.example/playlists/witf.pls", MediaService.TYPE_STREAM);
		assertEquals("http://feeds.example/audio/clip.mp3", MediaService.curr_MP_Stream);
		assertEquals("http://stream.example/live", MediaService.afterPrerollStream);
		assertTrue(MediaService.isPreroll);
		assertTrue(source().endsWith("/http://feeds.example/audio/clip.mp3"));

		// The player is stopped first so the next wait sees the new stream playing, not the old
		// one.
		MediaService.mPlayer.stop();
		play("http://stream.example/playlists/two.m3u", MediaService.TYPE_STREAM);
		assertEquals("http://stream.example/live2", MediaService.curr_MP_Stream);

		MediaService.curr_MP_Stream = "http://stream.example/playlists/none.m3u";
		service.new PlayMPTask().execute();
		// A playlist with no entries leaves curr_MP_Stream empty.
		idleUntil(() -> MediaService.curr_MP_Stream.equals(""));
	}

	@Test
	public void proxyRelaysAnIcyStreamWithoutItsMetadata() throws Exception {
		BackendServer.start();
		StreamProxy proxy = new StreamProxy(metadata);
		proxy.init();
		proxy.start();
		try (Socket s = new Socket("127.0.0.1", proxy.getPort())) {
			s.setSoTimeout(5000);
			// The proxy answers HTTP/1.0 200 with an audio/mpeg type. The bytes after the head
			// must equal clip.mp3 repeated, with no metadata bytes among them, while the first two
			// titles go to the listener.
			s.getOutputStream().write("GET /http://stream.example/live HTTP/1.1\r\nUser-Agent: test\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			InputStream in = s.getInputStream();
			String head = "";
			// Reads the head one byte at a time until the blank line that ends it.
			while (!head.endsWith("\r\n\r\n"))
				head += (char) in.read();
			assertTrue(head, head.matches("(?s)HTTP/1\\.0 200 OK\r\n.*Content-Type: audio/mpeg\r\n.*"));
			byte[] audio = new byte[2 * 8192 + 10];
			for (int n = 0; n < audio.length; )
				n += in.read(audio, n, audio.length - n);
			byte[] clip = Files.readAllBytes(Paths.get("stubs/backend/data/audio/clip.mp3"));
			for (int i = 0; i < audio.length; i++)
				assertEquals(clip[i % clip.length], audio[i]);
			assertEquals(Arrays.asList("Nila Voss~Harbor Lights", "The Copper Tides~Slow River"), Arrays.asList(titles.toArray()).subList(0, 2));
		} finally {
			proxy.stop();
		}
	}

	@Test
	public void aPodcastThatFailsToStartShowsAnError() {
		service = TestSupport.deviceService();
		List<String> shown = new CopyOnWriteArrayList<String>();
		// The listener is a dynamic proxy that records the name of every method called on it.
		PodcastServiceListener pod = (PodcastServiceListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { PodcastServiceListener.class }, (p, m, a) -> { shown.add(m.getName()); return null; });
		service.setPodcastServiceListener(new WeakReference<PodcastServiceListener>(pod));
		MediaService.streamType = MediaService.TYPE_POD;
		// A player whose start throws makes onPrepared fail in podcast mode, and the only call the
		// listener gets is showError.
		service.onPrepared(new MediaPlayer() {
			@Override
			public void start() { throw new IllegalStateException("start"); }
		});
		assertEquals(Arrays.asList("showError"), shown);
	}

	/** Asks without a User-Agent; returns the first bytes of the answer, "" if the proxy just closes. */
	static String ask(int port, String path) throws IOException {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(5000);
			s.getOutputStream().write(("GET /" + path + " HTTP/1.1\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			// readNBytes stops at end of stream. A proxy that closes at once therefore gives "",
			// and one that answers gives its 15-byte status line.
			return new String(s.getInputStream().readNBytes(15), StandardCharsets.ISO_8859_1);
		}
	}

	@Test
	public void aRestartedProxyAnswersEveryRequest() throws Exception {
		BackendServer.start();
		StreamProxy proxy = new StreamProxy(metadata);
		proxy.init();
		proxy.start();
		// Stopping and calling init again before start tests a proxy that has already run once.
		proxy.stop();
		proxy.init();
		proxy.start();
		try {
			assertEquals("", ask(proxy.getPort(), "nothing"));
			assertEquals("HTTP/1.0 200 OK", ask(proxy.getPort(), "http://stream.example/live"));
		} finally {
			proxy.stop();
		}
	}

	/** Audio bytes, then a metadata block of the given text padded to 16-byte units. */
	static void block(OutputStream out, String audio, String meta) throws IOException {
		out.write(audio.getBytes(StandardCharsets.UTF_8));
		if (meta == null)
			return;
		byte[] text = meta.getBytes(StandardCharsets.UTF_8);
		// The length byte counts 16-byte units, rounded up: a 20-byte text writes 2 and is
		// zero-padded to 32, and an empty text writes a single 0.
		out.write((text.length + 15) / 16);
		out.write(Arrays.copyOf(text, (text.length + 15) / 16 * 16));
	}

	String readAll(MetadataInputStream in, boolean bytewise) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[100];
		// bytewise switches between read() and read(byte[]) so both read paths are checked.
		for (int n; (n = bytewise ? in.read() : in.read(buf)) != -1; )
			if (bytewise)
				out.write(n);
			else
				out.write(buf, 0, n);
		return out.toString("UTF-8");
	}

	@Test
	public void metadataBlocksAreTakenOutOfTheAudio() throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		block(data, "abcd", "StreamTitle='Nila Voss~Harbor Lights';StreamUrl='';");
		block(data, "efgh", "");
		block(data, "ij", null);
		byte[] bytes = data.toByteArray();
		assertEquals("abcdefghij", readAll(new MetadataInputStream(new ByteArrayInputStream(bytes), metadata, 4), false));
		assertEquals("abcdefghij", readAll(new MetadataInputStream(new ByteArrayInputStream(bytes), metadata, 4), true));
		assertEquals(Arrays.asList("Nila Voss~Harbor Lights", "Nila Voss~Harbor Lights"), titles);
		assertEquals(new String(bytes, StandardCharsets.UTF_8), readAll(new MetadataInputStream(new ByteArrayInputStream(bytes), metadata, -1), false));
		assertEquals(2, titles.size());
	}

	@Test
	public void theStreamEndingAtOrInsideABlockEndsTheAudio() throws IOException {
		assertEquals("abcd", readAll(new MetadataInputStream(new ByteArrayInputStream("abcd".getBytes()), metadata, 4), false));
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		block(data, "abcd", "StreamTitle='Nila Voss~Harbor Lights';");
		// The cut keeps 20 bytes: 4 of audio, the length byte and 15 bytes of the block. Ending
		// there, like ending right after the audio, gives back just the audio and no title.
		byte[] cut = Arrays.copyOf(data.toByteArray(), 20);
		assertEquals("abcd", readAll(new MetadataInputStream(new ByteArrayInputStream(cut), metadata, 4), true));
		assertTrue(titles.isEmpty());

		data.reset();
		// A block whose text holds no tags makes the read throw IOException.
		block(data, "abcd", "no tags here");
		try {
			readAll(new MetadataInputStream(new ByteArrayInputStream(data.toByteArray()), metadata, 4), false);
			fail("a block without tags is an error");
		} catch (IOException expected) {
		}
	}
}
