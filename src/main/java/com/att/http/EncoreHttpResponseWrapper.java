package com.att.http;

import java.util.Collections;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.cookie.Cookie;

/**
 *         Wraps an HTTP response together with the cookies received with it, to be made
 *         available to the caller of HTTPRequestHandler.
 */
public class EncoreHttpResponseWrapper {

    private List<Cookie> mResponseCookies;
    private HttpResponse mResponse;

    /**
     * Package-private, so only classes in com.att.http create wrappers and attach cookies.
     */
    EncoreHttpResponseWrapper(HttpResponse response) {
        setResponse(response);
    }

    public List<Cookie> getResponseCookies() {
        // Never returns null. When no cookies were set, this returns an empty immutable list.
        return mResponseCookies != null ? mResponseCookies : Collections.<Cookie>emptyList();
    }

    void setResponseCookies(List<Cookie> responseCookies) {
        this.mResponseCookies = responseCookies;
    }

    /**
     * It is highly advised to consume this response entity ASAP and never store a reference to it.
     */
    public HttpResponse getResponse() {
        return mResponse;
    }

    private void setResponse(HttpResponse response) {
        this.mResponse = response;
    }
}
