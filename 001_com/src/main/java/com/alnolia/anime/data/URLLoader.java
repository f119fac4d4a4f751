/*
 * Fetches HTTP resources with Apache HttpClient and turns the bodies into objects with Gson. Each
 * loadObject or loadJsonpResponse call first calls a load method, which runs a GET that carries
 * the stored cookie, or a form POST, through httpDo; it then copies the returned stream into a
 * string and closes it. getJsonString strips a callback(...) wrapper before Gson parses the text.
 * A non-200 status, an I/O error or bad JSON is logged and becomes null; only an API version
 * mismatch in the Response-based overloads throws.
 */
package com.alnolia.anime.data;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.alnolia.logging.Logger;
import com.alnolia.anime.error.AppRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class URLLoader {
    
    private static final Logger LOG = Logger.getLogger(URLLoader.class);

    /**
     * The exact string a Response's apiVersion must equal; any other value, null included, makes
     * the Response-based loadObject overloads throw.
     */
    private static final String API_VERSION = "1.0";
    
    private final Gson mGson = new Gson();
    /**
     * Milliseconds allowed to open a connection; SO_TIMEOUT is the milliseconds allowed to wait
     * for data. getClient applies both.
     */
    static final private int CONNECTION_TIMEOUT = 4000;
    static final private int SO_TIMEOUT = 6000;
    /**
     * Cookie header value, sent only on GETs made through load(String); null or empty sends no
     * Cookie header.
     */
    private String mCookie = null;
    /**
     * Key in a POST params map: if its value is an HttpEntity it is sent as the body as is,
     * instead of the params being encoded as a form.
     */
    public static final String POST_ENTITY = "%entity";

    public URLLoader() {}

    public <T> T loadObject(URLRequest request, Class<T> clazz) {
        return loadObject(request.toString(), clazz);
    }

    public <T> T loadObject(URLRequest request, Type type) {
        return loadObject(request.toString(), type);
    }

    public Object loadJsonpResponse(URLRequest request, Type type) {
        return loadJsonpResponse(request.toString(), type);
    }

    /**
     * Parses the whole body into clazz with no version check. It returns null when loading fails,
     * since Gson yields null for null or empty text, and also when the JSON is invalid.
     */
    public <T> T loadObject(String address, Class<T> clazz) {
        String json = load(address);
        json = getJsonString(json);
        T object = null;
        try {
            object = mGson.fromJson(json, clazz);
        } catch (JsonSyntaxException e) {
            LOG.info("invalid json. err={}", e.toString());
        }
        return object;
    }

    /**
     * type must describe Response or a subclass, because the result is assigned to a Response;
     * only its data field is returned, and only after the apiVersion check.
     */
    @SuppressWarnings("unchecked")
    public <T> T loadObject(String address, Type type) {
        String json = load(address);
        json = getJsonString(json);
        Response response = null;
        try {
            response = mGson.fromJson(json, type);
        } catch (JsonSyntaxException e) {
            LOG.info("invalid json. err={}", e.toString());
        }
        if (null != response) {
            // A null response, from a failed load or bad JSON, skips the check and yields null; a
            // parsed response with another version throws instead of returning data.
            if (!isCompatibleApiVersion(response.apiVersion)) {
                throw new AppRuntimeException();
            }
        }
        return null != response ? (T) response.data : null;
    }
    
    /**
     * Works like the GET overload above, but the body comes from a form POST built from params,
     * which must not be null.
     */
    @SuppressWarnings("unchecked")
    public <T> T loadObject(String address, Type type, Map<String, Object> params) {
        String json = load(address, params);
        json = getJsonString(json);
        Response response = null;
        try {
            response = mGson.fromJson(json, type);
        } catch (JsonSyntaxException e) {
            LOG.info("invalid json. err={}", e.toString());
        }
        if (null != response) {
            if (!isCompatibleApiVersion(response.apiVersion)) {
                throw new AppRuntimeException();
            }
        }
        return null != response ? (T) response.data : null;
    }

    /**
     * Returns data only when returnCode is 0; any other code, a failed load or invalid JSON gives
     * null. type must describe JsonpResponse or a subclass.
     */
    public Object loadJsonpResponse(String address, Type type) {
        String json = load(address);
        json = getJsonString(json);
        JsonpResponse response = null;
        try {
            response = mGson.fromJson(json, type);
        } catch (JsonSyntaxException e) {
            LOG.info("invalid json. err={}", e.toString());
        }
        if (response != null && response.returnCode == 0) {
            return response.data;
        }
        return null;
    }

    /**
     * GETs address with mCookie and reads the whole body into a string with the platform default
     * charset; it returns null on a non-200 status, a missing entity or an I/O error.
     */
    public String load(String address) {
        LOG.debug("{}, load {}.", this, address);
        String data = null;
        InputStream is = getStreamFromUrl(address);
        if (null != is) {
            StringWriter writer = new StringWriter();
            try {
                IOUtils.copy(is, writer);
                data = writer.toString();
            } catch (IOException e) {
                LOG.info("load failed. err={}", e.toString());
            } finally {
                IOUtils.closeQuietly(is);
            }
        }
        LOG.debug("data: {}", data);
        return data;
    }
    
    /**
     * The cookie is not sent on this path. The headers map is new on each call, so httpPost always
     * adds the form Content-Type to it.
     */
    public String load(String address, Map<String, Object> params) {
        LOG.debug("{}, load {}.", this, address);
        String data = null;
        Map<String,String> headers = new HashMap<String,String>();
        headers.put("Accept-Encoding", "gzip,deflate");
        InputStream is = httpPost(address,headers,params);
        if (null != is) {
            StringWriter writer = new StringWriter();
            try {
                IOUtils.copy(is, writer);
                data = writer.toString();
            } catch (IOException e) {
                LOG.info("load failed. err={}", e.toString());
            } finally {
                IOUtils.closeQuietly(is);
            }
        }
        LOG.debug("data: {}", data);
        return data;
    }
    
    /**
     * Unwraps a JSONP body: for example callback({"a":1}) becomes {"a":1}. Only the literal name
     * callback matches, with whitespace allowed around it, and DOTALL lets the payload span lines;
     * any other text, null or empty, is returned unchanged.
     */
    private String getJsonString(String jsonString) {
        if (!TextUtils.isEmpty(jsonString)) {
            /* match 'callback(jsondata)'  */ 
            String exp = "^\\s*callback\\s*\\((.*)\\s*\\)\\s*$";
            Pattern pattern = Pattern.compile(exp, Pattern.DOTALL);
            Matcher matcher = pattern.matcher(jsonString);
            if (matcher.find() && matcher.groupCount() > 0) {
                jsonString = matcher.group(1);
            }
        }
        return jsonString;
    }

    public void setCookie(String cookie) {
        this.mCookie = cookie;
    }

    private boolean isCompatibleApiVersion(String apiVersion) {
        return API_VERSION.equals(apiVersion);
    }

    private InputStream getStreamFromUrl(String address) {
        return httpGet(address, mCookie);
    }

    /**
     * A GET that needs no instance. It sends cookie if non-empty and returns the body stream,
     * gunzipped when the server reports gzip, or null on a non-200 status, no entity, or an I/O or
     * state error. The caller must close the stream.
     */
    public static InputStream getStreamFromUrl(String address, String cookie) {
        InputStream is = null;
        try {
            HttpGet httpRequest = new HttpGet(address);
            httpRequest.setHeader("Accept-Encoding", "gzip,deflate");
            if (!TextUtils.isEmpty(cookie)) {
                httpRequest.setHeader("Cookie", cookie);
            }
            HttpClient httpClient = getClient();
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                LOG.warn("Request HTTP resource failed. StatusCode={} Url={}", statusCode, address);
                // No stream is handed back on this path, so the client's connection manager is
                // shut down here.
                httpClient.getConnectionManager().shutdown();
                return null;
            }

            HttpEntity entity = httpResponse.getEntity();
            if (entity != null) {
                Header contentEncoding = entity.getContentEncoding();
                // Only a Content-Encoding of exactly gzip is unwrapped; any other value, or none,
                // returns the raw content stream.
                if (contentEncoding != null && contentEncoding.getValue().equals("gzip")) {
                    is = new GZIPInputStream(entity.getContent());
                } else {
                    is = entity.getContent();
                }
            }
        } catch (IOException e) {
            LOG.info("Request HTTP resource failed. err={}", e.toString());
        } catch (IllegalStateException ise) {
            LOG.warn("Request HTTP resource failed. url={} err={}", address, ise.toString());
        }

        return is;
    }

    private InputStream httpGet(String address, String cookie) {
        HttpGet httpRequest = new HttpGet(address);
        httpRequest.setHeader("Accept-Encoding", "gzip,deflate");
        if (!TextUtils.isEmpty(cookie)) {
            httpRequest.setHeader("Cookie", cookie);
        }
        return httpDo(httpRequest, address, null);
    }

    /**
     * A POST_ENTITY HttpEntity is used as the body as is. Otherwise each non-null param becomes a
     * form pair through toString(), so {id=5, q=null} encodes as id=5, and the pairs are UTF-8
     * form-encoded.
     */
    private InputStream httpPost(String address, Map<String, String> headers, Map<String, Object> params) {
        HttpPost httpRequest = new HttpPost(address);
        HttpEntity entity = null;
        Object entityObject = params.get(POST_ENTITY);
        if (!(entityObject instanceof HttpEntity)) {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            for (Map.Entry<String, Object> e : params.entrySet()) {
                Object value = e.getValue();
                if (value != null) {
                    LOG.trace("param=" + e.getKey() + ":" + value.toString());
                    nameValuePairs.add(new BasicNameValuePair(e.getKey(), value.toString()));
                }
            }
            try {
                entity = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
            } catch (UnsupportedEncodingException e1) {
                // If encoding fails, the request is still sent, with no body.
                entity = null;
                LOG.info("UnsupportedEncodingException err={}", e1.toString());
            }
        }
        else {
            entity = (HttpEntity)entityObject;
        }
        // Adds the form Content-Type only when the caller gave none, even when a POST_ENTITY body
        // is used.
        if (headers!=null&&!headers.containsKey("Content-Type")) {
            headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        }
        httpRequest.setEntity(entity);
        return httpDo(httpRequest, address, headers);
    }

    /**
     * Runs both GET and POST. It copies headers onto the request with addHeader, runs it on a new
     * client, and returns the body stream or null; on success the stream stays open for the caller
     * to close.
     */
    private InputStream httpDo(HttpUriRequest httpRequest, String address,
            Map<String, String> headers) {
        InputStream is = null;
        if (headers != null) {
            Iterator it = headers.keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                String value = headers.get(key);
                httpRequest.addHeader(key, value);
            }
        }

        HttpClient httpClient = getClient();
        try {
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            LOG.debug("this={}, response code={}", this, statusCode);
            if (statusCode != HttpStatus.SC_OK) {
                LOG.warn("Request HTTP resource failed. StatusCode={} Url={}", statusCode, address);
                httpClient.getConnectionManager().shutdown();
                return null;
            }

            HttpEntity entity = httpResponse.getEntity();
            if (null != entity) {
                Header contentEncoding = entity.getContentEncoding();
                if (contentEncoding != null && contentEncoding.getValue().equals("gzip")) {
                    is = new GZIPInputStream(entity.getContent());
                } else {
                    is = entity.getContent();
                }
            }
        } catch (IOException e) {
            LOG.warn("Request HTTP resource failed. {}, err={}", this, e.toString());
        } catch (IllegalStateException ise) {
            LOG.warn("Request HTTP resource failed. url={} err={}", address, ise.toString());
        }
        return is;
    }

    /**
     * Builds a new client on each call, so no connections or cookie store carry over between
     * requests: 4000 ms connect and 6000 ms socket timeouts, and an 8192-byte socket buffer.
     */
    private static DefaultHttpClient getClient() {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        return new DefaultHttpClient(params);
    }
    
}
