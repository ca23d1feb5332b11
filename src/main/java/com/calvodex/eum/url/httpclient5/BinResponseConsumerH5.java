/*
 * Collects an asynchronous HTTP response body into one in-memory buffer and turns it into a
 * SimpleHttpResponse, gunzipping the body when Content-Encoding mentions gzip. The client calls
 * start first, which sizes the buffer and marks consumption as started on the shared
 * HttpClientContextH5, then data for each chunk, then buildResult, which defers to
 * getConsumedResponse. Callers wanting the raw compressed bytes must call gzipRespRequired before
 * the result is built and read them afterwards through getGzipCompressedData.
 */
package com.calvodex.eum.url.httpclient5;

import com.calvodex.eum.util.Util;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import org.apache.hc.client5.http.async.methods.AbstractBinResponseConsumer;
import org.apache.hc.client5.http.async.methods.SimpleHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.HttpHeaders;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.util.ByteArrayBuffer;

public class BinResponseConsumerH5 extends AbstractBinResponseConsumer<SimpleHttpResponse> {

	public BinResponseConsumerH5(HttpClientContextH5 clientContext, long downloadLimit, int gzipExtractLimit) {
		this.clientContext = clientContext;
		logger = clientContext.getDebugLogger();
		this.gzipExtractLimit = gzipExtractLimit;
		this.downloadLimit = downloadLimit;
	}

	private HttpResponse httpResponse;
	private ContentType contentType;
	private ByteArrayBuffer buffer;
	private HttpClientContextH5 clientContext = null;
	private long downloadLimit;
	/**
	 * A value of zero or below leaves gzip decompression unbounded; a value above 1024 also
	 * enlarges the initial decompression buffer.
	 */
	private int gzipExtractLimit = -1;

	private final Logger logger;
	private boolean isHavingGzipCompressedData;
	private byte[] gzipCompressedData = null;
	private boolean isGzipRespRequired;

	@Override
	public void releaseResources() {}
	
	@Override
	protected void start(HttpResponse response, ContentType contentType) throws HttpException, IOException {
		httpResponse = response;
		Header contentLengthHeader = response.getFirstHeader(HttpHeaders.CONTENT_LENGTH);
		int size = -1;
		if (contentLengthHeader != null) {
			size = Util.parseInt(contentLengthHeader.getValue(), size);
		}
		// Missing or negative lengths start at 4096 bytes, and lengths above downloadLimit are
		// capped at downloadLimit plus 1 MiB, so Content-Length 10,000,000 with a limit of
		// 5,000,000 allocates 6,048,576 bytes.
		if (size < 0) {
			size = 4096;
		}
		if(size > downloadLimit) {
			size = (int) (downloadLimit + 1024*1024);
		}
		buffer = new ByteArrayBuffer(size);
		this.contentType = contentType;
		//Marking the consuming process as started
		clientContext.setConsumeProcessStarted(Boolean.TRUE);
	}

	@Override
	protected SimpleHttpResponse buildResult() {
		return getConsumedResponse();
	}

	@Override
	protected int capacityIncrement() {
		// Asks for unlimited capacity so reading is not held back by this consumer.
		return Integer.MAX_VALUE;
	}

	@Override
	protected void data(final ByteBuffer src, final boolean endOfStream) throws IOException {
		if (src == null) {
			return;
		}
		// Heap buffers are copied in one bulk append from their current position; direct buffers
		// have no backing array and are drained byte by byte.
		if (src.hasArray()) {
			buffer.append(src.array(), src.arrayOffset() + src.position(), src.remaining());
		} else {
			while (src.hasRemaining()) {
				buffer.append(src.get());
			}
		}
	}

    public SimpleHttpResponse getConsumedResponse() {
    	// Before start has run there are no headers, so null is returned.
    	if (httpResponse == null) {
    		return null;
		}
		SimpleHttpResponse simpleHttpResponse = SimpleHttpResponse.copy(httpResponse);
		// This local buffer shadows the field: the field keeps the downloaded bytes while the
		// local one receives decompressed output.
		ByteArrayBuffer buffer = null;
		try {
			if(isGzipRespRequired){
				this.gzipCompressedData = this.buffer.toByteArray();
			}
			Header contentEncoding = simpleHttpResponse.getFirstHeader(HttpHeaders.CONTENT_ENCODING);
			if (contentEncoding != null && contentEncoding.getValue().contains("gzip") && !this.buffer.isEmpty()) {
                this.isHavingGzipCompressedData = Boolean.TRUE;
				InputStream is = null;
				GZIPInputStream gzipIs = null;
				try {
					int size = 4096;
					if (gzipExtractLimit > 1024) {
						size = (1024 * 10) + 1024;
					}
					buffer = new ByteArrayBuffer(size);
					is = new ByteArrayInputStream(this.buffer.array());
					gzipIs = new GZIPInputStream(is);
					
					final byte[] tmp = new byte[4096];
					int l;
				    while ((l = gzipIs.read(tmp)) != -1) {
				    	// The limit is checked before each append, so output can pass it by up to
				    	// one read of at most 4096 bytes: with a limit of 10,000 and full reads
				    	// the loop stops at 12,288 bytes.
				    	if(gzipExtractLimit > 0 && buffer.length() > gzipExtractLimit) {
				    		logger.log(Level.WARNING,"BinResponseConsumerH5: gzip content limit reached: "
				    				+ "bufLen=" + buffer.length()  + ", bufCap=" + buffer.capacity());
				    		break;
				    	}
				        buffer.append(tmp, 0, l);
				    }
				    clientContext.addToEventTimeLine(System.currentTimeMillis(), 
				    		"http.resp.gzip.extrct", 
				    		new String[]{this.buffer.length() + " extracted to " + buffer.length()});
				    if (clientContext.isBasicLogsEnabled()) {
						logger.log(Level.INFO, "BinResponseConsumerH5: After successful gzip extraction downloaded response("
								+this.buffer.length()+") was extracted to "+buffer.length());
				    }
				}catch (EOFException eof) {
					// A truncated or corrupt stream is only logged, and whatever was decompressed
					// so far becomes the body.
					logger.log(Level.INFO, "BinResponseConsumerH5: EOF Exception. Response length : " + ( buffer != null ? buffer.length() : " buffer is null" ) );
				} catch (IOException io) {
					logger.log(Level.INFO, "BinResponseConsumerH5: IO Exception. Response length : " + ( buffer != null ? buffer.length() : " buffer is null" ) );
				} finally {
					if (gzipIs != null) {
						gzipIs.close();
					}
					if (is != null) {
						is.close();
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO,"BinResponseConsumerH5: Exception on unzipping. bufferlen=" + (buffer==null ? "Buffer is null" : buffer.length()) ,e);
		}
		// When no gzip branch ran, or it failed before allocating, the downloaded bytes are used
		// unchanged.
		if (buffer == null) {
			buffer = this.buffer;
		}
		simpleHttpResponse.setBody(buffer.toByteArray(), contentType);
		buffer = null;
		return simpleHttpResponse;
	}

	public void gzipRespRequired(){
		this.isGzipRespRequired = Boolean.TRUE;
	}

	public boolean isHavingGzipCompressedData() {
		return this.isHavingGzipCompressedData;
	}

	public byte[] getGzipCompressedData() {
		return this.gzipCompressedData;
	}

}
