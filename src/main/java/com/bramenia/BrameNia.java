/*
 * Provides one process-wide HttpClient that configures an Apache DefaultHttpClient once and
 * forwards every HttpClient call to it. getInstance builds the instance lazily under the class
 * lock. The constructor sets timeouts, redirects, the user agent and the http and https schemes on
 * a pooled connection manager, and hooks a request interceptor into the delegate's processor.
 * Every execute overload passes through that interceptor, which rejects requests from threads
 * whose thread-local flag is TRUE. close shuts down the shared connection manager and clears the
 * instance, so the next getInstance builds a fresh client.
 */
package com.bramenia;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;

public final class BrameNia implements HttpClient {
    public static final String CLIENT_VERSION = "0.1";
    public static final String CLIENT_NAME = "Sense Android HTTP Client";

    private static BrameNia instance = null;

    /**
     * Synchronized on the class, so concurrent first calls create only one instance. After close
     * the field is null again and a new client is built here.
     */
    public final static synchronized BrameNia getInstance() {
        if (instance == null) {
            instance = new BrameNia();
        }
        return instance;
    }

    /**
     * Per-thread flag read by the interceptor. A thread that never set it reads null, which is not
     * Boolean.TRUE, so its requests pass.
     */
    private static final ThreadLocal<Boolean> sThreadBlocked = new ThreadLocal<Boolean>();
    // Rejects requests made from threads flagged as blocked
    private static final HttpRequestInterceptor sThreadCheckInterceptor = new HttpRequestInterceptor() {
        @Override
        public final void process(HttpRequest request, HttpContext context) {
            if (Boolean.TRUE.equals(sThreadBlocked.get())) {
                // Raised from the interceptor chain before the request is sent, naming the current
                // thread.
                throw new RuntimeException("Http requests prohibited in Thread " +
                        Thread.currentThread().getName());
            }
        }
    };

    private final DefaultHttpClient delegate;

    private BrameNia() {
        final HttpParams params = new BasicHttpParams();
        // With stale checks off, a pooled connection is not probed before reuse.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        // Both values are in milliseconds. 30000 allows 30 seconds to connect and 30 seconds of
        // silence between reads.
        HttpConnectionParams.setConnectionTimeout(params, 30000);
        HttpConnectionParams.setSoTimeout(params, 30000);
        HttpConnectionParams.setSocketBufferSize(params, 4096);
        HttpConnectionParams.setTcpNoDelay(params, false);
        HttpClientParams.setRedirecting(params, true);

        HttpProtocolParams.setUserAgent(params, CLIENT_NAME + " " + CLIENT_VERSION);
        final SchemeRegistry supportedSchemes = new SchemeRegistry();
        supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
        // Strict verification rejects certificates whose names do not match the requested host.
        sslSocketFactory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
        supportedSchemes.register(new Scheme("https", sslSocketFactory, 443));

        // A manager built for concurrent use lets threads that share the singleton run requests at
        // the same time over pooled connections.
        ClientConnectionManager manager = new ThreadSafeClientConnManager(params, supportedSchemes);

        delegate = new DefaultHttpClient(manager, params) {
            @Override
            protected final BasicHttpProcessor createHttpProcessor() {
                final BasicHttpProcessor processor = super.createHttpProcessor();
                processor.addRequestInterceptor(BrameNia.sThreadCheckInterceptor);
                return processor;
            }
        };
    }

    /**
     * Closes the pooled connections of the shared manager, then clears the singleton field so the
     * next getInstance creates a client with its own manager.
     */
    public final void close() {
        getConnectionManager().shutdown();
        instance = null;
    }

    public final HttpParams getParams() {
        return delegate.getParams();
    }

    public final ClientConnectionManager getConnectionManager() {
        return delegate.getConnectionManager();
    }

    /**
     * Each execute overload hands its arguments unchanged to the delegate, so the configured
     * params and the thread-check interceptor apply to all of them.
     */
    public final HttpResponse execute(HttpUriRequest request) throws IOException {
        return delegate.execute(request);
    }


    public final HttpResponse execute(HttpUriRequest request, HttpContext context)
            throws IOException {
        return delegate.execute(request, context);
    }

    public final HttpResponse execute(HttpHost target, HttpRequest request)
            throws IOException {
        return delegate.execute(target, request);
    }

    public final HttpResponse execute(HttpHost target, HttpRequest request,
                                      HttpContext context) throws IOException {
        return delegate.execute(target, request, context);
    }

    public final <T> T execute(HttpUriRequest request,
                               ResponseHandler<? extends T> responseHandler)
            throws IOException {
        return delegate.execute(request, responseHandler);
    }

    public final <T> T execute(HttpUriRequest request,
                               ResponseHandler<? extends T> responseHandler, HttpContext context)
            throws IOException {
        return delegate.execute(request, responseHandler, context);
    }

    public final <T> T execute(HttpHost target, HttpRequest request,
                               ResponseHandler<? extends T> responseHandler) throws IOException {
        return delegate.execute(target, request, responseHandler);
    }

    public final <T> T execute(HttpHost target, HttpRequest request,
                               ResponseHandler<? extends T> responseHandler, HttpContext context)
            throws IOException {
        return delegate.execute(target, request, responseHandler, context);
    }
}
