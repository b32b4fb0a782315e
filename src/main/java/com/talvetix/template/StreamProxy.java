package com.talvetix.template;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseFactory;
import org.apache.http.ParseException;
import org.apache.http.ProtocolVersion;
import org.apache.http.RequestLine;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionOperator;
import org.apache.http.conn.OperatedClientConnection;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.DefaultClientConnection;
import org.apache.http.impl.conn.DefaultClientConnectionOperator;
import org.apache.http.impl.conn.DefaultResponseParser;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.io.HttpMessageParser;
import org.apache.http.io.SessionInputBuffer;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicLineParser;
import org.apache.http.message.ParserCursor;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.CharArrayBuffer;

/**
 * Local HTTP proxy on the loopback interface. The request path, minus its leading slash, is
 * fetched as the remote URI with ICY metadata requested. Audio is relayed to the client with
 * metadata stripped, and metadata goes to metaListener.
 */
public class StreamProxy implements Runnable {

	/**
	 * Each relay read uses four times this size.
	 */
	static final int	STREAM_CHUNK_SIZE = 10240;
	
	private static final String	LOG_TAG = StreamProxy.class.getName();

	static final String TAG = StreamProxy.class.getName();

	static final String	HEADER_NAME_USER_AGENT = "User-Agent";

	private ServerSocket socket;
	private int					port = 0;
	private Thread				thread;
	volatile boolean	isRunning = true;
	private final Object lock = new Object();
	IMetadataListener metaListener;
	String userAgent;
	
	public StreamProxy(IMetadataListener metaListener) {
		this.metaListener = metaListener;
		userAgent = "JacApps Android -";
	}

	/**
	 * Get the current streaming port, if open for requests.
	 * @return port address (0 if not open)
	 */
	public int getPort() {
		return port;
	}

	/**
	 * On failure the error is only logged, socket stays null, and start() then does nothing.
	 */
	public void init() {
		try {
			if(socket!=null)
				closeSocket();
			
			int port = this.port;

			// Binding to loopback accepts connections from this device only.
			byte[] address = { (byte)127, (byte)0, (byte)0, (byte)1};
			InetAddress byAddress = InetAddress.getByAddress(address);
			// Port 0 on the first call lets the system choose a free port. Later calls rebind the
			// port already chosen. The accept timeout set below makes run() recheck isRunning
			// regularly.
			socket = new ServerSocket(port, 0, byAddress);
			
			// accept() will wait for 5000 ms //
			socket.setSoTimeout(5000);
			this.port = socket.getLocalPort();
			
		} catch (UnknownHostException e) {
			Log.e(LOG_TAG, "Error initializing server", e);
		} catch (IOException e) {
			Log.e(LOG_TAG, "Error initializing server", e);
		}
	}

	/**
	 * socket is cleared even when close() throws.
	 */
	private void closeSocket() {
		try {
			socket.close();
		} catch (Exception e) {
			if(e!=null)
				Log.e(TAG, "Socket closing"+e.getMessage());
		}
		finally
		{
			socket=null;
		}
	}

	
	public void start() {
		if(socket!=null)
		{
			// A stop() before a restart cleared the flag, so the new thread's loop would end at once.
			isRunning = true;
			thread = new Thread(this);
			thread.start();
		}
	}
	
	/**
	 * Each join waits at most 50 ms and is retried only if the join itself is interrupted. The
	 * server socket is closed only when a thread was started.
	 */
	public void stop() {
		isRunning = false;
		if(thread!=null)
			thread.interrupt();

		if ( thread != null ) {
			boolean retry = true;
			while ( retry ) {
				try {
					thread.join(50);
					retry = false;
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			thread = null;

			if(socket!=null)
				closeSocket();
		}
	}
	
	/**
	 * Clients are served one at a time: the next accept waits until the current stream ends.
	 */
	public void run() {
		while ( isRunning ) {
			try {
				Socket client = socket.accept();
				if ( client == null ) {
					continue;
				}

				// Reset per client because readRequest appends the client's User-Agent to this
				// prefix.
				userAgent = "JacApps Android -";

				HttpRequest request = readRequest(client);
				processRequest(request, client);

			}

			catch (SocketTimeoutException e) {
			}

			catch (SocketException se) {
				Log.e(LOG_TAG, "SocketError connecting to client", se);
			}

			catch (Exception e) {
				Log.e(LOG_TAG, "Error connecting to client", e);
			}
		}

	}

	
	/**
	 * Returns null on a read error or when the client sends no request line or one of fewer than two
	 * words.
	 */
	private HttpRequest readRequest(Socket client) {
		BasicHttpRequest request = null;
		InputStream is;
		String firstLine;
		try {
			is = client.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			firstLine = reader.readLine();
			
			String temp;
			// Reading stops at the first line mentioning User-Agent, or at the blank line ending
			// the headers.
			while((temp=reader.readLine())!=null && temp.length()>0)
			{
				if(temp.contains(HEADER_NAME_USER_AGENT))
				{
					try
					{
						// Skips the header name and the colon. "User-Agent: X" appends " X",
						// giving "JacApps Android - X".
						userAgent += temp.substring(temp.indexOf(HEADER_NAME_USER_AGENT)+HEADER_NAME_USER_AGENT.length()+1,temp.length());
					}
					catch(Exception e)
					{
						if(e!=null)
							Log.e(LOG_TAG, "Error parsing User-Agent", e);
					}
					break;
				}
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "Error parsing request", e);
			return request;
		}
		
		if (firstLine == null) {
			Log.i(LOG_TAG, "Proxy client closed connection without a request.");
			return request;
		}
		
		StringTokenizer st = new StringTokenizer(firstLine);
		// An empty or one-word request line is no request.
		if (st.countTokens() < 2)
			return request;
		String method = st.nextToken();
		String uri = st.nextToken();
		// The path after its leading slash is taken as the full remote URI.
		String realUri = uri.substring(1);
		
		request = new BasicHttpRequest(method, realUri);
		
		return request;
	}

	/**
	 * The connection manager chain makes responses parse with IcyLineParser, so ICY status lines
	 * are accepted. Only the http scheme is registered. Returns null on any failure.
	 */
	private HttpResponse download(HttpRequest mpRequest) {
		HttpResponse response = null;
		
		DefaultHttpClient seed = new DefaultHttpClient();
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SingleClientConnManager mgr = new MyClientConnManager(seed.getParams(), registry);
		
		DefaultHttpClient http = new DefaultHttpClient(mgr, seed.getParams());
		
		HttpGet method =
				new HttpGet(mpRequest.getRequestLine().getUri());
		// Asks the server to interleave metadata and to report the interval in icy-metaint.
		method.addHeader(new BasicHeader("icy-metadata", "1"));
		
		method.addHeader(new BasicHeader("User-Agent", userAgent));

		try {
			response = http.execute(method);
		} catch (ClientProtocolException e) {
			Log.e(LOG_TAG, "Error downloading", e);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error downloading", e);
		}
		
		return response;
	}

	private synchronized void processRequest(HttpRequest request, Socket client) throws Exception {
		if(request==null)
		{
			client.close();
			return;
		}
		
		HttpResponse realResponse = download(request);
		if(realResponse==null)
		{
			client.close();
			return;
		}
		
		InputStream data = realResponse.getEntity().getContent();
		try {
			StringBuilder innerHttpResponse = new StringBuilder();
			String contentType = "audio/mpeg";
			String contentLength = "";
			// -1 stays when icy-metaint is absent, and the stream then passes through unfiltered.
			int metaint = -1;
			// The upstream status line is relayed. Only the content type and length are copied,
			// and other headers are rebuilt.
			innerHttpResponse.append(realResponse.getStatusLine().toString() + "\r\n");
			for (Header h : realResponse.getAllHeaders()) {
				if (h.getName().equals("Content-Type")) {
					contentType = h.getValue();
				}
				else if (h.getName().equals("icy-metaint")) {
					// A non-numeric value throws here. The catch below logs it and the connection
					// is closed.
					metaint = Integer.parseInt(h.getValue());
				}
				else if (h.getName().equals("Content-Length")) {
					contentLength = h.getValue();
				}
			}
			
			innerHttpResponse.append("Content-Type: " + contentType + "\r\n");
			// One response per connection: the client socket is closed when streaming ends.
			innerHttpResponse.append("Connection: close\r\n");
			innerHttpResponse.append("Accept-Ranges: bytes\r\n");
			
			if(!contentLength.equals(""))
				innerHttpResponse.append("Content-Length: " + contentLength + "\r\n");
			
			innerHttpResponse.append("\r\n");
			byte[] buffer = innerHttpResponse.toString().getBytes();
			// Headers go out before any audio bytes.
			client.getOutputStream().write(buffer, 0, buffer.length);
			
			MetadataInputStream metis = new MetadataInputStream(data, metaListener, metaint);
			
			byte[] buff = new byte[STREAM_CHUNK_SIZE*4];
			// isRunning is checked per chunk, so stop() ends streaming after the current read
			// returns.
			synchronized (lock) {
				while (isRunning) {
					int readBytes = metis.read(buff, 0, buff.length);
					if (readBytes == -1) {
						break;
					}
					client.getOutputStream().write(buff, 0, readBytes);
				}
					
			}
		}
		catch(Exception e)
		{
			if(e!=null)
				Log.e(LOG_TAG, "Error"+e.getMessage());
		}
		finally {
			// Upstream and client are closed on every exit path, including errors.
			if (data != null) {
				data.close();
			}
			client.close();
			Log.i(LOG_TAG, "RequestDone");
		}
	}
	
	/**
	 * Line parser that also accepts ICY in place of HTTP as the protocol name.
	 */
	class IcyLineParser extends BasicLineParser
	{
		private static final String ICY_PROTOCOL_NAME = "ICY";
		
		@Override
		public boolean hasProtocolVersion(CharArrayBuffer buffer, ParserCursor cursor) {
			// Standard HTTP versions are checked first.
			boolean rv = super.hasProtocolVersion(buffer, cursor);
			if (rv) return rv;
			
			int index = cursor.getPos();
			
			final int protolength = ICY_PROTOCOL_NAME.length();
			
			if (buffer.length() < protolength)
				return false; // not long enough for the protocol name
			
			if (index < 0) {
				// end of line, no tolerance for trailing whitespace
				index = buffer.length() - protolength;
			} else if (index == 0) {
				// beginning of line, tolerate leading whitespace
				while ((index < buffer.length()) && HTTP.isWhitespace(buffer.charAt(index))) {
					index++;
				}
			} // else within line, don't tolerate whitespace
			
			
			return index + protolength <= buffer.length() && buffer.substring(index, index+protolength).equals(ICY_PROTOCOL_NAME);
		}
		
		/**
		 * Parses a header line.
		 * This method is not specialized yet, so it currently calls the
		 * implementation from the superclass.
		 */
		@Override
		public Header parseHeader(final CharArrayBuffer buffer) throws ParseException {
			return super.parseHeader(buffer);
		} // parseHeader
		
		/**
		 * Parses a protocol version.
		 * Besides the regular protocol versions, {@link #ICY_PROTOCOL_NAME ICY_PROTOCOL_NAME}
		 * is accepted so the parser doesnt complain at ICY status lines.
		 * 
		 * @param buffer
		 *         a buffer holding the protocol version to parse
		 * @param cursor
		 *         the parser cursor containing the current position and the
		 *         bounds within the buffer for the parsing operation
		 * 
		 * @return the parsed protocol version
		 * 
		 * @throws ParseException
		 *          in case of a parse error
		 */
		@Override
		public ProtocolVersion parseProtocolVersion(final CharArrayBuffer buffer, final ParserCursor cursor) throws ParseException {

			if (buffer == null) {
				throw new IllegalArgumentException("Char array buffer may not be null");
			}
			if (cursor == null) {
				throw new IllegalArgumentException("Parser cursor may not be null");
			}

			final int protolength = ICY_PROTOCOL_NAME.length();
			
			final int indexFrom = cursor.getPos();
			final int indexTo = cursor.getUpperBound();
			
			skipWhitespace(buffer, cursor);
			
			final int i = cursor.getPos();
			
			// long enough for the protocol name plus four more characters?
			if (i + protolength + 4 > indexTo) {
				throw new ParseException("Not a valid protocol version: " + buffer.substring(indexFrom, indexTo));
			}
			
			// check the protocol name
			if (!buffer.substring(i, i + protolength).equals(ICY_PROTOCOL_NAME)) {
				// Anything not starting with ICY gets standard HTTP parsing.
				return super.parseProtocolVersion(buffer, cursor);
			}
			
			// The cursor moves past the name, and ICY is reported as version 1.0.
			cursor.updatePos(i + protolength);
			
			return createProtocolVersion(1, 0);
		} // parseProtocolVersion
		
		/**
		 * Parses a request line.
		 * This method is not specialized yet, so it currently calls the
		 * implementation from the superclass.
		 * 
		 * @param buffer
		 *         a buffer holding the line to parse
		 * 
		 * @return the parsed request line
		 * 
		 * @throws ParseException
		 *          in case of a parse error
		 */
		@Override
		public RequestLine parseRequestLine(final CharArrayBuffer buffer, final ParserCursor cursor) throws ParseException {
			return super.parseRequestLine(buffer, cursor);
		} // parseRequestLine
		
		/**
		 * Parses a status line.
		 * This method is not specialized yet, so it currently calls the
		 * implementation from the superclass.
		 * 
		 * @param buffer
		 *         a buffer holding the line to parse
		 * 
		 * @return the parsed status line
		 * 
		 * @throws ParseException
		 *          in case of a parse error
		 */
		@Override
		public StatusLine parseStatusLine(final CharArrayBuffer buffer, final ParserCursor cursor) throws ParseException {
			return super.parseStatusLine(buffer, cursor);
		} // parseStatusLine
		
	} // class IcyLineParser
	
	/**
	 * Hands out connections whose response parser recognises ICY.
	 */
	class MyClientConnectionOperator extends DefaultClientConnectionOperator
	{
		public MyClientConnectionOperator(SchemeRegistry sr) {
			super(sr);
		}
		
		@Override
		public OperatedClientConnection createConnection() {
			return new MyClientConnection();
		}
	}
	
	class MyClientConnection extends DefaultClientConnection
	{
		@Override
		protected HttpMessageParser createResponseParser
				(final SessionInputBuffer buffer,
						final HttpResponseFactory responseFactory, final HttpParams params)
		{
			return new DefaultResponseParser(buffer, new IcyLineParser(), responseFactory, params);
		}
	}
	
	/**
	 * Installs the operator above so every connection from this manager uses IcyLineParser.
	 */
	class MyClientConnManager extends SingleClientConnManager
	{
		MyClientConnManager(HttpParams params, SchemeRegistry schreg) {
			super(params, schreg);
		}
		
		@Override
		protected ClientConnectionOperator createConnectionOperator(SchemeRegistry sr) {
			return new MyClientConnectionOperator(sr);
		}
	}
	
	int bytesToMetadata;
}
