/*
 * Serves each connection on its own daemon thread: it parses the request line, headers and query,
 * then routes by path to an H2 in-memory database in MySQL mode, to files under the data folder or
 * to an endless ICY stream. Each answer is one response followed by closing the connection. A SQL
 * or runtime failure becomes a 500 whose body is the exception message.
 */
package com.talvetix.backend;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Stands in for the station's backend and the hosts the app reads from: query.php, getnodes.php,
 * grabimg.php, grabstream.php, the album-art search, an ICY stream and files, on 127.0.0.1 port 80.
 * Host names reach it through stubs/hosts. Data lives in stubs/backend/data.
 */
public class BackendServer {
	static final File DATA = new File("stubs/backend/data");
	static final String STARTED = "com.talvetix.backend.started";
	static final int METAINT = 8192;

	private static Connection db;

	/**
	 * Starts the server once per JVM (a system property marks it, as test sandboxes load this
	 * class more than once). Its threads are daemons.
	 */
	public static synchronized void start() {
		if (System.getProperty(STARTED) != null)
			return;
		try {
			db = org.h2.Driver.load().connect("jdbc:h2:mem:backend;MODE=MySQL;DATABASE_TO_UPPER=FALSE;DB_CLOSE_DELAY=-1", new Properties());
			try (Statement st = db.createStatement()) {
				st.execute("RUNSCRIPT FROM '" + new File(DATA, "schema.sql").getPath() + "'");
				st.execute("RUNSCRIPT FROM '" + new File(DATA, "data.sql").getPath() + "'");
			}
			final ServerSocket server = new ServerSocket(80, 50, InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }));
			daemon(new Runnable() {
				public void run() {
					while (true) {
						try {
							final Socket client = server.accept();
							daemon(new Runnable() {
								public void run() {
									serve(client);
								}
							});
						} catch (IOException e) {
							return;
						}
					}
				}
			});
			TwitterServer.start();
			System.setProperty(STARTED, "true");
		} catch (Exception e) {
			throw new IllegalStateException("Backend stand-in did not start", e);
		}
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r, "backend");
		t.setDaemon(true);
		t.start();
	}

	static void serve(Socket client) {
		try (Socket s = client) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			String requestLine = readLine(in);
			if (requestLine == null || requestLine.split(" ").length < 2)
				return;
			Map<String, String> headers = new HashMap<String, String>();
			for (String h = readLine(in); h != null && h.length() > 0; h = readLine(in)) {
				int c = h.indexOf(':');
				if (c > 0)
					headers.put(h.substring(0, c).trim().toLowerCase(Locale.US), h.substring(c + 1).trim());
			}
			String target = requestLine.split(" ")[1];
			int q = target.indexOf('?');
			String path = q < 0 ? target : target.substring(0, q);
			Map<String, String> p = params(q < 0 ? "" : target.substring(q + 1));
			try {
				route(out, path, p, headers);
			} catch (SQLException | RuntimeException e) {
				respond(out, 500, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	static void route(OutputStream out, String path, Map<String, String> p, Map<String, String> headers) throws IOException, SQLException {
		if (path.equals("/app/query.php")) {
			respond(out, 200, "text/xml; charset=UTF-8", query(p.get("field"), p.get("selqry")).getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/app/getnodes.php")) {
			String nodes = nodes(p.get("table"), Integer.parseInt(p.get("nid")));
			if (nodes == null)
				respond(out, 404, "text/plain", "no such node".getBytes(StandardCharsets.UTF_8));
			else
				respond(out, 200, "text/plain; charset=UTF-8", nodes.getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/app/grabimg.php")) {
			sendFile(out, "grabimg/" + Integer.parseInt(p.get("app")) + "-" + Integer.parseInt(p.get("nav")) + ".png");
		} else if (path.equals("/app/grabstream.php")) {
			sendFile(out, "grabstream/" + Integer.parseInt(p.get("app")) + "-" + Integer.parseInt(p.get("s")) + "-" + p.get("item") + ".png");
		} else if (path.equals("/WebObjects/MZStoreServices.woa/wa/wsSearch")) {
			String limit = p.get("limit");
			respond(out, 200, "text/javascript; charset=UTF-8",
					search(p.get("term"), limit == null ? 50 : Integer.parseInt(limit)).getBytes(StandardCharsets.UTF_8));
		} else if (path.lastIndexOf('/') == 0 && new File(DATA, "icy" + path + ".txt").isFile()) {
			icy(out, new File(DATA, "icy" + path + ".txt"), "1".equals(headers.get("icy-metadata")));
		} else {
			sendFile(out, path);
		}
	}

	/** query.php: runs SELECT selqry and answers one element named field per row, one child per column. */
	static synchronized String query(String field, String selqry) throws SQLException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>");
		try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery("SELECT " + selqry)) {
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				xml.append('<').append(field).append('>');
				for (int i = 1; i <= md.getColumnCount(); i++) {
					String label = md.getColumnLabel(i);
					xml.append('<').append(label).append('>').append(escape(rs.getString(i))).append("</").append(label).append('>');
				}
				xml.append("</").append(field).append('>');
			}
		}
		return xml.append("</root>").toString();
	}

	/** getnodes.php: the node's key and its tag names, '+'-joined; null when there is no such node. */
	static synchronized String nodes(String table, int nid) throws SQLException {
		try (PreparedStatement ps = db.prepareStatement("SELECT nodes_id, tags FROM nodes WHERE nodes_id = ? AND table_name = ?")) {
			ps.setInt(1, nid);
			ps.setString(2, table);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getInt(1) + "+" + rs.getString(2) : null;
			}
		}
	}

	/** Album-art search over catalog.txt (artist, track, artwork URL by tabs): entries whose artist is in the term, those whose track is too first. */
	static String search(String term, int limit) throws IOException {
		String t = term == null ? "" : term.toLowerCase(Locale.US);
		List<String[]> found = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(DATA, "catalog.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] e = line.split("\t");
			if (e.length == 3 && t.contains(e[0].toLowerCase(Locale.US))) {
				if (t.contains(e[1].toLowerCase(Locale.US)))
					found.add(0, e);
				else
					found.add(e);
			}
		}
		StringBuilder json = new StringBuilder();
		int n = Math.min(limit, found.size());
		json.append("{\"resultCount\":").append(n).append(",\"results\":[");
		for (int i = 0; i < n; i++) {
			String[] e = found.get(i);
			json.append(i == 0 ? "" : ",").append("{\"kind\":\"song\",\"artistName\":\"").append(jsonEscape(e[0]))
					.append("\",\"trackName\":\"").append(jsonEscape(e[1])).append("\",\"artworkUrl100\":\"").append(jsonEscape(e[2])).append("\"}");
		}
		return json.append("]}\n").toString();
	}

	/**
	 * An endless ICY stream: audio bytes from audio/clip.mp3 over and over and, when the client
	 * asked for metadata, a StreamTitle block after every METAINT audio bytes, cycling through the
	 * titles file. Ends when a write fails.
	 */
	static void icy(OutputStream out, File titlesFile, boolean withMetadata) throws IOException {
		List<String> titles = new ArrayList<String>();
		for (String line : Files.readAllLines(titlesFile.toPath(), StandardCharsets.UTF_8))
			if (line.trim().length() > 0)
				titles.add(line.trim());
		byte[] audio = Files.readAllBytes(new File(DATA, "audio/clip.mp3").toPath());
		out.write(("ICY 200 OK\r\n" + (withMetadata ? "icy-metaint: " + METAINT + "\r\n" : "") + "Content-Type: audio/mpeg\r\n\r\n")
				.getBytes(StandardCharsets.ISO_8859_1));
		byte[] chunk = new byte[METAINT];
		int pos = 0;
		for (int n = 0; ; n++) {
			for (int i = 0; i < METAINT; i++) {
				chunk[i] = audio[pos];
				pos = (pos + 1) % audio.length;
			}
			out.write(chunk);
			if (withMetadata) {
				byte[] text = ("StreamTitle='" + titles.get(n % titles.size()) + "';").getBytes(StandardCharsets.UTF_8);
				byte[] block = new byte[1 + (text.length + 15) / 16 * 16];
				block[0] = (byte) ((text.length + 15) / 16);
				System.arraycopy(text, 0, block, 1, text.length);
				out.write(block);
			}
		}
	}

	static void sendFile(OutputStream out, String path) throws IOException {
		File f = new File(DATA, path);
		if (!f.isFile() || !f.getCanonicalPath().startsWith(DATA.getCanonicalPath() + File.separator)) {
			respond(out, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String name = f.getName();
		String ext = name.substring(name.lastIndexOf('.') + 1);
		String type = ext.equals("png") ? "image/png" : ext.equals("mp3") ? "audio/mpeg" : ext.equals("xml") ? "text/xml; charset=UTF-8"
				: ext.equals("pls") ? "audio/x-scpls" : ext.equals("m3u") ? "audio/x-mpegurl" : ext.equals("html") ? "text/html; charset=UTF-8"
				: "application/octet-stream";
		respond(out, 200, type, Files.readAllBytes(f.toPath()));
	}

	static void respond(OutputStream out, int code, String type, byte[] body) throws IOException {
		String reason = code == 200 ? "OK" : code == 404 ? "Not Found" : "Internal Server Error";
		out.write(("HTTP/1.0 " + code + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	static Map<String, String> params(String query) {
		Map<String, String> p = new HashMap<String, String>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return p;
	}

	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n')
			line.write(b);
		if (b == -1 && line.size() == 0)
			return null;
		String s = line.toString("ISO-8859-1");
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	static String escape(String v) {
		if (v == null)
			return "";
		return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String jsonEscape(String v) {
		return v.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
