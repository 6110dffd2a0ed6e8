package com.net.http;

import a.a.a.e.a.c;
import a.a.a.e.c.d;
import a.a.a.e.c.i;
import a.a.a.e.d.g;
import a.a.a.e_2;
import a.a.a.f_2;
import a.a.a.h.b.k;
import a.a.a.k.f;
import a.a.a.k_2;
import a.a.a.m.e;
import a.a.a.m.n;
import a.a.a.q;
import a.a.a.r;
import a.a.a.s;
import a.a.a.u;
import a.a.a.v;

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

/**
 * Network settings are fixed in the constructor and shared by every request this instance sends.
 */
public class HttpClient {

	private static int maxRetries = 10;
	private static int timeoutMillis = 10000;

	private final k client;
	private final e httpContext;

	private ThreadPoolExecutor threadPool;
	private final Map<Context, List<WeakReference<Future<?>>>> requestHandles;
	private final Map<String, String> headers;

	/**
	 * Creates a new HttpClient with default constructor arguments values
	 */
	public HttpClient() {
		final a.a.a.k.b httpParams = new a.a.a.k.b();

		// Connection manager timeout.
		a.a.a.e.a.a_2.a(httpParams, (long) timeoutMillis);

		// maxRetries (10) goes to c here. The RetryHandler added below keeps its own, separate
		// limit of 5.
		a.a.a.e.a.a_2.a(httpParams, new c(maxRetries));

		a.a.a.e.a.a_2.a(httpParams, 10);

		a.a.a.k.c.a(httpParams, timeoutMillis);
		a.a.a.k.c.c(httpParams, timeoutMillis);

		a.a.a.k.c.a(httpParams, true);
		a.a.a.k.c.b(httpParams, 8192);

		// Set the protocol version and user agent.
		f.a(httpParams, v.c);
		f.b(httpParams,
				String.format(
						"android-async-http/%s (http://loopj.com/android-async-http)",
						"1.4.0"));

		// Register standard protocols.
		final i schemeRegistry = new i();
		schemeRegistry.a(new a.a.a.e.c.e("http",d.a(), 80));
		schemeRegistry.a(new a.a.a.e.c.e("https",g.a(), 443));

		final a.a.a.h.c.a.g cm = new a.a.a.h.c.a.g(httpParams,
				schemeRegistry);

		httpContext = new n(new a.a.a.m.a_2());
		client = new k(cm, httpParams);

		// Runs on each outgoing request. It asks for gzip only when the caller has not already set
		// Accept-Encoding, then copies every entry of headers onto the request.
		client.a(new r() {
			
			@Override
			public void a(final q request, final e context) {
				if (!request.a("Accept-Encoding")) {
					request.a("Accept-Encoding", "gzip");
				}
				// headers is assigned at the end of the constructor, after this interceptor is
				// registered. That works because the field is read only when a request runs, not
				// here.
				for (final String header : headers.keySet()) {
					request.a(header, headers.get(header));
				}
			}

		});

		// Runs on each response. It swaps in a gunzipping entity as soon as any element of the
		// entity's encoding is named "gzip" in any letter case. It does nothing when the response
		// has no entity or no encoding.
		client.a(new u() {

			@Override
			public void a(final s response, final e context) {
				final k_2 entity = response.b();

				if (null == entity) {
					return;
				}

				final e_2 encoding = entity.f();
				
				if (encoding != null) {
					for (final f_2 element : encoding.e()) {
						if (element.a().equalsIgnoreCase("gzip")) {
							response.a(new GzipDecompressingEntity(response
									.b()));
							return;
						}
					}
				}
			}

		});

		// This handler's limit of 5 is what decides how many times a request is attempted again.
		client.a(new RetryHandler(5));

		threadPool = (ThreadPoolExecutor) Executors.newCachedThreadPool();

		requestHandles = new WeakHashMap<Context, List<WeakReference<Future<?>>>>();

		headers = new HashMap<String, String>();
	}

	private static class GzipDecompressingEntity extends a.a.a.g.g {

		public GzipDecompressingEntity(final k_2 entity) {
			super(entity);
		}

		@Override
		public InputStream a() throws IOException {
			// Each call wraps a fresh stream from c in a GZIPInputStream.
			InputStream wrappedin = c.a();
			return new GZIPInputStream(wrappedin);
		}

		@Override
		public long b() {
			// Always -1, because the gzip byte count differs from the size of the data it inflates
			// to.
			return -1;
		}

	}
}
