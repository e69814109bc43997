/*
 * Sends HTTP requests through HttpURLConnection and wraps the outcome in an HttpResponse. It sends
 * either a form-encoded GET or POST built from name/value pairs, or a POST carrying a multipart
 * entity. Both paths set the same timeouts and turn off automatic redirects. When a 301, 302 or
 * 303 carries a Location header, the method calls itself again on the resolved URL. Any exception
 * during the exchange is logged and the method returns null instead of a response, so callers must
 * check for null before reading the status.
 */
package com.zenberel.delivery.model.server;

import android.text.TextUtils;

import com.zenberel.utils.InputStreamUtils;
import com.zenberel.utils.Log;
import com.zenberel.utils.Utils;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.MultipartEntity;

public class SharedHTTPClient {

    public static final int DEFAULT_CONNECTION_TIMEOUT = 15 * 1000;//15 секунд
    public static final int DEFAULT_READ_TIMEOUT = 60 * 1000;//60 секунд

    public static int[] redirectCodes = {HttpURLConnection.HTTP_MOVED_PERM, HttpURLConnection.HTTP_MOVED_TEMP, HttpURLConnection.HTTP_SEE_OTHER};

    private enum MethodType {
        POST("POST"),
        GET("GET");
        private String value;

        MethodType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private SharedHTTPClient() {
    }

    /**
     * Takes the URL from the request's method and ignores the request's own HTTP method, so this
     * call is always a POST.
     */
    public static HttpResponse executePostMultipart(Request request, List<NameValuePair> headers, MultipartEntity postBody) {
        return executePostMultipart(request.getMethod().getUrl(), headers, postBody);
    }

    public static HttpResponse executePostMultipart(String url, List<NameValuePair> headers, MultipartEntity postBody) {
        HttpResponse result = new HttpResponse();

        boolean connected = false;

        InputStream is = null;
        OutputStream os = null;

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
            connection.setReadTimeout(DEFAULT_READ_TIMEOUT);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Cache-Control", "no-cache");
            // The entity's content type, which for multipart data carries the boundary, tells the
            // server how to split the parts that writeTo emits.
            connection.setRequestProperty("Content-Type", postBody.getContentType().getValue());

            // Redirects are handled by hand below, so the new URL gets the same method, headers
            // and body.
            connection.setInstanceFollowRedirects(false);

            // addRequestProperty adds the caller's headers beside the defaults above instead of
            // replacing them. A null headers list throws inside the try and gives a null result.
            for (NameValuePair header : headers) {
                connection.addRequestProperty(header.getName(), header.getValue());
            }

            os = connection.getOutputStream();
            postBody.writeTo(os);
            int statusCode = connection.getResponseCode();

            String location = connection.getHeaderField("Location");
            if (Utils.arrayContains(redirectCodes, statusCode) && !TextUtils.isEmpty(location)) {
                Log.d("Location redirect: " + location);
                // The Location is resolved against the current URL. For example, a request to /a/b
                // with Location c goes to /a/c, and with Location /c it goes to /c. This return
                // still runs the finally block, so this connection's output stream closes only
                // after the redirected call has finished.
                return executePostMultipart(new URL(new URL(url), location).toString(), headers, postBody);
            }

            // For any status other than 200 only the code is set. The response body is not read,
            // and the connection is dropped.
            result.setStatusCode(statusCode);
            if (statusCode == HttpStatus.SC_OK) {
                String responseString = InputStreamUtils.toString(connection.getInputStream());
                result.setResponseString(responseString);
            } else {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.e("Failed to perform " + url + " request", e);
            // Null means the exchange itself failed, for example a malformed URL, a timeout or an
            // I/O error, as opposed to an HTTP error status.
            result = null;
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (connected) {
                    is.close();
                }
            } catch (Exception e) {
                // close failures are ignored
            }
        }

        return result;
    }

    private static String getUrl(Request request, List<NameValuePair> params) {
        // Any value other than null or a case-insensitive GET is treated as POST; for example,
        // "put" becomes POST.
        MethodType type = (request.getHttpMethod() == null) || (request.getHttpMethod().equalsIgnoreCase("GET")) ? MethodType.GET : MethodType.POST;
        String url = request.getMethod().getUrl();
        String urlParameters = getParamsAsString(params);
        if (type == MethodType.GET) {
            // An empty parameter string adds no '?'. For POST the URL is returned bare because the
            // parameters travel in the body.
            if (urlParameters.length() > 0) {
                url = url + "?" + urlParameters;
            }
            // The logged text hides password and code values, so ?user=a&password=p1 is logged as
            // ?user=a&password=********. The URL that is actually sent is not changed.
            Log.d("Executing request: curl " + url.replaceAll("([?&](password|code))=[^&]*", "$1=********"));
        }
        return url;
    }

    /**
     * params are the request parameters, sent in the query or the form body. headers are the
     * pairs sent as request headers.
     */
    public static HttpResponse execute(Request request, List<NameValuePair> params, List<NameValuePair> headers) {
        // The method is chosen by the same rule as in getUrl, so a GET gets the query-string URL
        // and a POST gets the bare URL plus a form body. A null params list throws here, outside
        // any try.
        MethodType type = (request.getHttpMethod() == null) || (request.getHttpMethod().equalsIgnoreCase("GET")) ? MethodType.GET : MethodType.POST;
        return execute(getUrl(request, params), type, params, headers);
    }

    /**
     * On a redirect the Location URL is resolved against the request URL. For GET the parameters
     * are not appended again; for POST the same body is written again.
     */
    public static HttpResponse execute(String url, MethodType type, List<NameValuePair> params, List<NameValuePair> headers) {
        HttpResponse result = new HttpResponse();

        boolean connected = false;

        InputStream is = null;
        DataOutputStream dos = null;
        // Built before the try, so a null params list reaches the caller as an exception rather
        // than as a null result.
        String urlParameters = getParamsAsString(params);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
            connection.setReadTimeout(DEFAULT_READ_TIMEOUT);
            connection.setDoInput(true);
            connection.setDoOutput(!(type == MethodType.GET));
            connection.setRequestMethod(type.getValue());

            connection.setInstanceFollowRedirects(false);

            for (NameValuePair header : headers) {
                connection.addRequestProperty(header.getName(), header.getValue());
            }

            // The encoded parameters form the whole raw body. Any Content-Type comes only from the
            // caller's headers or the connection's defaults.
            if (type == MethodType.POST) {
                dos = new DataOutputStream(connection.getOutputStream());
                dos.write(urlParameters.getBytes("UTF-8"));
            }

            int statusCode = connection.getResponseCode();

            String location = connection.getHeaderField("Location");
            if (Utils.arrayContains(redirectCodes, statusCode) && !TextUtils.isEmpty(location)) {
                Log.d("Location redirect: " + location);
                return execute(new URL(new URL(url), location).toString(), type, params, headers);
            }

            result.setStatusCode(statusCode);
            if (statusCode == HttpStatus.SC_OK) {
                String responseString = InputStreamUtils.toString(connection.getInputStream());
                result.setResponseString(responseString);
            } else {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.e("Failed to perform " + url + " request", e);
            result = null;
        } finally {
            try {
                if (dos != null) {
                    dos.close();
                }
                if (connected) {
                    is.close();
                }
            } catch (Exception e) {
                // close failures are ignored
            }
        }

        return result;
    }

    /**
     * Joins the pairs as name=value separated by '&' and skips any pair whose name or value is
     * null. Values are URL-encoded as UTF-8, but names are written as they are. For example, (a,
     * "x y"), (b, null), (c, "1&2") gives a=x+y&c=1%262, and an empty list gives an empty string.
     */
    private static String getParamsAsString(List<NameValuePair> params) {
        StringBuilder requestBody = new StringBuilder();
        for (NameValuePair param : params) {
            if (param.getName() == null || param.getValue() == null) {
                continue;
            }
            if (requestBody.length() != 0) {
                requestBody.append("&");
            }
            requestBody.append(param.getName()).append("=");
            try {
                requestBody.append(URLEncoder.encode(param.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
        return requestBody.toString();
    }
}
