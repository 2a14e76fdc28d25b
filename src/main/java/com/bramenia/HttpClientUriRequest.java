/*
 * Runs a request object through the shared HTTP flow and hands back its mapped response.
 * startGenericRequest builds and executes the HttpUriRequest and uses validate to swap in a
 * no-data or error request for any status other than 200. It then lets the chosen request turn the
 * body stream into an object and releases the stream and entity on every path. startRequest
 * unpacks that two-element result. It returns the mapped object only when the original request was
 * kept, and otherwise logs an empty-response or error message and returns null.
 */
package com.bramenia;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;

public abstract class HttpClientUriRequest {
    /**
     * Request-type codes that startRequest compares against getRequestType to tell the
     * empty-response and error replacements apart.
     */
    public static final int REQUESTERROR = -1;
    public static final int REQUESTEMPTY = -2;
    public static final int REQUESTBITMAP = 11;

    public final static <T> T startRequest(HttpClientRequestable<T> request, String logTag)
            throws IOException {
        T response = null;
        final Object[] result = startGenericRequest(request, logTag);
        // A second slot that is not the caller's own request means validate replaced it, so no
        // response object is returned.
        if (result == null || result.length != 2 || result[1] != request) {
            try {
                final HttpClientRequestable<?> r = (HttpClientRequestable<?>) result[1];
                // A 201 or 204 reply was replaced by HttpClientRequestNoResponseData, and a type
                // of REQUESTEMPTY logs only a warning with the URL.
                if (r.getRequestType() == HttpClientUriRequest.REQUESTEMPTY) {
                    Log.w(logTag, "Http request received empty response: " + request.getRequestUrl());
                } else if (r.getRequestType() == HttpClientUriRequest.REQUESTERROR) {
                    final HttpClientRequestError re = (HttpClientRequestError) r;
                    Log.w(logTag, "Http request error: " + re.toString());
                }
            } catch (ClassCastException e) {
                Log.w(logTag, "Http request failed: " + request.getRequestUrl());
            }
        } else {
            try {
                // The caller's own request produced this object, so it is handed back as T.
                response = (T) result[0];
            } catch (ClassCastException e) {
                Log.w(logTag, "Failed to deliver request response", e);
            }
        }

        return response;
    }

    protected final static Object[] startGenericRequest(HttpClientRequestable<?> request, String logTag)
            throws IOException {
        // Logged at debug level before being thrown, so a missing request shows up in the log as
        // well as in the stack trace.
        if (request == null) {
            RuntimeException e = new NullPointerException("request null");
            Log.d(logTag, "request null");
            throw e;
        }
        final HttpUriRequest uriRequest = request.createHttpRequest();
        final HttpResponse response = request.getHttpClient().execute(uriRequest);
        // validate returns null only for 200. Statuses 201 and 204, and every other status, return
        // a replacement request that processes the body instead.
        HttpClientRequestable<?> finalRequest = HttpClientUriRequest.validate(
                response.getStatusLine(), request);
        // A successful response keeps the original request
        if (finalRequest == null) {
            finalRequest = request;
        }
        final HttpEntity entityIn;
        final HttpEntity entity = entityIn = response.getEntity();
        // A response without a body (such as 204) has no entity to read or drain.
        if (entityIn == null) {
            return new Object[]{finalRequest.processResponse(null), finalRequest};
        }
        final HttpEntity responseEntity;
        // BufferedHttpEntity reads a body that is not repeatable, or has an unknown length, fully
        // into memory. Other entities pass through it unchanged.
        if (finalRequest.useBufferedEntity()) {
            responseEntity = new BufferedHttpEntity(entityIn);
        } else {
            responseEntity = entity;
        }

        final InputStream stream;
        try {
            // If opening the stream fails, the entity is drained and the request aborted so the
            // connection is not left holding the response. The original IOException is then
            // rethrown.
            stream = responseEntity.getContent();
        } catch (IOException e) {
            try {
                responseEntity.consumeContent();
            } catch (IOException e2) {
                Log.e(logTag, "Error: ", e2);
            }
            try {
                uriRequest.abort();
            } catch (UnsupportedOperationException e3) {
                Log.e(logTag, "Error: ", e3);
            }
            throw e;
        }

        final Object mappedEntity;
        try {
            // A RuntimeException from processResponse still closes the stream and drains the
            // entity. abort is used only if that cleanup itself fails, and the original exception
            // is rethrown.
            mappedEntity = finalRequest.processResponse(stream);
        } catch (RuntimeException e) {
            try {
                if (stream != null) {
                    stream.close();
                }
                responseEntity.consumeContent();
            } catch (IOException e1) {
                try {
                    uriRequest.abort();
                } catch (UnsupportedOperationException e3) {
                    Log.e(logTag, "Error: ", e3);
                }
            }
            throw e;
        }

        // On the normal path, closing and consuming the entity frees the connection for reuse. A
        // failure here aborts the request and rethrows.
        try {
            if (stream != null) {
                stream.close();
            }
            responseEntity.consumeContent();
        } catch (IOException e) {
            try {
                uriRequest.abort();
            } catch (UnsupportedOperationException e3) {
                Log.e(logTag, "Error: ", e3);
            }
            throw e;
        }

        // Slot 0 holds the mapped object and slot 1 the request that produced it. startRequest
        // relies on this order and on a length of two.
        return new Object[]{mappedEntity, finalRequest};
    }

    public final static HttpClientRequestable<?> validate(StatusLine statusLine,
                                                          HttpClientRequestable<?> originalRequest) {
        HttpClientRequestable<String> finalRequest = null;
        // For example, a 404 reply becomes an HttpClientRequestError that carries 404 and its
        // reason phrase.
        switch (statusLine.getStatusCode()) {
            case HttpStatus.SC_OK:
                break;

            case HttpStatus.SC_CREATED:
            case HttpStatus.SC_NO_CONTENT:
                finalRequest = new HttpClientRequestNoResponseData(originalRequest);
                break;

            default:
                finalRequest = new HttpClientRequestError(
                        originalRequest, statusLine.getStatusCode(), statusLine.getReasonPhrase());
                break;
        }

        return finalRequest;
    }

    /**
     * Callback that receives a mapped response together with the request that produced it.
     */
    public static interface HttpClientResponseListener {
        void onHttpClientResponseReceived(Object responseObj, HttpClientRequestable<?> request);
    }
}
