/*
 * Builds Apache HttpClient GET, POST, PUT and DELETE requests from a URL, optional headers and an
 * optional form, entity, JSON or XML body, and hands each request to a runner that reports to an
 * AsyncHandle. Methods without "Async" in the name run the request on the caller's thread through
 * SyncHttpRequest.run. The "Async" methods wrap it in an AsyncHttpRequest and queue it on a shared
 * pool of five threads, so they return before the request runs. getHttpClient lazily builds one
 * shared client, and shutdown and the close methods act on its connection manager. The short
 * overloads only fill in nulls and delegate to the full ones.
 */
package com.talvirex.mobile.socialengine.connection;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class HttpClientManager {
    /**
     * Charset used to turn JSON and XML body text into bytes.
     */
    protected final static String CHARTSET = "UTF-8";
    /**
     * Created once by getHttpClient under the class lock and then reused; nothing in this class
     * sets it back to null.
     */
    private static HttpClient customerHttpClient;
    /**
     * Shared by every Async method. At most five requests run at once, and later ones wait in the
     * fixed pool's unbounded queue.
     */
    private static Executor mExecutor = Executors.newFixedThreadPool(5);

    private HttpClientManager() {
    }

    /**
     * Synchronized so that concurrent first calls build only one client. The thread-safe
     * connection manager lets several threads use that client at the same time.
     */
    public static synchronized HttpClient getHttpClient() {
        if (null == customerHttpClient) {
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
            HttpProtocolParams.setUseExpectContinue(params, true);
            // Each timeout is 30000 ms: waiting for a pooled connection, opening a connection, and
            // waiting for data on the socket.
            ConnManagerParams.setTimeout(params, 30 * 1000);
            HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);// 设置请求超时
            HttpConnectionParams.setSoTimeout(params, 30 * 1000); // 设置读取超时

            SchemeRegistry schReg = new SchemeRegistry();
            schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);

            customerHttpClient = new DefaultHttpClient(conMgr, params);
            // The client keeps the params object it was given, so this later write overrides
            // setUseExpectContinue(true) above. Expect-continue therefore ends up off, and bodies
            // are sent at once without waiting for a 100 Continue reply.
            HttpParams httpParams = customerHttpClient.getParams();
            // 设置为false，直接发送保文信息。
            httpParams.setParameter("http.protocol.expect-continue", false);
        }
        return customerHttpClient;
    }

    /**
     * Delegates with null params, so the POST has headers but no body.
     */
    public static void post(String url, Header[] headers, AsyncHandle handle) {
        post(url, handle, headers, null);
    }

    public static void post(String url, AsyncHandle handle, NameValuePair... params) {
        post(url, handle, null, params);
    }

    /**
     * Resolves to the Header[] overload with null headers, giving a POST with neither headers nor
     * body.
     */
    public static void post(String url, AsyncHandle handle) {
        post(url, null, handle);
    }

    public static void postAsync(String url, Header[] headers, AsyncHandle handle) {
        postAsync(url, handle, headers, null);
    }

    public static void postAsync(String url, AsyncHandle handle, NameValuePair... params) {
        postAsync(url, handle, null, params);
    }

    public static void postAsync(String url, AsyncHandle handle) {
        postAsync(url, null, handle);
    }

    /**
     * Runs on the calling thread. An exception thrown while building the form entity or running
     * the request goes to handle.onException instead of propagating. Null params give no body.
     * Params are form-encoded as UTF-8; for example, name "a b" and x "1" become "name=a+b&x=1".
     */
    public static void post(String url, AsyncHandle handle, Header[] headers, NameValuePair[] params) {
        try {
            HttpPost request = new HttpPost(url);
            if (params != null) {
                List<NameValuePair> formParams = new ArrayList<NameValuePair>();
                for (NameValuePair p : params) {
                    formParams.add(p);
                }
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formParams,
                        HTTP.UTF_8);
                request.setEntity(entity);
            }
            if (headers != null) {
                for (Header header : headers) {
                    request.addHeader(header);
                }
            }
            new SyncHttpRequest(request, handle).run();
        } catch (Exception e) {
            handle.onException(e);
        }
    }

    /**
     * 通用POST请求，能够发送JSON类型的BODY.
     *
     * @param url
     * @param handle
     * @param headers
     * @param jsonBody
     */
    public static void postAsyncWithJsonBody(String url,AsyncHandle handle, Header[] headers, String jsonBody) {
        try {
            HttpPost request = new HttpPost(url);
            AsyncHttpRequest asyncRequest = null;
            ByteArrayEntity entity = null;
            try {
                // A null or empty body still gets an empty entity, so the POST always carries a
                // body. Non-empty text is encoded as UTF-8 bytes.
                if (jsonBody != null && jsonBody.length() > 0) {
                    entity = new ByteArrayEntity(jsonBody.getBytes(CHARTSET));
                } else {
                    entity = new ByteArrayEntity("".getBytes());
                }
            } catch (Exception e) {
            }
            request.setEntity(entity);
            if(headers != null){
                for (Header header : headers) {
                    request.addHeader(header);
                }
            }
            // Added after the caller's headers. addHeader appends rather than replaces, so a
            // Content-Type from the caller is kept and the request carries both.
            request.addHeader("Content-Type","application/json;charset=utf-8");
            asyncRequest = new AsyncHttpRequest(request, handle);
            // Returns once the request is queued. Only exceptions raised before this point, such
            // as an invalid URL in new HttpPost, reach handle.onException from this method, and
            // they do so on the caller's thread.
            mExecutor.execute(asyncRequest);
        } catch (Exception e) {
            handle.onException(e);
        }
    }


    public static void postAsyncWithXml(String url,AsyncHandle handle, Header[] headers, String doc) {
        try {
            HttpPost request = new HttpPost(url);
            // A fixed browser User-Agent is set first, ahead of any caller headers, on every XML
            // request.
            request.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/29.0.1547.66 Safari/537.36");
            AsyncHttpRequest asyncRequest = null;
            ByteArrayEntity entity = null;
            try {
                if (doc != null && doc.length() > 0) {
                    entity = new ByteArrayEntity(doc.getBytes(CHARTSET));
                } else {
                    entity = new ByteArrayEntity("".getBytes());
                }
            } catch (Exception e) {
            }
            request.setEntity(entity);
            if(headers != null){
                for (Header header : headers) {
                    request.addHeader(header);
                }
            }
            // As in the JSON variant, the XML content type is appended after the caller's headers
            // rather than replacing one.
            request.addHeader("Content-Type","application/xml;charset=utf-8");
            asyncRequest = new AsyncHttpRequest(request, handle);
            mExecutor.execute(asyncRequest);
        } catch (Exception e) {
            handle.onException(e);
        }
    }

    /**
     * The queued counterpart of the form POST. Body and header rules are the same, but the request
     * runs later on the pool. Only failures before queuing reach onException from here.
     */
    public static void postAsync(String url, AsyncHandle handle, Header[] headers, NameValuePair[] params) {
        try {
            HttpPost request = new HttpPost(url);
            AsyncHttpRequest asyncRequest = null;

            if (params != null) {
                List<NameValuePair> formParams = new ArrayList<NameValuePair>();
                for (NameValuePair p : params) {
                    formParams.add(p);
                }
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formParams,
                        HTTP.UTF_8);
                request.setEntity(entity);
            }
            if (headers != null) {
                for (Header header : headers) {
                    request.addHeader(header);
                }
            }
            asyncRequest = new AsyncHttpRequest(request, handle);
            mExecutor.execute(asyncRequest);
        } catch (Exception e) {
            handle.onException(e);
        }
    }

    /**
     * Sends the given entity unchanged, for example a prepared upload body; a null entity gives a
     * POST without a body.
     */
    public static void post(String url, Header[] headers, HttpEntity entity,
                            AsyncHandle handle) {
        try {
            HttpPost request = new HttpPost(url);
            if (entity != null) {
                request.setEntity(entity);
            }
            if (headers != null) {
                for (Header header : headers) {
                    request.addHeader(header);
                }
            }
            new SyncHttpRequest(request, handle).run();
        } catch (Exception e) {
            handle.onException(e);
        }
    }

    public static void postAsync(String url, Header[] headers,
                                 HttpEntity entity, AsyncHandle handle) {
        try {
            HttpPost request = new HttpPost(url);
            if (entity != null) {
                request.setEntity(entity);
            }
            if (headers != null) {
                for (Header header : headers) {
                    request.addHeader(header);
                }
            }
            AsyncHttpRequest asyncRequest = new AsyncHttpRequest(request, handle);
            mExecutor.execute(asyncRequest);
        } catch (Exception e) {
            handle.onException(e);
        }
    }

    public static void get(String url, AsyncHandle handle) {
        get(url, null, null, handle);
    }

    public static void get(String url, HttpParams[] params, AsyncHandle handle) {
        get(url, null, params, handle);
    }

    public static void getAsync(String url, AsyncHandle handle) {
        getAsync(url, null, null, handle);
    }

    public static void getAsync(String url, HttpParams[] params,
                                AsyncHandle handle) {
        getAsync(url, null, params, handle);
    }

    /**
     * Unlike the POST methods, there is no try/catch here. An invalid URL makes new HttpGet throw
     * to the caller instead of reaching the handle.
     */
    public static void get(String url, Header[] headers, HttpParams[] params,
                           AsyncHandle handle) {
        HttpUriRequest request = new HttpGet(url);
        if (params != null) {
            for (HttpParams p : params) {
                // setParams replaces the request's params each time, so with several entries only
                // the last one is in effect.
                request.setParams(p);
            }
        }
        if (headers != null) {
            for (Header header : headers) {
                request.addHeader(header);
            }
        }
        new SyncHttpRequest(request, handle).run();
    }

    public static void getAsync(String url, Header[] headers,
                                HttpParams[] params, AsyncHandle handle) {
        HttpUriRequest request = new HttpGet(url);
        if (params != null) {
            for (HttpParams p : params) {
                request.setParams(p);
            }
        }
        if (headers != null) {
            for (Header header : headers) {
                request.addHeader(header);
            }
        }
        AsyncHttpRequest asyncRequest = new AsyncHttpRequest(request, handle);
        mExecutor.execute(asyncRequest);
    }

    public static void put(String url, Header[] headers, AsyncHandle handle) {
        put(url, handle, headers, null);
    }

    public static void put(String url, AsyncHandle handle,
                           NameValuePair... params) {
        put(url, handle, null, params);
    }

    public static void put(String url, AsyncHandle handle) {
        put(url, null, handle);
    }

    public static void putAsync(String url, Header[] headers, AsyncHandle handle) {
        putAsync(url, handle, headers, null);
    }

    public static void putAsync(String url, AsyncHandle handle,
                                NameValuePair... params) {
        putAsync(url, handle, null, params);
    }

    public static void putAsync(String url, AsyncHandle handle) {
        putAsync(url, null, handle);
    }

    public static void put(String url, AsyncHandle handle, Header[] headers,
                           NameValuePair[] params) {
        try {
            HttpPut request = new HttpPut(url);
            if (params != null) {
                List<NameValuePair> formParams = new ArrayList<NameValuePair>();
                for (NameValuePair p : params) {
                    formParams.add(p);
                }
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formParams,
                        HTTP.UTF_8);
                request.setEntity(entity);
            }
            if (headers != null) {
                for (Header header : headers) {
                    request.addHeader(header);
                }
            }
            new SyncHttpRequest(request, handle).run();
        } catch (Exception e) {
            handle.onException(e);
        }
    }

    /**
     * Also has no try/catch, so exceptions from building the request propagate to the caller.
     */
    public static void put(String url, Header[] headers, HttpEntity entity,
                           AsyncHandle handle) {
        HttpPut request = new HttpPut(url);
        if (entity != null) {
            request.setEntity(entity);
        }
        if (headers != null) {
            for (Header header : headers) {
                request.addHeader(header);
            }
        }
        new SyncHttpRequest(request, handle).run();
    }

    public static void putAsync(String url, AsyncHandle handle,
                                Header[] headers, NameValuePair[] params) {
        try {
            HttpPut request = new HttpPut(url);
            if (params != null) {
                List<NameValuePair> formParams = new ArrayList<NameValuePair>();
                for (NameValuePair p : params) {
                    formParams.add(p);
                }
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formParams,
                        HTTP.UTF_8);
                request.setEntity(entity);
            }
            if (headers != null) {
                for (Header header : headers) {
                    request.addHeader(header);
                }
            }
            AsyncHttpRequest asyncRequest = new AsyncHttpRequest(request, handle);
            mExecutor.execute(asyncRequest);
        } catch (Exception e) {
            handle.onException(e);
        }
    }

    public static void putAsync(String url, Header[] headers,
                                HttpEntity entity, AsyncHandle handle) {

        HttpPut request = new HttpPut(url);
        if (entity != null) {
            request.setEntity(entity);
        }
        if (headers != null) {

            for (Header header : headers) {
                request.addHeader(header);
            }
        }
        AsyncHttpRequest asyncRequest = new AsyncHttpRequest(request, handle);
        mExecutor.execute(asyncRequest);
    }

    public static void delete(String url, AsyncHandle handle) {
        delete(url, null, null, handle);
    }

    public static void delete(String url, HttpParams[] params, AsyncHandle handle) {
        delete(url, null, params, handle);
    }

    public static void deleteAsync(String url, AsyncHandle handle) {
        deleteAsync(url, null, null, handle);
    }

    public static void deleteAsync(String url, HttpParams[] params, AsyncHandle handle) {
        deleteAsync(url, null, params, handle);
    }

    /**
     * Same structure as get: params are replaced on each iteration, and exceptions from building
     * the request propagate to the caller.
     */
    public static void delete(String url, Header[] headers, HttpParams[] params,
                              AsyncHandle handle) {
        HttpUriRequest request = new HttpDelete(url);
        if (params != null) {
            for (HttpParams p : params) {
                request.setParams(p);
            }
        }
        if (headers != null) {
            for (Header header : headers) {
                request.addHeader(header);
            }
        }
        new SyncHttpRequest(request, handle).run();
    }

    public static void deleteAsync(String url, Header[] headers,
                                   HttpParams[] params, AsyncHandle handle) {
        HttpUriRequest request = new HttpDelete(url);
        if (params != null) {
            for (HttpParams p : params) {
                request.setParams(p);
            }
        }
        if (headers != null) {
            for (Header header : headers) {
                request.addHeader(header);
            }
        }
        AsyncHttpRequest asyncRequest = new AsyncHttpRequest(request, handle);
        mExecutor.execute(asyncRequest);
    }

    /**
     * Shuts down the shared client's connection manager. customerHttpClient is kept, so later
     * getHttpClient calls return this same client with its connection manager shut down.
     */
    public static void shutdown() {
        getHttpClient().getConnectionManager().shutdown();
    }

    /**
     * Closes pooled connections whose keep-alive time has run out.
     */
    public static void closeExpiredConnections() {
        getHttpClient().getConnectionManager().closeExpiredConnections();
    }

    /**
     * Closes pooled connections that have been idle longer than idletime in tunit, for example 30
     * with TimeUnit.SECONDS.
     */
    public static void closeIdleConnections(long idletime, TimeUnit tunit) {
        getHttpClient().getConnectionManager().closeIdleConnections(idletime,
                tunit);
    }
}
