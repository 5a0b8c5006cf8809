package com.valdelia.android.util;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONObject;

/**
 * Request helpers built on HttpURLConnection, except post(), which uses OkHttp. Failures are not
 * thrown. They are reported through the returned HTTPResponseObject, whose statusCode stays 0 when
 * no status could be read.
 */
public class HTTPConnection {

    private static final String TAG = "HTTPConnection";

    /**
     * Values for the type argument of connect(). GET is the HttpURLConnection default, so it never
     * sets a method explicitly.
     */
    public static final int TYPE_GET = 0;
    public static final int TYPE_POST = 1;
    public static final int TYPE_PUT = 2;
    public static final int TYPE_DELETE = 3;

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Progress is a whole percentage of bytes read against the reported content length, called
     * once per buffer read.
     */
    public interface HTTPConnectionListener {
        public abstract void downloadProgress(int progress, HTTPResponseObject responseObject);
    }

    /**
     * Post multipart
     *
     * @param url          posted URL
     * @param params       posted params
     * @param headers      posted header info
     * @param requestEntity posted multiPart request entity
     * @return response content
     */
    public HTTPResponseObject multiPost(String url, Map<String, String> params, Map<String, String> headers, MultipartEntity requestEntity) {
        // Because an entity is passed, params go into the query string rather than the body.
        return connect(url, params, headers, requestEntity, null, TYPE_POST);
    }

    /**
     * Post string content
     *
     * @param url          posted URL
     * @param params       posted params
     * @param headers      posted header info
     * @param content      posted data
     * @return response content
     */
    public HTTPResponseObject postData(String url, Map<String, String> params, Map<String, String> headers, String content) {
        // Because a text body is passed, params go into the query string and content is written as
        // the body.
        return connect(url, params, headers, null, content, TYPE_POST);
    }

    /**
     * Get/Post URL
     *
     * @param url          get/post URL
     * @param params       get/post params
     * @param headers      get/post header info
     * @param type         get/post type
     * @return response content
     */
    public HTTPResponseObject connect(String url, Map<String, String> params, Map<String, String> headers, int type) {
        // With no entity, POST and PUT send params form-style in the body, while GET and DELETE
        // append them to the URL.
        return connect(url, params, headers, null, null, type);
    }

    /**
     * Makes a call to post using OkHttp library.
     *
     * @param url     posted URL
     * @param headers information passed as headers.
     * @param content The actual body that will be posted
     * @return a HTTPResponseObject with information about the request and response.
     */
    public HTTPResponseObject post(String url, Map<String, String> headers, String content) {

        HTTPResponseObject res = new HTTPResponseObject();

        // Each call builds its own client, so these settings apply only to this one request.
        OkHttpClient client = new OkHttpClient();

        try {
            // With retry off, a failed connect ends as an exception rather than a second attempt.
            client.setRetryOnConnectionFailure(false);
            client.setConnectTimeout(30, TimeUnit.SECONDS);
            client.setWriteTimeout(30, TimeUnit.SECONDS);
            client.setReadTimeout(30, TimeUnit.SECONDS);

            Request.Builder builder = new Request.Builder();
            builder.url(url);

            if (null != headers && headers.size() > 0) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    builder.addHeader(entry.getKey(), entry.getValue());
                }
            }

            // The body is always labelled application/json; charset=utf-8, whatever content holds.
            RequestBody body = RequestBody.create(JSON, content);
            Request request = builder.post(body).build();

            printRequest(request);

            Response response = client.newCall(request).execute();

            saveResponse(res, response);
            printResponse(url, res);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Logs the request and its headers.
     *
     * @param req the Request object.
     */
    private void printRequest(Request req) {
        DebugLog.d(TAG, "request        : " + req.toString());
        DebugLog.v(TAG, "request-headers: " + req.headers().toString());
    }

    /**
     * Saves the Okhttp Response object to our HTTPResponseObject
     * @param res our own HTTPResponseObject
     * @param response the Response object from okhttp.
     */
    private void saveResponse(HTTPResponseObject res, Response response) {
        res.statusCode = response.code();
        final ResponseBody body;

        try {
            body = response.body();
            if (null != body) {
                // OkHttp reports -1 when the length is unknown, and the cast keeps only the int
                // range.
                res.contentLength = (int) response.body().contentLength();
                // string() reads the whole body into memory. A body can be read only once.
                res.response = response.body().string();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logging errors are swallowed so they never change what post() returns.
     */
    private void printResponse(String url, HTTPResponseObject res) {
        try {
            DebugLog.d(TAG, "response-status-code: " + res.statusCode + " -- post: " + url);
            DebugLog.v(TAG, "response            : " + res.response);
        } catch (Exception e) {
            // Do nothing
        }
    }

    /**
     * Send connection message: GET,POST,PUT,DELETE
     *
     * @param url                   request url
     * @param params                request parameters
     * @param headers               request header info
     * @param multipartRequestEntity multiPart request entity
     * @param textRequestEntity     text request entity
     * @param type                  connection type
     * @return response content
     */
    public HTTPResponseObject connect(String url, Map<String, String> params, Map<String, String> headers, MultipartEntity multipartRequestEntity, String textRequestEntity, int type) {
        HTTPResponseObject res = new HTTPResponseObject();
        HttpURLConnection conn = null;
        String text_url = url;
        String httpType = "http ";

        try {
            // POST or PUT with no entity carries params in the body. Every other case appends them
            // to the URL, e.g. GET with {a=1, b=x y} gives "url?a=1&b=x%20y". A null or empty map
            // still adds a bare "?".
            if ((TYPE_POST == type || TYPE_PUT == type) && null == multipartRequestEntity && null == textRequestEntity) {
                // params are sent in the request body
            } else {
                text_url = text_url + "?" + convertMapToString(params, false);
                // Only spaces are escaped here, since params are joined unencoded.
                text_url = text_url.replace(" ", "%20");
            }

            URL myurl = new URL(text_url);
            conn = (HttpURLConnection) myurl.openConnection();
            // Connect timeout is 15 s and read timeout is 30 s.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);

            if (TYPE_DELETE == type) {
                conn.setRequestMethod("DELETE");
            }
            if (headers != null && headers.size() > 0) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            DebugLog.v(TAG, ">>>>>>>>>>>>>>>>>>>>");

            // httpType is used only in the log line below.
            switch (type) {
                case TYPE_GET:
                    httpType += "get";
                    break;
                case TYPE_POST:
                    httpType += "post";
                    break;
                case TYPE_PUT:
                    httpType += "put";
                    break;
                case TYPE_DELETE:
                    httpType += "delete";
                    break;
            }
            DebugLog.d(TAG, httpType + ": " + text_url + " params: " + params);

            if (TYPE_POST == type || TYPE_PUT == type) {

                if (TYPE_POST == type) {
                    conn.setRequestMethod("POST");
                } else if (TYPE_PUT == type) {
                    conn.setRequestMethod("PUT");
                }

                // setDoOutput(true) must come before getOutputStream(), or HttpURLConnection
                // refuses to open a body stream. The body is "k1=v1&k2=v2", unencoded.
                if (null == multipartRequestEntity && null == textRequestEntity) {
                    conn.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(convertMapToString(params, false));
                    wr.close();
                }

                if (null != multipartRequestEntity) {

                    // The length and content type headers come from the entity so the server can
                    // parse the multipart boundary.
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.addRequestProperty("Content-length", multipartRequestEntity.getContentLength() + "");
                    conn.addRequestProperty(multipartRequestEntity.getContentType().getName(), multipartRequestEntity.getContentType().getValue());

                    conn.setDoOutput(true);
                    OutputStream os = conn.getOutputStream();
                    multipartRequestEntity.writeTo(conn.getOutputStream());
                    os.close();
                }

                if (null != textRequestEntity) {
                    conn.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(
                            conn.getOutputStream());
                    wr.write(textRequestEntity);

                    wr.close();
                    DebugLog.v(TAG, textRequestEntity);
                }
            }

            DebugLog.v(TAG, ">>>>>>>>>>>>>>>>>>>>");
            // Writing a body already opened the connection, and for GET and DELETE this call opens
            // it.
            conn.connect();

            res.statusCode = conn.getResponseCode();

            String size = conn.getHeaderField("content-length");

            if (null != size) {
                try {
                    res.contentLength = Integer.valueOf(size);
                } catch (Exception e) {
                }
            } else {
                try {
                    res.contentLength = res.response.length();
                } catch (Exception e) {
                }
            }

            // getContentLength() returns -1 when the server sends no length.
            if (0 == res.contentLength) {
                try {
                    res.contentLength = conn.getContentLength();
                } catch (Exception e) {
                }
            }

            // For error statuses (400 and up), getInputStream() throws, so the error body is read
            // in the catch block instead.
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            StringBuilder sb = new StringBuilder();

            String line;

            while ((line = rd.readLine()) != null) {
                // Every line, including the last, gains a trailing '\n', and CRLF line endings
                // become '\n'.
                sb.append(line + '\n');
            }

            res.response = sb.toString();

            if (rd != null) {
                rd.close();
            }

            return res;

        } catch (Exception e) {

            Log.e(TAG, "url: [" + url + "]  Exception: " + e.toString());
            e.printStackTrace();

            // If the request doesn't return 200, it's possible that an exception will be thrown. In these cases, we still want to return statusCode and response.
            try {
                // A statusCode of 0 means the exception came before the status was read. If the
                // URL was malformed, conn is still null, and the generic catch below absorbs that.
                if (0 == res.statusCode) {
                    res.statusCode = conn.getResponseCode();
                }
            } catch (IOException e1) {
                Log.e(TAG, "IOException trying to get error code: " + e1.toString());
                e1.printStackTrace();

                // HttpUrlConnection doesn't seem to be able to get the status code from a request that requires username/password. If this were to happen, we know which error code was returned, let's artificially set it
                if (e1.toString() != null && e1.toString().contains("authentication challenge")) {
                    Log.e(TAG, "Manually setting status code to 401...");
                    res.statusCode = 401;
                }
            } catch (Exception e1) {
                Log.e(TAG, "Exception trying to get error code: " + e1.toString());
                e1.printStackTrace();
            }
            try {
                // The error stream is read only when no normal body was captured.
                if (conn != null && res.response == null) {
                    // getErrorStream() returns null when there is no error content. The reader
                    // then throws, and response stays null.
                    BufferedReader rd2 = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                    StringBuilder sb2 = new StringBuilder();
                    String line2;
                    while ((line2 = rd2.readLine()) != null) {
                        sb2.append(line2 + '\n');
                    }
                    res.response = sb2.toString();
                }
            } catch (Exception e1) {
                Log.e(TAG, "Exception trying to get error content: " + e1.toString());
                e1.printStackTrace();
            }

            return res;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Download file
     *
     * @param url      url
     * @param params   get params
     * @param headers  header info
     * @param filePath file save path
     * @return response object
     */
    public HTTPResponseObject downloadFile(String url, Map<String, String> params, Map<String, String> headers, String filePath, HTTPConnectionListener listener) {

        // Streams a GET response straight to filePath. On success, res.response is never set, so
        // it stays null.
        HTTPResponseObject res = new HTTPResponseObject();
        HttpURLConnection conn = null;
        InputStream is = null;
        OutputStream os = null;

        try {

            String text_url = url;
            // Unlike connect(), a null params map adds no "?".
            text_url += null == params ? "" : ("?" + convertMapToString(params, false));
            text_url = text_url.replace(" ", "%20");

            URL myurl = new URL(text_url);
            conn = (HttpURLConnection) myurl.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);

            if (headers != null && headers.size() > 0) {

                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            DebugLog.v(TAG, ">>>>>>>>>>>>>>>>>>>>");
            String httpType = "";
            httpType += "http get";
            DebugLog.d(TAG, httpType + ": " + text_url);
            DebugLog.v(TAG, "params: " + params);
            DebugLog.v(TAG, "requestURL.length: " + text_url.length());
            DebugLog.v(TAG, "headers: " + conn.getRequestProperties());
            DebugLog.v(TAG, ">>>>>>>>>>>>>>>>>>>>");

            conn.connect();

            res.statusCode = conn.getResponseCode();

            try {
                res.contentLength = conn.getContentLength();
            } catch (Exception e) {
                // Do nothing
            }

            DebugLog.v(TAG, "contentLength: " + res.contentLength);

            // Missing parent folders are created first. A failure here is only logged, and opening
            // the file below then decides the outcome.
            File f = new File(filePath);

            try {
                if (!f.exists()) {
                    f.getParentFile().mkdirs();
                    f.createNewFile();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            is = conn.getInputStream();
            // FileOutputStream truncates any existing file at filePath.
            os = new FileOutputStream(filePath);

            byte[] Buffer = new byte[1024];
            int ByteRead;
            int downloadSize = 0;

            while ((ByteRead = is.read(Buffer)) != -1) {

                os.write(Buffer, 0, ByteRead);
                downloadSize += ByteRead;

                // For example, 512 of 2048 bytes read gives 25. A contentLength of 0 or less skips
                // the callback to avoid dividing by zero or by an unknown length.
                if (null != listener && 0 < res.contentLength) {
                    listener.downloadProgress((int) (downloadSize * 100L / res.contentLength), res);
                }
            }
        } catch (Exception e) {

            Log.e(TAG, "Exception: " + e.toString());
            e.printStackTrace();

            // If the request doesn't return 200, it's possible that an exception will be thrown. In these cases, we still want to return statusCode and response.
            try {
                // conn is null when the URL could not be built.
                if (0 == res.statusCode && null != conn) {
                    res.statusCode = conn.getResponseCode();
                }
            } catch (IOException e1) {
                Log.e(TAG, "IOException trying to get error code: " + e1.toString());
                e1.printStackTrace();

                // HttpUrlConnection doesn't seem to be able to get the status code from a request that requires username/password. If this were to happen, we know which error code was returned, let's artificially set it
                if (e1.toString() != null && e1.toString().contains("authentication challenge")) {
                    Log.e(TAG, "Manually setting status code to 401...");
                    res.statusCode = 401;
                }
            } catch (Exception e1) {
                Log.e(TAG, "Exception trying to get error code: " + e1.toString());
                e1.printStackTrace();
            }
            try {
                if (conn != null && res.response == null) {
                    // getErrorStream() returns null if no error content
                    BufferedReader rd2 = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                    StringBuilder sb2 = new StringBuilder();
                    String line2;
                    while ((line2 = rd2.readLine()) != null) {
                        sb2.append(line2 + '\n');
                    }
                    res.response = sb2.toString();
                }
            } catch (Exception e1) {
                Log.e(TAG, "Exception trying to get error content: " + e1.toString());
                e1.printStackTrace();
            }
        } finally {
            try {
                if (null != os) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (null != is) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        DebugLog.v(TAG, "--------------------");
        DebugLog.v(TAG, "statusCode: " + res.statusCode);
        DebugLog.v(TAG, "contentLength: " + res.contentLength);
        DebugLog.v(TAG, "response: " + res.response);

        // The response is pretty-printed only when it parses as a JSON object. A null or
        // non-object response is skipped.
        try {
            JSONObject json = new JSONObject(res.response);
            DebugLog.v(TAG, json.toString(2));
        } catch (Exception e) {
            // Not a JSONObject
        }

        DebugLog.v(TAG, "--------------------");

        return res;
    }

    /**
     * Convert map to url key-value string params
     *
     * @param map    params map object
     * @param encode whether to encode params
     * @return params string
     */
    public static String convertMapToString(Map<String, String> map, boolean encode) {
        // Joins entries with "&" in the map's iteration order, and a null map gives "". A null
        // value or the literal "null" becomes empty, e.g. {a=1, b=null} gives "a=1&b=". With
        // encode set, keys and values pass through Uri.encode.
        String urlparams = "";

        if (null != map) {
            for (Map.Entry<String, String> entry : map.entrySet()) {

                if (urlparams.length() > 0) {
                    urlparams += "&";
                }
                String key = entry.getKey();
                String value = entry.getValue();

                if (null == value || TextUtils.equals(value, null) || TextUtils.equals(value, "null")) {
                    value = "";
                }
                if (encode) {
                    urlparams += (Uri.encode(key) + "=" + Uri.encode(value));
                } else {
                    urlparams += (key + "=" + value);
                }
            }
        }
        return urlparams;
    }
}
