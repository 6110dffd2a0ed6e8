/*
 * Checks two pieces of the HTTP layer. The first test reads the Apache client from HttpClient's
 * private client field by reflection and runs it against a local JDK HttpServer. The second calls
 * RetryHandler.retryRequest directly with contexts built by hand. The gzip test records the
 * request's Accept-Encoding and answers with a gzip body whose Content-Encoding is GZIP in upper
 * case. Passing therefore shows that the client asks for gzip and inflates the body despite that
 * case.
 */
package com.net.http;

import com.sun.net.httpserver.HttpServer;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

	@Test
	public void clientAsksForGzipAndInflatesTheAnswer() throws Exception {
		final String[] acceptEncoding = new String[1];
		// Port 0 lets the system pick a free port, which is read back below to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			acceptEncoding[0] = exchange.getRequestHeaders().getFirst("Accept-Encoding");
			exchange.getResponseHeaders().add("Content-Encoding", "GZIP");
			// A length of 0 makes the JDK server send the body chunked, so its size need not be
			// known before gzip has run.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = new GZIPOutputStream(exchange.getResponseBody())) {
				out.write("video list".getBytes("UTF-8"));
			}
		});
		server.start();
		try {
			Field field = HttpClient.class.getDeclaredField("client");
			field.setAccessible(true);
			DefaultHttpClient client = (DefaultHttpClient) field.get(new HttpClient());
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			assertEquals("video list", EntityUtils.toString(client.execute(new HttpGet(url)).getEntity()));
			assertEquals("gzip", acceptEncoding[0]);
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Fills the standard context keys for whether the request was sent and which request it was;
	 * the request is null for the unsent cases.
	 */
	static HttpContext context(boolean sent, Object request) {
		HttpContext context = new BasicHttpContext();
		context.setAttribute("http.request_sent", sent);
		context.setAttribute("http.request", request);
		return context;
	}

	@Test
	public void retryChecksRunInTheirOrder() {
		// The limit is 5: an execution count of 5 is still allowed and 6 is refused, as the first
		// two asserts show.
		RetryHandler handler = new RetryHandler(5);
		HttpContext sentPost = context(true, new HttpPost("http://127.0.0.1/"));
		// The count limit comes first, even for a retryable type.
		assertFalse(handler.retryRequest(new NoHttpResponseException("x"), 6, sentPost));
		// Retryable types come before the sent-POST rule.
		assertTrue(handler.retryRequest(new NoHttpResponseException("x"), 5, sentPost));
		// Fatal types are never retried, even unsent.
		assertFalse(handler.retryRequest(new InterruptedIOException(), 1, context(false, null)));
		// Other failures: retried while unsent, not for a sent POST, retried for another sent request.
		assertTrue(handler.retryRequest(new IOException(), 1, context(false, null)));
		assertFalse(handler.retryRequest(new IOException(), 1, sentPost));
		assertTrue(handler.retryRequest(new IOException(), 1, context(true, new HttpGet("http://127.0.0.1/"))));
	}
}
