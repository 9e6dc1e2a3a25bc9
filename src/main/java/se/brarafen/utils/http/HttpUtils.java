/*
 * Performs HTTP GET, POST and HEAD requests through Commons HttpClient and turns a successful
 * reply into an HttpResponseData, Base64 text or a Boolean. Each request method first calls
 * initHttpClient, which builds a fresh client with timeouts, an optional proxy and optional
 * preemptive credentials, and for https URLs fixes the target host in the host configuration. The
 * HTTP method is then built with either the path only or the full URL string. It is run through
 * execute, or checked directly by checkUrlExists, and its connection is released in a finally
 * block. Request failures are logged and returned as null instead of being thrown.
 */
package se.brarafen.utils.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpHost;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.HttpsURL;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.contrib.ssl.EasySSLProtocolSocketFactory;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory;
import org.apache.log4j.Logger;

import se.brarafen.utils.Base64Coder;
import se.brarafen.utils.Utils;

public class HttpUtils {
    /**
     * Proxy host and port, applied by initHttpClient only when useProxy is true.
     */
    public static final String PROXY = "proxy.example";
    public static final int PROXY_PORT = 8080;

    /**
     * Lazy-creation flag for the shared socket factory. It is read and written only inside the
     * mutex below, so concurrent callers cannot build two instances.
     */
    private static boolean createdEasySSLProtocolSocketFactory = false;
    private static final Object createdEasySSLProtocolSocketFactoryMutex = new Object();
    private static EasySSLProtocolSocketFactory easySSLProtocolSocketFactory = null;

    /**
     * CONTENT_TYPE is the header name that getEncodedUrlContent copies into its StringBuffer
     * argument.
     */
    public static final String CONTENT_TYPE = "Content-Type";
    public static final String APPLICATION_PDF = "application/pdf";

    private static final Logger log = Logger.getLogger(HttpUtils.class);

    // Simulate a form execution.
    public static HttpResponseData postUrlContent(java.lang.String urlAsString, int connectionTimeout, boolean useProxy, NameAndValue[] nameAndValues, InputStream inputStream) {
        // Passing -1 as the socket timeout leaves the connection manager's socket timeout
        // untouched, because initHttpClient sets it only for values of zero or more. Null user and
        // password mean no credentials.
        return postUrlContent(urlAsString, connectionTimeout, useProxy, nameAndValues, inputStream, null, null, -1);
    }

    // Simulate a form execution.
    public static HttpResponseData postUrlContent(java.lang.String urlAsString, int connectionTimeout, boolean useProxy, NameAndValue[] nameAndValues, InputStream inputStream, int socketTimeout) {
        return postUrlContent(urlAsString, connectionTimeout, useProxy, nameAndValues, inputStream, null, null, socketTimeout);
    }

    // If user is non-empty, preemptive authentication is done.
    public static HttpResponseData postUrlContent(java.lang.String urlAsString, int connectionTimeout, boolean useProxy, NameAndValue[] nameAndValues, InputStream inputStream, String user, String passWord) {
        return postUrlContent(urlAsString, connectionTimeout, useProxy, nameAndValues, inputStream, user, passWord, -1);
    }

    // If user is non-empty, preemptive authentication is done.
    public static HttpResponseData postUrlContent(java.lang.String urlAsString, int connectionTimeout, boolean useProxy, NameAndValue[] nameAndValues, InputStream inputStream, String user, String passWord, int socketTimeout) {
        // Sets up the client, builds a POST, attaches the body stream and form parameters, and
        // executes. Any Throwable is logged and returned as null, including a
        // MalformedURLException from an https URL or the exception from a null URL string.
        try {
            HttpClient httpClient;
            URL url;
            {
                final ReturInitHttpClient returInitHttpClient = initHttpClient(urlAsString, connectionTimeout, useProxy, user, passWord, socketTimeout);

                // initHttpClient returns null when the URL has no colon, so there is no protocol
                // to read.
                if (returInitHttpClient == null) {
                    return null;
                } else {
                    httpClient = returInitHttpClient.getHttpClient();
                    url = returInitHttpClient.getUrl();
                }
            }

            PostMethod httpPost = null;
            if (url != null) {
                httpPost = new PostMethod(url.getFile()); // https: path only, host is set in the host configuration
            } else {
                httpPost = new PostMethod(urlAsString);
            }

            // The stream becomes the request body and is read when the request executes, so it
            // must still be readable when execute runs.
            if (inputStream != null) {
                RequestEntity requestEntity = new InputStreamRequestEntity(inputStream);
                httpPost.setRequestEntity(requestEntity);
            }

            // If user is non-empty, preemptive authentication is done.
            httpPost.setDoAuthentication((user != null && user.length() > 0));

            // Each pair is added as a form parameter in array order, and repeated names are sent
            // as separate parameters.
            if (nameAndValues != null) {
                for (NameAndValue nameAndValue : nameAndValues) {
                    httpPost.addParameter(nameAndValue.getName(), nameAndValue.getValue());
                }
            }

            // execute reads the whole body into memory before it returns, so releasing the
            // connection in finally cannot cut off the data handed back.
            try {
                return execute(httpClient, httpPost, urlAsString);
            } finally {
                if (httpPost != null) {
                    try {
                        httpPost.releaseConnection();
                    } catch (Throwable thr) {

                    }
                }
            }
        } catch (Throwable thr) {
            log.warn("Failed to get URL content from '" + urlAsString + "'.", thr);
            return null;
        }
    }

    // Check if a valid HTTP or HTTPS URL.
    public static boolean isValidHTTPUrl(java.lang.String urlAsString) {
        if (urlAsString == null) {
            return false;
        }
        final String lowerCase = urlAsString.toLowerCase();

        try {
            if (lowerCase.indexOf("http://") == 0) {
                new HttpURL(urlAsString);
                return true;
            } else if (lowerCase.indexOf("https://") == 0) {
                new HttpsURL(urlAsString);
                return true;
            } else {
                return false;
            }
        } catch (URIException ex) {
            return false;
        }
    }

    public static Boolean checkUrlExists(java.lang.String urlAsString, int connectionTimeout, boolean useProxy) {
        // Delegates with -1, which leaves the socket timeout at the library default.
        return checkUrlExists(urlAsString, connectionTimeout, useProxy, -1);
    }

    // Returns: true -> Exists, false -> Exists NOT, null -> Error occurred.
    public static Boolean checkUrlExists(java.lang.String urlAsString, int connectionTimeout, boolean useProxy, int socketTimeout) {
        // Uses the same client setup as the GET path but without credentials. HEAD fetches headers
        // only, so the status alone decides the result.
        try {
            HttpClient httpClient;
            URL url;
            {
                final ReturInitHttpClient returInitHttpClient = initHttpClient(urlAsString, connectionTimeout, useProxy, socketTimeout);

                if (returInitHttpClient == null) {
                    return null;
                } else {
                    httpClient = returInitHttpClient.getHttpClient();
                    url = returInitHttpClient.getUrl();
                }
            }

            HeadMethod httpHead = null;
            if (url != null) {
                httpHead = new HeadMethod(url.getFile()); // https: path only, host is set in the host configuration
            } else {
                httpHead = new HeadMethod(urlAsString);
            }

            try {
                httpClient.executeMethod(httpHead);

                final int statusCode = httpHead.getStatusCode();
                log.debug("statusCode = " + statusCode + '.');

                // Only exactly 200 counts as existing, so any other status, such as 404 or 204,
                // yields false. Null is returned only for a thrown exception or a URL without a
                // colon.
                final boolean ok = (statusCode == 200);
                if (!ok) {
                    log.debug("Failed to find URL = '" + urlAsString + "'.");
                }

                return ok;
            } finally {
                if (httpHead != null) {
                    try {
                        httpHead.releaseConnection();
                    } catch (Throwable thr) {

                    }
                }
            }
        } catch (Throwable thr) {
            log.warn("Failed to access URL from '" + urlAsString + "'.", thr);
            return null;
        }
    }

    public static String getEncodedUrlContent(java.lang.String urlAsString, int connectionTimeout, boolean useProxy) {
        return getEncodedUrlContent(urlAsString, connectionTimeout, useProxy, null, -1);
    }

    public static String getEncodedUrlContent(java.lang.String urlAsString, int connectionTimeout, boolean useProxy, int socketTimeout) {
        return getEncodedUrlContent(urlAsString, connectionTimeout, useProxy, null, socketTimeout);
    }

    public static String getEncodedUrlContent(java.lang.String urlAsString, int connectionTimeout, boolean useProxy, StringBuffer contentType) {
        return getEncodedUrlContent(urlAsString, connectionTimeout, useProxy, contentType, -1);
    }

    public static String getEncodedUrlContent(java.lang.String urlAsString, int connectionTimeout, boolean useProxy, StringBuffer contentType, int socketTimeout) {
        // Fetches the URL without credentials, Base64-encodes the body, and logs how long the
        // fetch and the encoding each took.
        long startTime, endTime;
        startTime = System.currentTimeMillis();
        final HttpResponseData httpResponseData = getUrlContent(urlAsString, connectionTimeout, useProxy, socketTimeout);
        if (httpResponseData == null) {
            return null;
        }
        byte[] urlContent = httpResponseData.getResponseBody();
        endTime = System.currentTimeMillis();
        if (urlContent == null) {
            return null;
        } else {
            // If the response has no Content-Type header, getResponseHeaderValue returns null, and
            // StringBuffer.append then writes the four characters "null".
            if (contentType != null) {
                contentType.append(httpResponseData.getResponseHeaderValue(CONTENT_TYPE));
            }
            // Elapsed time is milliseconds divided by 1000.0, so 1500 ms is logged as 1.5 seconds.
            log.info("Time to get content of '" + urlAsString + "' (length = " + urlContent.length + ") = " + ((endTime - startTime) / 1000.0) + " seconds.");
        }

        startTime = System.currentTimeMillis();
        char[] encoded = Base64Coder.encode(urlContent);
        endTime = System.currentTimeMillis();
        log.info("Time to encode content of '" + urlAsString + "' (encoded length = " + encoded.length + ") = " + ((endTime - startTime) / 1000.0) + " seconds.");
        String encodedAsString = new String(encoded);
        return encodedAsString;
    }

    public static String base64Encode(byte[] input) {
        long startTime, endTime;
        startTime = System.currentTimeMillis();
        char[] encoded = Base64Coder.encode(input);
        endTime = System.currentTimeMillis();
        log.info("Time to encode content of '" + input + "' (encoded length = " + encoded.length + ") = " + ((endTime - startTime) / 1000.0) + " seconds.");
        return new String(encoded);
    }

    public static String base64Decode(String input) {
        byte[] decoded = base64DecodeToArray(input);
        // new String(byte[]) decodes with the platform default charset, so text comes back
        // unchanged only if it was turned into bytes with that same charset.
        return new String(decoded);
    }

    public static byte[] base64DecodeToArray(String input) {
        long startTime, endTime;
        startTime = System.currentTimeMillis();
        byte[] decoded = Base64Coder.decode(input);
        endTime = System.currentTimeMillis();
        log.info("Time to decode content of '" + input + "' (decoded length = " + decoded.length + ") = " + ((endTime - startTime) / 1000.0) + " seconds.");
        return decoded;
    }

    public static HttpResponseData getUrlContent(java.lang.String urlAsString, int connectionTimeout, boolean useProxy) {
        // Passes null credentials and -1 as the socket timeout, so no authentication is attempted
        // and the default socket timeout stays.
        return getUrlContent(urlAsString, connectionTimeout, useProxy, null, null, -1);
    }

    public static HttpResponseData getUrlContent(java.lang.String urlAsString, int connectionTimeout, boolean useProxy, int socketTimeout) {
        return getUrlContent(urlAsString, connectionTimeout, useProxy, null, null, socketTimeout);
    }

    // If user is non-empty, preemptive authentication is done.
    public static HttpResponseData getUrlContent(java.lang.String urlAsString, int connectionTimeout, boolean useProxy, String user, String passWord) {
        return getUrlContent(urlAsString, connectionTimeout, useProxy, user, passWord, -1);
    }

    // If user is non-empty, preemptive authentication is done.
    public static HttpResponseData getUrlContent(java.lang.String urlAsString, int connectionTimeout, boolean useProxy, String user, String passWord, int socketTimeout) {

        // Follows the same steps as the POST path without the body and parameters: set up the
        // client, build a GET with the path or full URL, execute, then release the connection. Any
        // Throwable becomes a logged warning and null.
        try {
            HttpClient httpClient;
            URL url;
            {
                final ReturInitHttpClient returInitHttpClient = initHttpClient(urlAsString, connectionTimeout, useProxy, user, passWord, socketTimeout);

                if (returInitHttpClient == null) {
                    return null;
                } else {
                    httpClient = returInitHttpClient.getHttpClient();
                    url = returInitHttpClient.getUrl();
                }
            }

            GetMethod httpGet = null;
            if (url != null) {
                httpGet = new GetMethod(url.getFile()); // https: path only, host is set in the host configuration
            } else {
                httpGet = new GetMethod(urlAsString);
            }

            // If user is non-empty, preemptive authentication is done.
            httpGet.setDoAuthentication((user != null && user.length() > 0));

            try {
                return execute(httpClient, httpGet, urlAsString);
            } finally {
                if (httpGet != null) {
                    try {
                        httpGet.releaseConnection();
                    } catch (Throwable thr) {

                    }
                }
            }
        } catch (Throwable thr) {
            log.warn("Failed to get URL content from '" + urlAsString + "'.", thr);
            return null;
        }
    }

    private static ReturInitHttpClient initHttpClient(java.lang.String urlAsString, int connectionTimeout, boolean useProxy, int socketTimeout)
            throws MalformedURLException {
        // Null user and password mean the client gets no credentials.
        return initHttpClient(urlAsString, connectionTimeout, useProxy, null, null, socketTimeout);
    }

    // If user is non-empty, preemptive authentication is done.
    private static ReturInitHttpClient initHttpClient(java.lang.String urlAsString, int connectionTimeout, boolean useProxy, String user, String passWord, int socketTimeout)
            throws MalformedURLException {
        final int pos = urlAsString.indexOf(':');
        if (pos < 0) {
            log.error("No protocol specified in URL address '" + urlAsString + "'.");
            return null;
        }

        // Each call makes a new client with its own state, so cookies and credentials do not carry
        // over between requests.
        final HttpClient httpClient = new HttpClient();

        // If user is non-empty, credentials are used for any auth scope.
        if (user != null && user.length() > 0) {
            final HttpState httpState = httpClient.getState();
            // AuthScope.ANY applies the credentials to every host, port and realm. Preemptive mode
            // sends them with the first request instead of waiting for a 401 challenge.
            httpState.setCredentials(new AuthScope(AuthScope.ANY), new UsernamePasswordCredentials(user, passWord));
            httpClient.getParams().setAuthenticationPreemptive(true);
        }

        final String protocol = urlAsString.substring(0, pos);

        final HostConfiguration hostConfiguration = httpClient.getHostConfiguration();
        URL url = null;
        // Only https, in any letter case, gets an explicit host built with an
        // SSLProtocolSocketFactory and default port 443. URL.getPort returns -1 when the URL names
        // no port. For other schemes url stays null.
        if ("https".equalsIgnoreCase(protocol)) {
            url = new URL(urlAsString);
            final HttpHost httpHost = new HttpHost(url.getHost(), url.getPort(), new Protocol(protocol, new SSLProtocolSocketFactory(), 443));
            hostConfiguration.setHost(httpHost);
        }

        final HttpConnectionManager httpConnectionManager = httpClient.getHttpConnectionManager();
        final HttpConnectionManagerParams httpConnectionManagerParams = httpConnectionManager.getParams();
        // The connection timeout is always applied, in milliseconds. The socket timeout is applied
        // only when it is zero or more, and 0 means a Java socket waits without limit.
        httpConnectionManagerParams.setConnectionTimeout(connectionTimeout);
        if (socketTimeout >= 0) {
            httpConnectionManagerParams.setSoTimeout(socketTimeout);
        }

        if (useProxy) {
            // The proxy is set on the same host configuration that holds the https host, so both
            // apply to the request.
            hostConfiguration.setProxy(PROXY, PROXY_PORT);
        }

        // url is null unless the protocol was https, which tells the caller to pass the full URL
        // string to the HTTP method.
        return new ReturInitHttpClient(httpClient, url);
    }

    /**
     * Carries both results of initHttpClient, the configured client and the parsed https URL or
     * null, out of a single call.
     */
    private static final class ReturInitHttpClient {
        private org.apache.commons.httpclient.HttpClient httpClient;
        private java.net.URL url;

        public ReturInitHttpClient(org.apache.commons.httpclient.HttpClient httpClient, java.net.URL url) {
            this.httpClient = httpClient;
            this.url = url;
        }

        public org.apache.commons.httpclient.HttpClient getHttpClient() {
            return httpClient;
        }

        public void setHttpClient(org.apache.commons.httpclient.HttpClient httpClient) {
            this.httpClient = httpClient;
        }

        public java.net.URL getUrl() {
            return url;
        }

        public void setUrl(java.net.URL url) {
            this.url = url;
        }
    }

    private static HttpResponseData execute(HttpClient httpClient, HttpMethod httpMethod, String urlAsString) throws HttpException, IOException {
        // executeMethod throws on transport failures, but HTTP error statuses do not throw, so the
        // status is checked below.
        httpClient.executeMethod(httpMethod);

        final int statusCode = httpMethod.getStatusCode();
        log.debug("statusCode = " + statusCode + '.');

        // Any status other than 200 returns null before the body is read. Callers therefore cannot
        // tell a 404 from a network failure by the return value alone.
        final boolean ok = (statusCode == 200);
        if (!ok) {
            log.info("Failed to access URL = '" + urlAsString + "' (status code = " + statusCode + ").");
            return null;
        }

        final InputStream inputStream = httpMethod.getResponseBodyAsStream();

        final Header[] responseHeaders = httpMethod.getResponseHeaders();
        final List<NameAndValue> listNameAndValues = new ArrayList<NameAndValue>();
        log.debug("ResponseHeaders:");
        // Every header is copied in order, including repeated names, and getResponseHeaderValue
        // later returns the first match.
        for (Header responseHeader : responseHeaders) {
            log.debug("responseHeader.getName(): '" + responseHeader.getName() + "'.");
            log.debug("responseHeader.getValue(): '" + responseHeader.getValue() + "'.");
            listNameAndValues.add(new NameAndValue(responseHeader.getName(), responseHeader.getValue()));
        }

        // The body stream is drained here, before the caller's finally block releases the
        // connection.
        final HttpResponseData httpResponseData = new HttpResponseData(Utils.getBytesFromInputStream(inputStream), listNameAndValues.toArray(new NameAndValue[listNameAndValues.size()]));
        return httpResponseData;
    }

    /**
     * Lazily builds one shared factory under the mutex. The flag is set only after the constructor
     * succeeds, so a failure is logged as fatal and returns null, and the next call tries again.
     */
    public static EasySSLProtocolSocketFactory getEasySSLProtocolSocketFactory() {
        try {
            synchronized (createdEasySSLProtocolSocketFactoryMutex) {
                if (!createdEasySSLProtocolSocketFactory) {
                    easySSLProtocolSocketFactory = new EasySSLProtocolSocketFactory();
                    createdEasySSLProtocolSocketFactory = true;
                }

                return easySSLProtocolSocketFactory;
            }
        } catch (Throwable thr) {
            log.fatal("Severe Error creating EasySSLProtocolSocketFactory.", thr);
            return null;
        }
    }
}
