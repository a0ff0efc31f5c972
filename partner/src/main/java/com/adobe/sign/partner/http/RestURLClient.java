/*
 * Sends one HTTP request through HttpURLConnection and turns the status, headers and body into a
 * RestResponse. The Builder collects the timeouts, the disconnect flag and the function that opens
 * a connection from a URL, and build() copies them into the client's final fields. exchange
 * configures the connection, connects and writes any body through the body publisher. It then
 * reads the error or normal stream, hands it to the body handler, and disconnects afterwards only
 * when the flag is true.
 */
package com.adobe.sign.partner.http;

import com.adobe.sign.partner.io.IOUtil;
import com.adobe.sign.partner.util.CollectionUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class RestURLClient
	implements RestClient
{
	private final Duration connectTimeout;
	private final Duration readTimeout;
	/**
	 * Stays null when Builder.shouldDisconnect is never called, which the finally block treats as
	 * false.
	 */
	private final Boolean shouldDisconnect;
	
	/**
	 * Its result is cast to HttpURLConnection in exchange, so any other connection type fails
	 * there with ClassCastException.
	 */
	private final IOUtil.IOFunction<URL, URLConnection> openFunction;
	
	
	/**
	 * Milliseconds, so the defaults are 14 s to connect and 45 s to read.
	 */
	static final int DEFAULT_CONNECT_TIMEOUT = 14_000;
	static final int DEFAULT_READ_TIMEOUT = 45_000;
	static final int DEFAULT_CHUNK_SIZE = 4096;

	protected RestURLClient(Builder builder)
	{
		this.connectTimeout = builder.connectTimeout; 
		this.readTimeout = builder.readTimeout; 
		this.shouldDisconnect = builder.shouldDisconnect;
		this.openFunction = builder.openFunction;
	}

	@Override
	public Duration connectTimeout() {
		return connectTimeout;
	}

	@Override
	public Duration readTimeout() {
		return readTimeout;
	}

	public Boolean shouldDisconnect() {
		return shouldDisconnect;
	}
	
	@Override
	public <T> RestResponse<T> exchange(RestRequest<?> request, RestResponse.BodyHandler<T> bodyHandler) 
		throws IOException, InterruptedException
	{
		
		Objects.requireNonNull(request, "missing RestRequest<?>");
		Objects.requireNonNull(bodyHandler, "missing BodyHandler<T>");
		
		URL url = request.uri().toURL();
		HttpURLConnection conn = (HttpURLConnection) openFunction.apply(url);
		conn.setRequestMethod(request.method());
		conn.setAllowUserInteraction(false);
		// A 3xx response is returned to the caller as is instead of being followed.
		conn.setInstanceFollowRedirects(false);
		conn.setUseCaches(false);
		
		// A null timeout leaves the connection's own default in place, and a zero duration means
		// waiting indefinitely.
		if(connectTimeout != null) {
			conn.setConnectTimeout((int) connectTimeout.toMillis());
		}
		
		Duration timeOpt = readTimeout; 
		if( timeOpt != null ) {
			conn.setReadTimeout((int) timeOpt.toMillis());
		}

		Map<String, List<String>> requestHeaders = request.headers();
		for(Map.Entry<String, List<String>> item : requestHeaders.entrySet()) {
			// Several values are sent as one header, so ["a","b"] becomes "a,b".
			conn.setRequestProperty(item.getKey(), String.join(",", item.getValue()));
		}
		
		RestRequest.BodyPublisher bodyPublisher = BodyPublishers.getPublisher(request.body());
		
		// Output mode and a streaming mode only with a body: either one would make a bodiless
		// request open the output stream, which turns a GET into a POST.
		conn.setDoOutput(bodyPublisher != null);
		
		// This replaces the comma-joined Content-Type value that the loop above set.
		String requestType = HttpHeader.firstNullable(requestHeaders, "Content-Type");
		if(requestType != null) {
			conn.setRequestProperty("Content-Type", requestType);
		}
		String requestLength = HttpHeader.firstNullable(requestHeaders, "Content-Length");
		if(requestLength != null && bodyPublisher != null) {
			conn.setRequestProperty("Content-Length", requestLength);
			// A non-numeric length throws NumberFormatException, and the publisher must then write
			// exactly that many bytes or the stream raises IOException.
			conn.setFixedLengthStreamingMode(Integer.parseInt(requestLength));
		} else if(bodyPublisher != null) {
			// Without a known length the body goes out in 4096-byte chunks.
			conn.setChunkedStreamingMode(DEFAULT_CHUNK_SIZE);
		}

		try {
			// Headers, timeouts and streaming mode must all be set before this call, because
			// setRequestProperty throws IllegalStateException once the connection is made.
			conn.connect();
			
			if(bodyPublisher != null) {
				OutputStream ostream = conn.getOutputStream();
				bodyPublisher.accept(ostream);
			}
			
			Map<String, List<String>> nonNullHeaders = new CollectionUtil.NonNullForEachMap<>(conn.getHeaderFields());
			
			// The error stream is non-null only for an error status with a body, so an error body is
			// preferred over getInputStream(), which throws for an error status; one without a body
			// gives an empty body.
			InputStream ins = conn.getErrorStream();
			if(ins == null) {
				// For example, a 404 without a body yields an empty stream, while a 200 reads the
				// normal input stream.
				ins = conn.getResponseCode() >= 400 ? InputStream.nullInputStream() : conn.getInputStream();
			}
			
			return RestResponse.newBuilder(request)
				.statusCode(conn.getResponseCode())
				.headers(nonNullHeaders)
				.build(bodyHandler, ins);
		
		} finally {
			
			// Boolean.TRUE.equals also covers a null flag without unboxing.
			if(Boolean.TRUE.equals(shouldDisconnect)) {
				conn.disconnect();
			}
		
		}
		
	}

	@Override
	public RestResponse<Void> exchange(RestRequest<?> request)
			throws IOException, InterruptedException 
	{
		return exchange(request, BodyHandlers.NullBodyHandler.INSTANCE);
	}

    public static class Builder 
    	implements RestClient.Builder
    {
    	
    	/**
    	 * These defaults apply unless overridden, and setting null leaves the connection's own
    	 * timeout.
    	 */
    	private Duration connectTimeout = Duration.ofMillis(DEFAULT_CONNECT_TIMEOUT);
    	private Duration readTimeout = Duration.ofMillis(DEFAULT_READ_TIMEOUT);
    	
    	private Boolean shouldDisconnect;
    	
    	private final IOUtil.IOFunction<URL, URLConnection> openFunction;
    	
    	protected Builder() {
    		// By default each request opens its connection with URL.openConnection.
    		this.openFunction = URL::openConnection;
    	}
    	
    	protected Builder(IOUtil.IOFunction<URL, URLConnection> openFunction) {
    		Objects.requireNonNull(openFunction, "missing IOFunction<URL, URLConnection>");
    		this.openFunction = openFunction;
    	}
    	
    	@Override
    	public Builder connectTimeout(Duration duration) {
    		connectTimeout = duration;
    		return this;
    	}
    	
    	@Override
    	public Builder readTimeout(Duration duration) {
    		readTimeout = duration;
    		return this;
    	}
    	
    	public Builder shouldDisconnect(boolean shouldDisconnect)
    	{
    		this.shouldDisconnect = shouldDisconnect;
    		return this;
    	}
    	
    	@Override
    	public RestURLClient build() {
    		return new RestURLClient(this);
    	}
    	
    	
    }
    
    public static Builder newBuilder() {
    	return new Builder();
    }
    
    public static RestClient newClient() {
    	// The client gets the default 14 s and 45 s timeouts and never disconnects, since the flag
    	// stays null.
    	return newBuilder().build();
    }


}
