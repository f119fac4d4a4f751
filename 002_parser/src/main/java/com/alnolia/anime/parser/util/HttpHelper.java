/*
 * Fetches web content over HTTP, mostly as text. fetch, and get which calls it with no parameters,
 * open the response through openStream, which builds a new DefaultHttpClient per call with 6000 ms
 * connect and read timeouts and a fixed browser user agent, then hands back the body wrapped in
 * ClientStream so closing it also shuts that client down. getText takes a separate route through
 * java.net.URL with a caller-chosen charset. Failures are printed or swallowed and show up as a
 * null result, or for getText a partial or empty one.
 */
package com.alnolia.anime.parser.util;

import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * HTTP辅助类
 * 
 */
public class HttpHelper
{
    /**
     * Returns the whole body as a string, or null on any failure or non-200 status.
     */
    public static String get(String url)
    {
        return fetch(url, new HashMap<String, String>(), "GET");
    }

    /**
     * Reads with the given charset and appends a newline after every line, including the last; any
     * error yields whatever was read so far, possibly "". The reader is closed either way.
     */
    public static String getText(String url, String encoding)
    {
        URL u = null;
        try {
            u = new URL(url);
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        }
        BufferedReader reader = null;
        try {
            // A malformed URL leaves u null and an open failure leaves reader null; both fall
            // through to an empty result.
            if (u != null)
                reader = new BufferedReader(new InputStreamReader(u.openStream(), encoding));
        } catch (IOException e) {
            e.printStackTrace();
        }
        StringBuilder out = new StringBuilder();
        String line;
        try {
            if (reader != null)
                while ((line = reader.readLine()) != null) {
                    out.append(line + "\n");
                }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(reader);
        }

        return out.toString();
    }

    /**
     * params become form fields for "POST" and query parameters for any other method; commons-io
     * copies the body using the platform default charset.
     */
    public static String fetch(String url, HashMap<String, String> params, String method)
    {
        String s = null;
        InputStream is = openStream(url, params, method);
        if (is != null) {
            StringWriter writer = new StringWriter();
            try {
                // A read error is swallowed and the result stays null; the stream is closed
                // either way, which also shuts down its client.
                IOUtils.copy(is, writer);
                s = writer.toString();
            } catch (IOException ignore) {

            } finally {
                IOUtils.closeQuietly(is);
            }
        }

        return s;
    }

    /** A response body whose closing also shuts down the per-call client that fetched it. */
    private static class ClientStream extends FilterInputStream
    {
        /**
         * Owned by this stream; once the stream is returned, closing it is what shuts this client
         * down.
         */
        private final HttpClient client;

        ClientStream(InputStream in, HttpClient client)
        {
            super(in);
            this.client = client;
        }

        @Override
        public void close() throws IOException
        {
            // The client is shut down even if closing the wrapped stream throws.
            try {
                super.close();
            } finally {
                client.getConnectionManager().shutdown();
            }
        }
    }

    private static InputStream openStream(String url, HashMap<String, String> params, String method)
    {
        HttpClient client = null;
        try {
            HttpParams headerParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(headerParams, 6000);
            HttpConnectionParams.setSoTimeout(headerParams, 6000);
            HttpProtocolParams.setUserAgent(headerParams,
                    "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/35.0.1916.114 Safari/537.36");
            HttpResponse response = null;
            // The method name is compared exactly, so only "POST" posts; "post" or anything else
            // is sent as a GET.
            if (method.equals("POST")) {
                List<NameValuePair> nvpList = new ArrayList<NameValuePair>();
                for (Map.Entry<String, String> entry : params.entrySet())
                    nvpList.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                HttpPost httpPost = new HttpPost(url);
                httpPost.setEntity(new UrlEncodedFormEntity(nvpList, "UTF-8"));
                client = new DefaultHttpClient(headerParams);
                response = client.execute(httpPost);
            } else {
                int index = 1;
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (index == 1) {
                        if (url.indexOf("?") == -1) {
                            url += "?";
                        } else {
                            url += "&";
                        }
                    } else {
                        url += "&";
                    }
                    url += entry.getKey() + "=" + entry.getValue();
                    index++;
                }
                HttpGet httpGet = new HttpGet(url);
                // Gzip and deflate are requested, and a Content-Encoding of either is unwrapped
                // below.
                httpGet.setHeader("Accept-Encoding", "gzip,deflate");
                client = new DefaultHttpClient(headerParams);
                response = client.execute(httpGet);
            }
            // Any status other than 200 returns null without reading the body, and shuts down the
            // client.
            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    // The Content-Encoding value is compared exactly, so only lowercase "gzip" or
                    // "deflate" is unwrapped; any other value passes the body through as is.
                    Header encodingHeader = entity.getContentEncoding();
                    // 判断是否是gzip压缩
                    if ((encodingHeader != null) && encodingHeader.getValue().equals("gzip")) {
                        return new ClientStream(new GZIPInputStream(entity.getContent()), client);
                    } else if ((encodingHeader != null) && encodingHeader.getValue().equals("deflate")) {
                        return new ClientStream(new InflaterInputStream(entity.getContent()), client);
                    } else {
                        return new ClientStream(entity.getContent(), client);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // Also reached after a caught exception or a 200 with no entity; client is null only when
        // the failure came before it was built, such as a URL rejected by HttpGet or HttpPost.
        if (client != null) {
            client.getConnectionManager().shutdown();
        }
        return null;
    }
}
