/*
 * Sets up one shared Apache HTTP client for concurrent use. The constructor puts the pool size,
 * the timeouts and the protocol settings into a single BasicHttpParams. It hands those settings
 * and the http/https scheme registry to a thread-safe connection manager, which backs a
 * DefaultHttpClient. A request interceptor adds a gzip Accept-Encoding header and the entries of
 * the headers map to outgoing requests. A response interceptor replaces gzip-encoded bodies with a
 * wrapper that inflates them as they are read. RetryHandler decides whether a failed request is
 * tried again.
 */
package com.net.http;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.SyncBasicHttpContext;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.GZIPInputStream;

public class HttpClient {

	/**
	 * Serves as both the per-route cap and the total cap, so requests to a single host can take
	 * the whole pool of 10 connections.
	 */
	private static int maxConnections = 10;
	/**
	 * 10000 ms is used for three limits: waiting for a pooled connection, opening a connection,
	 * and waiting for data on the socket.
	 */
	private static int timeoutMillis = 10000;

	private final DefaultHttpClient client;
	private final HttpContext httpContext;

	private ThreadPoolExecutor threadPool;
	private final Map<Context, List<WeakReference<Future<?>>>> requestHandles;
	/**
	 * Read by the request interceptor, which adds every entry to each request; an empty map adds
	 * nothing.
	 */
	private final Map<String, String> headers;

	/**
	 * Creates a new HttpClient with default constructor arguments values
	 */
	public HttpClient() {
		final BasicHttpParams httpParams = new BasicHttpParams();

		// Connection manager timeout.
		ConnManagerParams.setTimeout(httpParams, timeoutMillis);

		// ConnPerRouteBean with a single number gives every route the same limit.
		ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRouteBean(maxConnections));

		ConnManagerParams.setMaxTotalConnections(httpParams, maxConnections);

		// SoTimeout limits the wait between incoming data on an open socket, while
		// ConnectionTimeout on the next line limits setting up the connection.
		HttpConnectionParams.setSoTimeout(httpParams, timeoutMillis);
		HttpConnectionParams.setConnectionTimeout(httpParams, timeoutMillis);

		// Disabling Nagle's algorithm sends small request writes at once instead of holding them
		// to batch; the socket buffer is 8192 bytes.
		HttpConnectionParams.setTcpNoDelay(httpParams, true);
		HttpConnectionParams.setSocketBufferSize(httpParams, 8192);

		// Set the protocol version and user agent.
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setUserAgent(httpParams,
				String.format(
						"android-async-http/%s (http://loopj.com/android-async-http)",
						"1.4.0"));

		// Register standard protocols.
		final SchemeRegistry schemeRegistry = new SchemeRegistry();
		// URLs with no explicit port use these defaults, 80 for plain and 443 for TLS.
		schemeRegistry.register(new Scheme("http",PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https",SSLSocketFactory.getSocketFactory(), 443));

		final ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(httpParams,
				schemeRegistry);

		// The synchronized wrapper lets many requests read and write attributes on this single
		// context at the same time.
		httpContext = new SyncBasicHttpContext(new BasicHttpContext());
		client = new DefaultHttpClient(cm, httpParams);

		client.addRequestInterceptor(new HttpRequestInterceptor() {
			
			@Override
			public void process(final HttpRequest request, final HttpContext context) {
				// A header the caller already set is kept, so only requests without any
				// Accept-Encoding get gzip.
				if (!request.containsHeader("Accept-Encoding")) {
					request.addHeader("Accept-Encoding", "gzip");
				}
				// addHeader appends rather than replaces, so a name the request already carries is
				// sent with both values.
				for (final String header : headers.keySet()) {
					request.addHeader(header, headers.get(header));
				}
			}

		});

		client.addResponseInterceptor(new HttpResponseInterceptor() {

			@Override
			public void process(final HttpResponse response, final HttpContext context) {
				final HttpEntity entity = response.getEntity();

				// Responses without a body, such as replies to HEAD, have no entity and pass
				// through untouched.
				if (null == entity) {
					return;
				}

				final Header encoding = entity.getContentEncoding();
				
				if (encoding != null) {
					// Content-Encoding may list several codings, such as "deflate, gzip"; the
					// first element named gzip, in any case, triggers the wrapper, and the return
					// stops the loop so the body is wrapped only once.
					for (final HeaderElement element : encoding.getElements()) {
						if (element.getName().equalsIgnoreCase("gzip")) {
							response.setEntity(new GzipDecompressingEntity(response
									.getEntity()));
							return;
						}
					}
				}
			}

		});

		// Hands every IOException during execution to RetryHandler with a limit of 5, which allows
		// up to 6 attempts in all.
		client.setHttpRequestRetryHandler(new RetryHandler(5));

		threadPool = (ThreadPoolExecutor) Executors.newCachedThreadPool();

		requestHandles = new WeakHashMap<Context, List<WeakReference<Future<?>>>>();

		headers = new HashMap<String, String>();
	}

	/**
	 * Passes every call to the wrapped entity except content and length.
	 */
	private static class GzipDecompressingEntity extends HttpEntityWrapper {

		public GzipDecompressingEntity(final HttpEntity entity) {
			super(entity);
		}

		@Override
		public InputStream getContent() throws IOException {
			// Each call wraps a fresh stream from wrappedEntity in a GZIPInputStream.
			return new GZIPInputStream(wrappedEntity.getContent());
		}

		@Override
		public long getContentLength() {
			// -1 marks the length as unknown, since the header length counts compressed bytes and
			// the inflated stream is longer.
			return -1;
		}

	}
}
