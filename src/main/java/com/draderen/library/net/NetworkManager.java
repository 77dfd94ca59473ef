/*
 * Runs blocking HTTP GET and POST requests through Apache HttpClient and returns each outcome as a
 * ServiceResponse holding either the body (as a String or a byte array) or one of the negative
 * error codes below. Every public entry point funnels into one of four worker methods (string or
 * bytes, GET or POST), and the POST overloads first wrap a raw string or name-value pairs into an
 * HttpEntity. The workers share the static connection manager and parameters built by init,
 * creating them lazily with the DEFAULT_ values if init was not called first. The _Async variants
 * run the same worker on a shared cached thread pool and report through NetworkManagerListener,
 * normally networkManagerStarted followed by a finished call carrying the same response the worker
 * returns. A per-instance stop flag is polled at fixed points to cancel requests, and two static
 * helpers inspect the device's network state.
 */
package com.draderen.library.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.draderen.library.utils.DLog;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;

/**
 * Holds no per-request state besides the stop flag, so one instance can serve several requests at
 * once, but a cancel on it affects every request it is running or will run.
 */
public class NetworkManager {

    /**
     * Values returned by getConnectivityType; 0 also covers a failed lookup and the case where no
     * available network is Wi-Fi or mobile.
     */
    public static final int CONNECTIVITY_TYPE_DISCONNECTED = 0;
    public static final int CONNECTIVITY_TYPE_WIFI = 1;
    public static final int CONNECTIVITY_TYPE_3G = 2;

    /**
     * OK is the only non-negative code; the error codes are negative and count down from -100000,
     * so success can be tested with a plain equality to OK.
     */
    public final static int OK = 0;
    public final static int ERROR_GENERIC_UNKNOWN = -100000;
    public final static int ERROR_GENERIC_EXCEPTION = -100001;
    public final static int ERROR_GENERIC_TIMEOUT = -100002;
    public final static int ERROR_GENERIC_HTTP_REQUEST = -100003;
    public final static int ERROR_GENERIC_REQUEST_CANCELLED = -100004;
    public final static int ERROR_GENERIC_RESPONSE_PARSE_ERROR = -100005;
    public final static int ERROR_GENERIC_FILE_ACCESS = -100006;
    public final static int ERROR_GENERIC_CONNECTIVITY = -100007;
    public final static int ERROR_GENERIC_SSL_CERTIFICATE = -100008;
    public final static int ERROR_GENERIC_UNSUPPORTED_ENCODING = -100009;

    /**
     * Not final; init copies the buffer size into BUFFER_SIZE, and the lazy init in each worker
     * passes the current values, so a change matters only from the next init on.
     * DEFAULT_BUFFER_SIZE is also read directly as the starting capacity of the byte buffer for
     * bodies of unknown length.
     */
    public static int DEFAULT_BUFFER_SIZE = 4096;
    public static int DEFAULT_BUFFERARRAY_SIZE = 4096;

    /**
     * Timeouts in milliseconds, so 30000 is 30 seconds; the connection value bounds the connect
     * step and the socket value bounds each wait for data, not the whole transfer.
     */
    public static int DEFAULT_TIMEOUT_SOCKET = 30000;
    public static int DEFAULT_TIMEOUT_CONNECTION = 30000;

    /**
     * Char buffer size for the string readers, set by init; it must be positive because
     * BufferedReader rejects a size of zero or less, which would surface as
     * ERROR_GENERIC_EXCEPTION.
     */
    protected static int BUFFER_SIZE = DEFAULT_BUFFER_SIZE;

    /**
     * Shared by all instances and threads; each request builds a fresh DefaultHttpClient over this
     * manager, so pooled connections are reused across requests. Null until init runs.
     */
    protected static ClientConnectionManager cm = null;
    /**
     * Timeouts, protocol version and pool limits applied to every client; the workers call init
     * when this or cm is null.
     */
    protected static HttpParams params = null;

    /**
     * Cached pool: threads are created on demand and idle ones reused, so concurrent async calls
     * do not queue behind each other. Listener callbacks from async calls run on these pool
     * threads, not on the caller's thread.
     */
    private static Executor executor = Executors.newCachedThreadPool();

    /**
     * Volatile so a stopDownload call from another thread is seen by a worker at its next check.
     * The shown code only ever sets it to true, so after one cancel every later request on this
     * instance ends with ERROR_GENERIC_REQUEST_CANCELLED.
     */
    protected volatile boolean stopDownload = false;

    /**
     * Passes requestId 0 and a null listener, so the result comes only from the return value; the
     * request runs on the calling thread and blocks it until done.
     */
    public ServiceResponse generic_getStringByGET(final String urlString) {
        return generic_getStringByGET(urlString, 0, null);
    }

    /**
     * Returns at once; the result reaches the listener only, from a pool thread. requestId is
     * handed back unchanged in every callback so one listener can tell concurrent requests apart.
     */
    public void generic_getStringByGET_Async(final String urlString,
            final int requestId, final NetworkManagerListener callback) {

        executor.execute(new Runnable() {

            public void run() {
                generic_getStringByGET(urlString, requestId, callback);
            }

        });

    }

    /**
     * Worker for string GETs. Any exception inside the try becomes an error response carrying the
     * exception's localized message instead of propagating, and the object passed to the listener
     * is the one returned.
     */
    final ServiceResponse generic_getStringByGET(final String urlString,
            final int requestId, final NetworkManagerListener callback) {

        ServiceResponse response = null;
        try {

            DLog.i("CALLING URL: " + urlString);

            // Lazy setup with defaults; an earlier explicit init with other sizes is kept, because
            // both fields are then non-null.
            if ((cm == null) || (params == null)) {
                NetworkManager.init(DEFAULT_BUFFER_SIZE,
                        DEFAULT_TIMEOUT_CONNECTION, DEFAULT_TIMEOUT_SOCKET);
            }

            // Fires before the first cancel check, so a cancelled request still reports started
            // and then an error.
            if (callback != null) {
                callback.networkManagerStarted(requestId);
            }

            // A new client per call, built over the shared cm and params so connections are pooled
            // across calls.
            HttpClient httpclient = new DefaultHttpClient(cm, params);
            HttpGet httpget = new HttpGet(urlString);

            // Cancellation is checked before sending, after the response arrives, per chunk read
            // and once more after reading. Each check reports ERROR_GENERIC_REQUEST_CANCELLED.
            if (stopDownload) {
                response = new ServiceResponse(ERROR_GENERIC_REQUEST_CANCELLED);
                if (callback != null) {
                    callback.networkManagerFinishedWithError(requestId,
                            response);
                }
                return response;
            }

            // Blocks until the status line and headers arrive or a timeout fires; a stopDownload
            // call during this wait is seen only once execute returns.
            HttpResponse httpresponse = httpclient.execute(httpget);

            if (stopDownload) {
                // abort drops the underlying connection so the unread body does not keep a pooled
                // connection busy.
                httpget.abort();
                response = new ServiceResponse(ERROR_GENERIC_REQUEST_CANCELLED);
                if (callback != null) {
                    callback.networkManagerFinishedWithError(requestId,
                            response);
                }
                return response;
            }

            StatusLine responseStatus = httpresponse.getStatusLine();
            // Any status other than 200, including 204 or an unfollowed 3xx, is an error with no
            // message, and the body is discarded.
            if (responseStatus.getStatusCode() != HttpStatus.SC_OK) {
                DLog.e("Error HTTP requesting: " + urlString);
                // Reading out the rest of the entity lets its connection go back to the pool for
                // reuse.
                EntityUtils.consume(httpresponse.getEntity());
                response = new ServiceResponse(ERROR_GENERIC_HTTP_REQUEST);
                if (callback != null) {
                    callback.networkManagerFinishedWithError(requestId,
                            response);
                }
                return response;
            }

            // InputStreamReader here decodes with the platform default charset, whatever charset
            // the response headers declare.
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    httpresponse.getEntity().getContent()), BUFFER_SIZE);
            StringBuilder builder = new StringBuilder();

            // Each read fills at most BUFFER_SIZE chars, so with 4096 a 10,000-char body takes at
            // least three reads, for example 4096, 4096 and 1808, and cancellation is polled once
            // per read.
            char[] chars = new char[BUFFER_SIZE];
            int count;
            // The body is read in chunks, so line terminators are kept as sent.
            while ((count = reader.read(chars)) != -1) {
                // A cancel seen here discards the chunk just read. Because the check follows read,
                // a read blocked on the socket is not interrupted; it ends only with data, end of
                // stream or the socket timeout.
                if (stopDownload) {
                    response = new ServiceResponse(
                            ERROR_GENERIC_REQUEST_CANCELLED);
                    if (callback != null) {
                        callback.networkManagerFinishedWithError(requestId,
                                response);
                    }
                    // Closing the reader also closes the entity's content stream beneath it.
                    reader.close();
                    return response;
                }
                builder.append(chars, 0, count);
            }
            reader.close();

            // Catches a cancel that arrived while reading the last chunk.
            if (stopDownload) {
                response = new ServiceResponse(ERROR_GENERIC_REQUEST_CANCELLED);
                if (callback != null) {
                    callback.networkManagerFinishedWithError(requestId,
                            response);
                }
                return response;
            }

            // A status 200 with an empty body still succeeds, with an empty string.
            response = new ServiceResponse(OK, builder.toString());
            if (callback != null) {
                callback.networkManagerFinishedSuccessfully(requestId, response);
            }

        } catch (SocketTimeoutException e) {
            // Raised when a wait for data exceeds the socket timeout set in init.
            DLog.e(e.getMessage(), e);
            response = new ServiceResponse(ERROR_GENERIC_TIMEOUT,
                    e.getLocalizedMessage());
            if (callback != null) {
                callback.networkManagerFinishedWithError(requestId, response);
            }
        } catch (UnknownHostException e) {
            // A failed host name lookup is reported with the same connectivity code as a socket
            // failure.
            DLog.e(e.getMessage(), e);
            response = new ServiceResponse(ERROR_GENERIC_CONNECTIVITY,
                    e.getLocalizedMessage());
            if (callback != null) {
                callback.networkManagerFinishedWithError(requestId, response);
            }
        } catch (SocketException e) {
            // Covers socket-level failures such as a refused or reset connection.
            DLog.e(e.getMessage(), e);
            response = new ServiceResponse(ERROR_GENERIC_CONNECTIVITY,
                    e.getLocalizedMessage());
            if (callback != null) {
                callback.networkManagerFinishedWithError(requestId, response);
            }
        } catch (SSLPeerUnverifiedException e) {
            // The TLS handshake ended without a verified peer identity.
            DLog.e(e.getMessage(), e);
            response = new ServiceResponse(ERROR_GENERIC_SSL_CERTIFICATE,
                    e.getLocalizedMessage());
            if (callback != null) {
                callback.networkManagerFinishedWithError(requestId, response);
            }
        } catch (Exception e) {
            // Everything else lands here, including a malformed URL rejected by HttpGet, an
            // IOException while reading, or a runtime exception thrown by the listener's started
            // callback.
            DLog.e(e.getMessage(), e);
            response = new ServiceResponse(ERROR_GENERIC_EXCEPTION,
                    e.getLocalizedMessage());
            if (callback != null) {
                callback.networkManagerFinishedWithError(requestId, response);
            }
        }

        // Every path through the try and catches assigns response before reaching here, so a
        // returned value is never null.
        return response;

    }

    /**
     * Sync POST overloads share the GET wrapper's contract and differ only in how the body is
     * supplied.
     */
    public ServiceResponse generic_getStringByPOST(final String urlString,
            final String postContent) {
        return generic_getStringByPOST(urlString, postContent, 0, null);
    }

    public ServiceResponse generic_getStringByPOST(final String urlString,
            final List<NameValuePair> nvps) {
        return generic_getStringByPOST(urlString, nvps, 0, null);
    }

    /**
     * A caller-built entity is sent as it is, so its content type and charset are whatever the
     * caller set on it.
     */
    public ServiceResponse generic_getStringByPOST(final String urlString,
            final HttpEntity entity) {
        return generic_getStringByPOST(urlString, entity, 0, null);
    }

    /**
     * The async POST overloads capture the arguments in the task; the string, list or entity is
     * read later on a pool thread, so the caller should not change it after this call.
     */
    public void generic_getStringByPOST_Async(final String urlString,
            final String postContent, final int requestId,
            final NetworkManagerListener callback) {

        executor.execute(new Runnable() {

            public void run() {
                generic_getStringByPOST(urlString, postContent, requestId,
                        callback);
            }

        });

    }

    public void generic_getStringByPOST_Async(final String urlString,
            final List<NameValuePair> nvps, final int requestId,
            final NetworkManagerListener callback) {

        executor.execute(new Runnable() {

            public void run() {
                generic_getStringByPOST(urlString, nvps, requestId, callback);
            }

        });

    }

    public void generic_getStringByPOST_Async(final String urlString,
            final HttpEntity entity, final int requestId,
            final NetworkManagerListener callback) {

        executor.execute(new Runnable() {

            public void run() {
                generic_getStringByPOST(urlString, entity, requestId, callback);
            }

        });

    }

    /**
     * Wraps a raw string body in a StringEntity and delegates; if the encoding is rejected, the
     * error callback fires with no started callback before it, since the delegate never ran.
     */
    private ServiceResponse generic_getStringByPOST(final String urlString,
            final String postContent, final int requestId,
            final NetworkManagerListener callback) {
        ServiceResponse serviceResponse = null;
        try {
            StringEntity entity = new StringEntity(postContent);
            serviceResponse = generic_getStringByPOST(urlString, entity,
                    requestId, callback);
        } catch (UnsupportedEncodingException e) {
            DLog.e(e.getMessage(), e);
            serviceResponse = new ServiceResponse(
                    ERROR_GENERIC_UNSUPPORTED_ENCODING);
            if (callback != null) {
                callback.networkManagerFinishedWithError(requestId,
                        serviceResponse);
            }
        }

        return serviceResponse;
    }

    /**
     * Same pattern for form fields: UrlEncodedFormEntity joins URL-encoded pairs with '&', so
     * [("q","a b"), ("n","1")] becomes the body q=a+b&n=1.
     */
    private ServiceResponse generic_getStringByPOST(final String urlString,
            final List<NameValuePair> nvps, final int requestId,
            final NetworkManagerListener callback) {

        ServiceResponse serviceResponse = null;
        try {
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps);
            serviceResponse = generic_getStringByPOST(urlString, entity,
                    requestId, callback);
        } catch (UnsupportedEncodingException e) {
            DLog.e(e.getMessage(), e);
            serviceResponse = new ServiceResponse(
                    ERROR_GENERIC_UNSUPPORTED_ENCODING);
            if (callback != null) {
                callback.networkManagerFinishedWithError(requestId,
                        serviceResponse);
            }
        }

        return serviceResponse;
    }

    /**
     * POST worker; it mirrors the string GET worker step for step, and only the request type and
     * its entity differ, so a change to one normally belongs in both.
     */
    private ServiceResponse generic_getStringByPOST(final String urlString,
            final HttpEntity entity, final int requestId,
            final NetworkManagerListener callback) {

        ServiceResponse response = null;
        try {

            DLog.i("CALLING URL: " + urlString);

            if ((cm == null) || (params == null)) {
                NetworkManager.init(DEFAULT_BUFFER_SIZE,
                        DEFAULT_TIMEOUT_CONNECTION, DEFAULT_TIMEOUT_SOCKET);
            }

            if (callback != null) {
                callback.networkManagerStarted(requestId);
            }

            HttpClient httpclient = new DefaultHttpClient(cm, params);
            HttpPost httppost = new HttpPost(urlString);
            // The entity is attached before the cancel check, so a request cancelled at that check
            // never sends it.
            httppost.setEntity(entity);

            if (stopDownload) {
                response = new ServiceResponse(ERROR_GENERIC_REQUEST_CANCELLED);
                if (callback != null) {
                    callback.networkManagerFinishedWithError(requestId,
                            response);
                }
                return response;
            }

            HttpResponse httpresponse = httpclient.execute(httppost);

            if (stopDownload) {
                httppost.abort();
                response = new ServiceResponse(ERROR_GENERIC_REQUEST_CANCELLED);
                if (callback != null) {
                    callback.networkManagerFinishedWithError(requestId,
                            response);
                }
                return response;
            }

            StatusLine responseStatus = httpresponse.getStatusLine();
            if (responseStatus.getStatusCode() != HttpStatus.SC_OK) {
                DLog.e("Error HTTP requesting: " + urlString);
                EntityUtils.consume(httpresponse.getEntity());
                response = new ServiceResponse(ERROR_GENERIC_HTTP_REQUEST);
                if (callback != null) {
                    callback.networkManagerFinishedWithError(requestId,
                            response);
                }
                return response;
            }

            // This body is also decoded with the platform default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    httpresponse.getEntity().getContent()), BUFFER_SIZE);
            StringBuilder builder = new StringBuilder();

            char[] chars = new char[BUFFER_SIZE];
            int count;
            while ((count = reader.read(chars)) != -1) {
                if (stopDownload) {
                    response = new ServiceResponse(
                            ERROR_GENERIC_REQUEST_CANCELLED);
                    if (callback != null) {
                        callback.networkManagerFinishedWithError(requestId,
                                response);
                    }
                    reader.close();
                    return response;
                }
                builder.append(chars, 0, count);
            }
            reader.close();

            if (stopDownload) {
                response = new ServiceResponse(ERROR_GENERIC_REQUEST_CANCELLED);
                if (callback != null) {
                    callback.networkManagerFinishedWithError(requestId,
                            response);
                }
                return response;
            }

            // Success holds the whole body as one String in memory, so memory use grows with
            // response size.
            response = new ServiceResponse(OK, builder.toString());
            if (callback != null) {
                callback.networkManagerFinishedSuccessfully(requestId, response);
            }

        } catch (SocketTimeoutException e) {
            DLog.e(e.getMessage(), e);
            response = new ServiceResponse(ERROR_GENERIC_TIMEOUT,
                    e.getLocalizedMessage());
            if (callback != null) {
                callback.networkManagerFinishedWithError(requestId, response);
            }
        } catch (UnknownHostException e) {
            DLog.e(e.getMessage(), e);
            response = new ServiceResponse(ERROR_GENERIC_CONNECTIVITY,
                    e.getLocalizedMessage());
            if (callback != null) {
                callback.networkManagerFinishedWithError(requestId, response);
            }
        } catch (SocketException e) {
            DLog.e(e.getMessage(), e);
            response = new ServiceResponse(ERROR_GENERIC_CONNECTIVITY,
                    e.getLocalizedMessage());
            if (callback != null) {
                callback.networkManagerFinishedWithError(requestId, response);
            }
        } catch (SSLPeerUnverifiedException e) {
            DLog.e(e.getMessage(), e);
            response = new ServiceResponse(ERROR_GENERIC_SSL_CERTIFICATE,
                    e.getLocalizedMessage());
            if (callback != null) {
                callback.networkManagerFinishedWithError(requestId, response);
            }
        } catch (Exception e) {
            DLog.e(e.getMessage(), e);
            response = new ServiceResponse(ERROR_GENERIC_EXCEPTION,
                    e.getLocalizedMessage());
            if (callback != null) {
                callback.networkManagerFinishedWithError(requestId, response);
            }
        }

        return response;

    }

    /**
     * Byte variants return the raw body bytes with no charset decoding.
     */
    public ServiceResponse generic_getByteArrayByGET(final String urlString) {
        return generic_getByteArrayByGET(urlString, 0, null);
    }

    public void generic_getByteArrayByGET_Async(final String urlString,
            final int requestId, final NetworkManagerListener callback) {

        executor.execute(new Runnable() {

            public void run() {
                generic_getByteArrayByGET(urlString, requestId, callback);
            }

        });

    }

    /**
     * Worker for byte GETs; the request, cancel and status steps match the string GET worker, and
     * only the body read differs.
     */
    final ServiceResponse generic_getByteArrayByGET(final String urlString,
            final int requestId, final NetworkManagerListener callback) {
        ServiceResponse response = null;
        try {

            DLog.i("CALLING URL: " + urlString);

            if ((cm == null) || (params == null)) {
                NetworkManager.init(DEFAULT_BUFFER_SIZE,
                        DEFAULT_TIMEOUT_CONNECTION, DEFAULT_TIMEOUT_SOCKET);
            }

            if (callback != null) {
                callback.networkManagerStarted(requestId);
            }

            HttpClient httpclient = new DefaultHttpClient(cm, params);
            HttpGet httpget = new HttpGet(urlString);

            if (stopDownload) {
                response = new ServiceResponse(ERROR_GENERIC_REQUEST_CANCELLED);
                if (callback != null) {
                    callback.networkManagerFinishedWithError(requestId,
                            response);
                }
                return response;
            }

            HttpResponse httpresponse = httpclient.execute(httpget);

            if (stopDownload) {
                httpget.abort();
                response = new ServiceResponse(ERROR_GENERIC_REQUEST_CANCELLED);
                if (callback != null) {
                    callback.networkManagerFinishedWithError(requestId,
                            response);
                }
                return response;
            }

            StatusLine responseStatus = httpresponse.getStatusLine();
            if (responseStatus.getStatusCode() != HttpStatus.SC_OK) {
                DLog.e("Error HTTP requesting: " + urlString);
                EntityUtils.consume(httpresponse.getEntity());
                response = new ServiceResponse(ERROR_GENERIC_HTTP_REQUEST);
                if (callback != null) {
                    callback.networkManagerFinishedWithError(requestId,
                            response);
                }
                return response;
            }

            // Wrapped in DataInputStream for readFully, which keeps reading until the whole array
            // is filled.
            DataInputStream dis = new DataInputStream(httpresponse.getEntity()
                    .getContent());

            byte[] buffer = null;
            // getContentLength is negative when the length is unknown, as with chunked encoding,
            // and 0 for an empty body; both take the byte-by-byte branch, which yields an empty
            // array for an empty body.
            if (httpresponse.getEntity().getContentLength() > 0) {
                // The declared length sizes the array: with Content-Length 2048 a 2048-byte array
                // is filled in one call. If the stream ends early, readFully throws EOFException,
                // which falls to the generic catch as ERROR_GENERIC_EXCEPTION.
                buffer = new byte[(int) httpresponse.getEntity()
                        .getContentLength()];
                // No cancel check runs during this read; a cancel is seen only at the check after
                // the body is complete.
                dis.readFully(buffer);
                dis.close();
            } else {
                // Unknown length: read byte by byte until end of stream
                int data = 0;
                // Grows as bytes are appended; DEFAULT_BUFFER_SIZE is only its starting capacity,
                // not a limit.
                ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(
                        DEFAULT_BUFFER_SIZE);
                while ((data = dis.read()) != -1) {
                    // Polled per byte here, so a cancel is seen as soon as the next byte arrives.
                    if (stopDownload) {
                        response = new ServiceResponse(
                                ERROR_GENERIC_REQUEST_CANCELLED);
                        if (callback != null) {
                            callback.networkManagerFinishedWithError(requestId,
                                    response);
                        }
                        dis.close();
                        return response;
                    }
                    // read returns 0 to 255 as an int; the cast keeps the low eight bits, so 255
                    // is stored as byte -1.
                    byteArrayBuffer.append((byte) data);
                }

                // toByteArray copies only the filled part, so the result length equals the number
                // of bytes read.
                buffer = byteArrayBuffer.toByteArray();
                dis.close();
            }

            if (stopDownload) {
                response = new ServiceResponse(ERROR_GENERIC_REQUEST_CANCELLED);
                if (callback != null) {
                    callback.networkManagerFinishedWithError(requestId,
                            response);
                }
                return response;
            }

            // Success carries the byte array; an empty array is still OK.
            response = new ServiceResponse(OK, buffer);
            if (callback != null) {
                callback.networkManagerFinishedSuccessfully(requestId, response);
            }

        } catch (SocketTimeoutException e) {
            DLog.e(e.getMessage(), e);
            response = new ServiceResponse(ERROR_GENERIC_TIMEOUT,
                    e.getLocalizedMessage());
            if (callback != null) {
                callback.networkManagerFinishedWithError(requestId, response);
            }
        } catch (UnknownHostException e) {
            DLog.e(e.getMessage(), e);
            response = new ServiceResponse(ERROR_GENERIC_CONNECTIVITY,
                    e.getLocalizedMessage());
            if (callback != null) {
                callback.networkManagerFinishedWithError(requestId, response);
            }
        } catch (SocketException e) {
            DLog.e(e.getMessage(), e);
            response = new ServiceResponse(ERROR_GENERIC_CONNECTIVITY,
                    e.getLocalizedMessage());
            if (callback != null) {
                callback.networkManagerFinishedWithError(requestId, response);
            }
        } catch (SSLPeerUnverifiedException e) {
            DLog.e(e.getMessage(), e);
            response = new ServiceResponse(ERROR_GENERIC_SSL_CERTIFICATE,
                    e.getLocalizedMessage());
            if (callback != null) {
                callback.networkManagerFinishedWithError(requestId, response);
            }
        } catch (Exception e) {
            DLog.e(e.getMessage(), e);
            response = new ServiceResponse(ERROR_GENERIC_EXCEPTION,
                    e.getLocalizedMessage());
            if (callback != null) {
                callback.networkManagerFinishedWithError(requestId, response);
            }
        }

        return response;
    }

    /**
     * Byte-array POST overloads mirror the string ones: raw strings become a StringEntity, pairs
     * become a form entity, and all reach the entity worker.
     */
    public ServiceResponse generic_getByteArrayByPOST(
            final String urlString, final String postContent) {
        return generic_getByteArrayByPOST(urlString, postContent, 0, null);
    }

    public ServiceResponse generic_getByteArrayByPOST(
            final String urlString, final List<NameValuePair> nvps) {
        return generic_getByteArrayByPOST(urlString, nvps, 0, null);
    }

    public ServiceResponse generic_getByteArrayByPOST(
            final String urlString, final HttpEntity entity) {
        return generic_getByteArrayByPOST(urlString, entity, 0, null);
    }

    /**
     * Async byte POSTs run on the same shared pool as every other async call in this class.
     */
    public void generic_getByteArrayByPOST_Async(
            final String urlString, final String postContent, final int requestId,
            final NetworkManagerListener callback) {

        executor.execute(new Runnable() {

            public void run() {
                generic_getByteArrayByPOST(urlString, postContent, requestId,
                        callback);
            }

        });

    }

    public void generic_getByteArrayByPOST_Async(
            final String urlString, final List<NameValuePair> nvps, final int requestId,
            final NetworkManagerListener callback) {

        executor.execute(new Runnable() {

            public void run() {
                generic_getByteArrayByPOST(urlString, nvps, requestId, callback);
            }

        });

    }

    public void generic_getByteArrayByPOST_Async(
            final String urlString, final HttpEntity entity, final int requestId,
            final NetworkManagerListener callback) {

        executor.execute(new Runnable() {

            public void run() {
                generic_getByteArrayByPOST(urlString, entity, requestId,
                        callback);
            }

        });

    }

    /**
     * If the encoding is rejected, the listener gets an error with no started callback before it.
     */
    private ServiceResponse generic_getByteArrayByPOST(
            final String urlString, final String postContent, final int requestId,
            final NetworkManagerListener callback) {
        ServiceResponse serviceResponse = null;
        try {
            StringEntity entity = new StringEntity(postContent);
            serviceResponse = generic_getByteArrayByPOST(urlString, entity,
                    requestId, callback);
        } catch (UnsupportedEncodingException e) {
            DLog.e(e.getMessage(), e);
            serviceResponse = new ServiceResponse(
                    ERROR_GENERIC_UNSUPPORTED_ENCODING);
            if (callback != null) {
                callback.networkManagerFinishedWithError(requestId,
                        serviceResponse);
            }
        }

        return serviceResponse;
    }

    private ServiceResponse generic_getByteArrayByPOST(
            final String urlString, final List<NameValuePair> nvps, final int requestId,
            final NetworkManagerListener callback) {

        ServiceResponse serviceResponse = null;
        try {
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps);
            serviceResponse = generic_getByteArrayByPOST(urlString, entity,
                    requestId, callback);
        } catch (UnsupportedEncodingException e) {
            DLog.e(e.getMessage(), e);
            serviceResponse = new ServiceResponse(
                    ERROR_GENERIC_UNSUPPORTED_ENCODING);
            if (callback != null) {
                callback.networkManagerFinishedWithError(requestId,
                        serviceResponse);
            }
        }

        return serviceResponse;
    }

    /**
     * Byte POST worker; it combines the POST request setup with the byte body read of the byte GET
     * worker.
     */
    private ServiceResponse generic_getByteArrayByPOST(
            final String urlString, final HttpEntity entity, final int requestId,
            final NetworkManagerListener callback) {

        ServiceResponse response = null;
        try {

            DLog.i("CALLING URL: " + urlString);

            if ((cm == null) || (params == null)) {
                NetworkManager.init(DEFAULT_BUFFER_SIZE,
                        DEFAULT_TIMEOUT_CONNECTION, DEFAULT_TIMEOUT_SOCKET);
            }

            if (callback != null) {
                callback.networkManagerStarted(requestId);
            }

            HttpClient httpclient = new DefaultHttpClient(cm, params);
            HttpPost httppost = new HttpPost(urlString);
            httppost.setEntity(entity);

            if (stopDownload) {
                response = new ServiceResponse(ERROR_GENERIC_REQUEST_CANCELLED);
                if (callback != null) {
                    callback.networkManagerFinishedWithError(requestId,
                            response);
                }
                return response;
            }

            HttpResponse httpresponse = httpclient.execute(httppost);

            if (stopDownload) {
                httppost.abort();
                response = new ServiceResponse(ERROR_GENERIC_REQUEST_CANCELLED);
                if (callback != null) {
                    callback.networkManagerFinishedWithError(requestId,
                            response);
                }
                return response;
            }

            StatusLine responseStatus = httpresponse.getStatusLine();
            if (responseStatus.getStatusCode() != HttpStatus.SC_OK) {
                DLog.e("Error HTTP requesting: " + urlString);
                EntityUtils.consume(httpresponse.getEntity());
                response = new ServiceResponse(ERROR_GENERIC_HTTP_REQUEST);
                if (callback != null) {
                    callback.networkManagerFinishedWithError(requestId,
                            response);
                }
                return response;
            }

            DataInputStream dis = new DataInputStream(httpresponse.getEntity()
                    .getContent());

            byte[] buffer = null;
            // Same length rule as the byte GET: a positive Content-Length reads into an exact
            // array, and zero or unknown reads byte by byte.
            if (httpresponse.getEntity().getContentLength() > 0) {
                buffer = new byte[(int) httpresponse.getEntity()
                        .getContentLength()];
                dis.readFully(buffer);
                dis.close();
            } else {
                // Unknown length: read byte by byte until end of stream
                int data = 0;
                ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(
                        DEFAULT_BUFFER_SIZE);
                while ((data = dis.read()) != -1) {
                    if (stopDownload) {
                        response = new ServiceResponse(
                                ERROR_GENERIC_REQUEST_CANCELLED);
                        if (callback != null) {
                            callback.networkManagerFinishedWithError(requestId,
                                    response);
                        }
                        dis.close();
                        return response;
                    }
                    byteArrayBuffer.append((byte) data);
                }

                buffer = byteArrayBuffer.toByteArray();
                dis.close();
            }

            // Final cancel check, and the only one on the known-length readFully path after the
            // request is sent.
            if (stopDownload) {
                response = new ServiceResponse(ERROR_GENERIC_REQUEST_CANCELLED);
                if (callback != null) {
                    callback.networkManagerFinishedWithError(requestId,
                            response);
                }
                return response;
            }

            response = new ServiceResponse(OK, buffer);
            if (callback != null) {
                callback.networkManagerFinishedSuccessfully(requestId, response);
            }

        } catch (SocketTimeoutException e) {
            DLog.e(e.getMessage(), e);
            response = new ServiceResponse(ERROR_GENERIC_TIMEOUT,
                    e.getLocalizedMessage());
            if (callback != null) {
                callback.networkManagerFinishedWithError(requestId, response);
            }
        } catch (UnknownHostException e) {
            DLog.e(e.getMessage(), e);
            response = new ServiceResponse(ERROR_GENERIC_CONNECTIVITY,
                    e.getLocalizedMessage());
            if (callback != null) {
                callback.networkManagerFinishedWithError(requestId, response);
            }
        } catch (SocketException e) {
            DLog.e(e.getMessage(), e);
            response = new ServiceResponse(ERROR_GENERIC_CONNECTIVITY,
                    e.getLocalizedMessage());
            if (callback != null) {
                callback.networkManagerFinishedWithError(requestId, response);
            }
        } catch (SSLPeerUnverifiedException e) {
            DLog.e(e.getMessage(), e);
            response = new ServiceResponse(ERROR_GENERIC_SSL_CERTIFICATE,
                    e.getLocalizedMessage());
            if (callback != null) {
                callback.networkManagerFinishedWithError(requestId, response);
            }
        } catch (Exception e) {
            DLog.e(e.getMessage(), e);
            response = new ServiceResponse(ERROR_GENERIC_EXCEPTION,
                    e.getLocalizedMessage());
            if (callback != null) {
                callback.networkManagerFinishedWithError(requestId, response);
            }
        }

        return response;

    }

    /**
     * True as soon as any network reports isAvailable, which means connectivity is possible, not
     * that it is connected. Any failure, including a null context, yields false.
     */
    public static boolean isOnline(final Context context) {
        boolean online = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // Null entries are skipped below; a null array would throw inside the try and give
            // false.
            NetworkInfo[] networks = connectivityManager.getAllNetworkInfo();
            for (NetworkInfo network : networks) {
                if ((network != null) && (network.isAvailable())) {
                    online = true;
                    break;
                }
            }
        } catch (Exception e) {
            DLog.e(e.getMessage(), e);
            online = false;
        }

        return online;

    }

    /**
     * Trace: networks [Wi-Fi, mobile] give 1, since mobile sets 2 only while still disconnected;
     * [mobile, Wi-Fi] give 2 and then 1. Networks of any other type leave the value unchanged, so
     * with only those the result is 0.
     */
    public static int getConnectivityType(final Context context) {
        int connectionType = CONNECTIVITY_TYPE_DISCONNECTED;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] networks = connectivityManager.getAllNetworkInfo();
            for (NetworkInfo network : networks) {
                if (network != null && network.isAvailable()) {

                    // Wi-Fi takes precedence over mobile data
                    if (network.getType() == ConnectivityManager.TYPE_MOBILE
                            && connectionType == CONNECTIVITY_TYPE_DISCONNECTED) {
                        // Set only while nothing has been found yet, so it cannot overwrite a
                        // Wi-Fi result seen earlier.
                        connectionType = CONNECTIVITY_TYPE_3G;
                    } else if (network.getType() == ConnectivityManager.TYPE_WIFI) {
                        // Set unconditionally, so Wi-Fi replaces an earlier mobile result.
                        connectionType = CONNECTIVITY_TYPE_WIFI;
                    }

                }
            }
        } catch (Exception e) {
            // connectionType is not reset here, so a failure midway through the loop returns what
            // was found before it.
            DLog.e(e.getMessage(), e);
        }

        return connectionType;

    }

    /**
     * Sets up the shared pool with the DEFAULT_ values; calling it is optional, since the workers
     * do the same lazily.
     */
    public static void init() {
        NetworkManager
                .init(DEFAULT_BUFFER_SIZE, DEFAULT_TIMEOUT_CONNECTION, DEFAULT_TIMEOUT_SOCKET);
    }

    /**
     * Rebuilds the shared pool and parameters on each call. Requests already running keep the
     * clients built over the previous ones, and new requests pick up the new ones.
     */
    public static void init(int bufferSize, int timeoutConnection,
            int timeoutSocket) {
        // Applies to string readers created after this point.
        BUFFER_SIZE = bufferSize;

        // Only http and https are registered, with 80 and 443 as the ports used when a URL gives
        // none; a URL with any other scheme fails at execute and is reported as
        // ERROR_GENERIC_EXCEPTION.
        SchemeRegistry supportedSchemes = new SchemeRegistry();
        supportedSchemes.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));
        supportedSchemes.register(new Scheme("https", SSLSocketFactory
                .getSocketFactory(), 443));

        params = new BasicHttpParams();
        // Caps the pool at 30 connections in total and 30 per route, so a single host may take the
        // whole pool, and a request beyond the cap waits for a free connection.
        params.setParameter("http.conn-manager.max-total", 30);
        params.setParameter("http.conn-manager.max-per-route",
                new ConnPerRouteBean(30));
        // POST bodies are sent straight away instead of first waiting for a 100 Continue reply.
        params.setParameter("http.protocol.expect-continue", false);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
        HttpConnectionParams.setSoTimeout(params, timeoutSocket);
        // Created last, from the finished params and schemes; the lazy check in the workers tests
        // both cm and params.
        cm = new ThreadSafeClientConnManager(params, supportedSchemes);
    }

    /**
     * Cancels cooperatively: it only sets the flag, and each running worker on this instance ends
     * at its next check with ERROR_GENERIC_REQUEST_CANCELLED, reported through the error callback.
     */
    public void stopDownload() {
        stopDownload = true;
    }

}
