package com.talvetix.template;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of InputStream which delivers user-requested octets and filters out the
 * metadata information from interspersed metadata.
 *
 */
public class MetadataInputStream extends InputStream {
	
	static final String TAG = MetadataInputStream.class.getName();
	
	private final IMetadataListener	listener;
	
	/** Underlying stream data */
	private InputStream	streamData = null;
	
	/**
	 * Bytes remaining before meta block. Arbitrary if metaint negative (no metadata).
	 */
	private int			bytesToMetadata = -1;

	/** Byte interval between metadata blocks. Negative means no metadata. */
	private final int metaint;

	/** Name of fetched metadata containing title information */
	static final String	META_TITLE_TAG = "StreamTitle";

	/**
	 * Read specified octet count from stream, not to exceed metadata block.
	 */
	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int result;
		
		// A negative metaint means the server sent no icy-metaint header, so reads pass straight
		// through.
		if ( metaint < 0 )
			result = streamData.read(buffer, offset, length);
		else if ( bytesToMetadata > 0 ) {
			// The read is capped so it never crosses into a metadata block. For example, with 100
			// bytes left before the block and a request of 40960, at most 100 bytes are read.
			int toRead = Math.min(bytesToMetadata, length); // may be one last read before metadata
			result = streamData.read(buffer, offset, toRead);
			// End of stream (-1) leaves the counter untouched.
			if ( result >= 0 ) bytesToMetadata -= result;
		} else {
			// A zero counter means the next byte is a metadata length byte. The block is consumed
			// and the counter reset to metaint, so with a positive metaint the retry reads audio.
			readInstreamMetadata();
			result = read(buffer, offset, length); // recursive call
		}
		
		return result;
	}

	@Override
	public String toString() {
		return " BytesToMeta[" + bytesToMetadata + "] metaint[" + metaint + "]";
	}

	/**
	 * Reads any metadata now available from in-line stream into local store.
	 * Fires metadata arrived event when and if data arrives.
	 */
	private void readInstreamMetadata() throws IOException {
		// The counter is reset before anything is read, so an empty block or an early end still
		// counts as consumed.
		bytesToMetadata = metaint;
		
		// A length byte of 0 means no metadata this interval. End of stream (-1) also returns
		// without notifying.
		int chunkLength = streamData.read();
		if ( chunkLength <= 0 )
			return;
		
		// The length byte counts 16-byte units: a byte of 3 means 48 metadata bytes.
		chunkLength *= 16;
		byte[] metadataBuffer = new byte[chunkLength];

		int bufPointer = 0;
		while ( bufPointer < chunkLength ) {
			int result = streamData.read(metadataBuffer, bufPointer, chunkLength - bufPointer);
			// If the stream ends mid-block, the partial metadata is dropped and the listener is
			// not called.
			if ( result < 0 )
				return;
			
			bufPointer += result;
		}
		
		// Drop the trailing zero padding of the metadata block
		while ( chunkLength > 0 && metadataBuffer[chunkLength-1] == 0 )
			--chunkLength;
		
		String metadata = new String(metadataBuffer, 0, chunkLength, "UTF-8");
		
		Map<String, String> meta = new HashMap<String, String>();
		while ( metadata.length() > 0 ) {
			// Pairs have the form name='value';. Text after the last complete pair is ignored.
			int i = metadata.indexOf("='");
			if (i < 0)
				break;
			
			String mdName = metadata.substring(0, i);
			metadata = metadata.substring(i + 2);

			i = metadata.indexOf("';");
			if (i < 0)
				break;
			
			String mdValue = metadata.substring(0, i);
			metadata = metadata.substring(i + 2);

			meta.put(mdName, mdValue);
		}
		
		// A non-empty block with no parsable pair fails the current read.
		if (meta.isEmpty()) {
			throw new IOException("No tags in non-empty meta");
		}
		
		// The title is null when the block carries no StreamTitle pair.
		String title = meta.get(META_TITLE_TAG);
		
		listener.metadataReceived(title,meta);
	}

	/**
	 * Drops metadata from stream while delivering actual data
	 */
	@Override
	public int read() throws IOException {
		int result;

		if ( metaint < 0 )
			result = streamData.read();
		else if ( bytesToMetadata > 0 ) {
			result = streamData.read();
			if ( result >= 0 ) --bytesToMetadata;
		} else {
			readInstreamMetadata();
			result = read(); // recursive call
		}

		return result;
	}

	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	/**
	 * The counter starts at metaint, so the first metadata block is expected after metaint audio
	 * bytes.
	 */
	MetadataInputStream(InputStream stream, IMetadataListener listener, int metaint) throws IOException {
		this.listener = listener;
		this.streamData = stream;
		
		this.metaint = metaint;
		
		bytesToMetadata = this.metaint;
	}

	@Override
	public void close() throws IOException {
		if (streamData != null) {
			streamData.close();
		}
	}
}
