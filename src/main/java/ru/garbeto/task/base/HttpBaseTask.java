/*
 * Runs one HTTP request per task on an AsyncTask background thread, then hands the result or the
 * caught exception to a listener on the main thread. doInBackground takes the URL from the first
 * argument. getData builds the subclass request through getRequest, adds session headers from
 * Settings, executes the request and reads the body into a string, which transformAsyncResult
 * turns into T. Failures in getData are stored in the exception field instead of being thrown, and
 * onPostExecute checks that field to pick the success or the failure callback. Each task instance
 * builds its own connection manager and client in the constructor.
 */
package ru.garbeto.task.base;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import ru.garbeto.task.listener.TaskListener;
import ru.garbeto.util.Commons;
import ru.garbeto.util.Settings;
import ru.garbeto.util.Utils;

/**
 * Base task for all Http Requests
   T - result of AsyncTask
 */
public abstract class HttpBaseTask<T> extends AsyncTask<Object, Void, T> {
    /**
     * Set by getData on any failure; onPostExecute reports failure whenever it is non-null, even
     * if transformAsyncResult still returned a value.
     */
    protected Exception exception;
    /**
     * Raw body of the last request; stays null when the request failed.
     */
    protected String stringResponse;
    /**
     * Taken from the first execute argument, so listeners and subclasses can tell which endpoint
     * was called (CountsTask compares it).
     */
    protected String url;
    protected Context context;
    /**
     * Copied onto every request in getData; the three session headers are put again on each call,
     * so they replace earlier values with the same name.
     */
    private Map<String, String> headers = new HashMap<String, String>();
    private HttpParams params;
    private ClientConnectionManager connectionManager;
    protected DefaultHttpClient httpClient;
    /**
     * May be null, in which case onPostExecute reports nothing.
     */
    protected TaskListener<T> taskListener;

    public HttpBaseTask(Context context, TaskListener<T> listener) {
        this.context = context;
        this.taskListener = listener;
        // sets up parameters
        params = new BasicHttpParams();
        // Expect-continue is turned off so request bodies go out at once instead of waiting for a
        // 100 response; pooled connections are stale-checked before reuse, with at most 20 per
        // route.
        params.setBooleanParameter("http.protocol.expect-continue", false);
        params.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(20));
        params.setParameter("http.protocol.expect-continue", false);
        params.setBooleanParameter("http.connection.stalecheck", true);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();
        // The browser-compatible verifier accepts a wildcard certificate for subdomains at any
        // depth.
        factory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        schemeRegistry.register(new
                Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new
                Scheme("https", factory, 443));

        connectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
        httpClient = new DefaultHttpClient(connectionManager, params);
    }

    /**
     * Converts the response string into the task result.
     */
    protected abstract T transformAsyncResult(String response);

    /**
     * Returns an HttpRequest (e.g HttpGet, HttpPost, ...)
     */
    protected abstract HttpUriRequest getRequest(String url) throws UnsupportedEncodingException;

    @Override
    protected T doInBackground(Object... params) {
        // Only the first argument is used; toString lets callers pass any object, and an empty
        // argument list throws here.
        url = params[0].toString();
        // executes the http request (e.g.)
        String response = getData(url);
        // converts the response into the result
        return transformAsyncResult(response);
    }

    protected String getData(String url) {
        Log.d("Garbeto", "Loading url: " + url);
        try {
            // Commons.toSite maps the given url to the one actually requested; the subclass
            // decides the method and body.
            HttpUriRequest request = getRequest(Commons.toSite(url));
            // The stored sid and uid are sent both as one cookie and as two custom headers, e.g.
            // sid "a" and uid "b" give "sid=a;uid=b;".
            String sid = Settings.getString(Settings.COOKIE_SID);
            String uid = Settings.getString(Settings.COOKIE_UID);
            addHeader("Cookie","sid=" + sid + ";uid=" + uid + ";");
            addHeader("X-Futuware-SID", sid);
            addHeader("X-Futuware-UID", uid);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet())
                    request.addHeader(header.getKey(), header.getValue());
            }
            // executes the http request (e.g. get, post, delete)
            HttpResponse httpResponse = httpClient.execute(request);
            Log.d("Garbeto", "RESPONSE CODE = " + httpResponse.getStatusLine().getStatusCode());
            // A response with no entity throws here and is handled like any other failure below.
            stringResponse = convertStreamToString(httpResponse.getEntity().getContent());
            Log.d("Garbeto", "RESPONSE BODY = " + stringResponse);
            return stringResponse;
        } catch (Exception err) {
            // The exception is kept, not rethrown, so onPostExecute on the main thread can route
            // it to onTaskFailed; the null returned still reaches transformAsyncResult, so
            // subclasses must accept a null response.
            this.exception = err;
            err.printStackTrace();
            Log.e("Garbeto", "Error on execute http request", err);
            Utils.writeErrorMessage(err.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(T result) {
        if (taskListener != null) {
            if (exception == null) {
                taskListener.onTaskComplete(result);
            } else {
                taskListener.onTaskFailed(exception);
            }
        }
    }

    public void addHeader(String name, String value) {
        this.headers.put(name, value);
    }

    public void setTaskListener(TaskListener<T> taskListener) {
        this.taskListener = taskListener;
    }

    /**
     * Help To Convert Response into understood String
     */
    protected String convertStreamToString(InputStream is) {
        // A null stream gives null rather than an empty string.
        if (is == null) return null;
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            // readLine drops line endings, so lines are joined with no separator ("a\nb" becomes
            // "ab"); an IOException partway returns what was read so far, and decoding uses the
            // platform default charset.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

}
