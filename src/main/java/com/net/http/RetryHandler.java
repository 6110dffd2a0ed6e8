/*
 * Tells the Apache client whether to send a request again after an IOException. It applies fixed
 * rules in order: first the attempt count, then the fatal exception classes, then the retry
 * classes, then whether the request was fully sent, and finally whether it was a POST. Each yes
 * pauses 1.5 s before the client tries again, and each no prints the stack trace.
 */
package com.net.http;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashSet;

import javax.net.ssl.SSLHandshakeException;

class RetryHandler implements HttpRequestRetryHandler {
	/**
	 * Both sets are matched by exact class through getClass, so a subclass such as
	 * ConnectException is not found in the SocketException entry.
	 */
	private static HashSet<Class<?>> retryExceptions = new HashSet<Class<?>>();
	private static HashSet<Class<?>> fatalExceptions = new HashSet<Class<?>>();

	private final int maxRetries;

	public RetryHandler(int maxRetries) {
		this.maxRetries = maxRetries;
	}

	static {
		retryExceptions.add(NoHttpResponseException.class);
		retryExceptions.add(UnknownHostException.class);
		retryExceptions.add(SocketException.class);

		fatalExceptions.add(InterruptedIOException.class);
		fatalExceptions.add(SSLHandshakeException.class);
	}

	@Override
	public boolean retryRequest(IOException exception, int executionCount,

	HttpContext context) {
		boolean retry = true;

		// The client sets this attribute once the request is fully written; a missing value counts
		// as not sent.
		Boolean b = (Boolean) context.getAttribute("http.request_sent");
		boolean sent = (b != null && b);

		// executionCount is 1 after the first failure; with maxRetries 5, counts 1 to 5 can retry
		// and 6 stops. A sent request that is not a POST, with no listed exception, keeps the
		// default of true.
		if (executionCount > maxRetries)
			retry = false;
		else if (fatalExceptions.contains(exception.getClass()))
			retry = false;
		else if (retryExceptions.contains(exception.getClass()))
			retry = true;
		else if (!sent)
			retry = true;
		else if (((HttpUriRequest) context.getAttribute("http.request"))
				.getMethod().equals("POST"))
			retry = false;

		if (retry) {
			// Sleeps on the thread running the request, which is blocked for the whole pause.
			SystemClock.sleep(1500);
		} else {
			exception.printStackTrace();
		}

		return retry;
	}
}
