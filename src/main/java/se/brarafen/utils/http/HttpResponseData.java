/*
 * Holds the body bytes and header name/value pairs of one HTTP response, built by the HTTP helpers
 * and read back by callers. The setters let either part be replaced after construction.
 */
package se.brarafen.utils.http;

public class HttpResponseData {
    private byte[] responseBody;
    private NameAndValue[] responseHeaders;

    public HttpResponseData(byte[] responseBody, NameAndValue[] responseHeaders) {
        this.responseBody = responseBody;
        this.responseHeaders = responseHeaders;
    }

    public byte[] getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(byte[] responseBody) {
        this.responseBody = responseBody;
    }

    public NameAndValue[] getResponseHeaders() {
        return responseHeaders;
    }

    public void setResponseHeaders(NameAndValue[] responseHeaers) {
        this.responseHeaders = responseHeaers;
    }

    /**
     * Returns the value of the first header whose name matches ignoring case, so "content-type"
     * finds "Content-Type". A null name, a null header array or no match gives null.
     */
    public String getResponseHeaderValue(String name) {
        if (name == null || responseHeaders == null) {
            return null;
        }
        for (NameAndValue nvItem : responseHeaders) {
            if (name.equalsIgnoreCase(nvItem.getName())) {
                return nvItem.getValue();
            }
        }
        return null;
    }
}
