/*
 * Thin facade over WebClient for GET and POST. Each call creates a new WebClient. Any exception
 * from the call, checked or runtime, is turned into Exceptions.ServiceException. GET first logs a
 * Mint event naming the request path.
 */
package com.elvavo;

import com.splunk.mint.Mint;
import com.oblania.common.application.CommonSettings;

import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * Hace una llamada web y devuelve un HttpResponse
 */
public class WebRequestMaker {

    public WebRequestMaker() {
    }

    /**
     * Every failure, including an unsupported encoding or an I/O error, reaches the caller as
     * ServiceException with the cause attached.
     */
    public HttpResponse post(String url, Map<String, String> headers, Map<String, String> parameters, String encoding) throws Exceptions.ServiceException {
        try {
            return new WebClient().post(url, headers, parameters, encoding);
        } catch (Exception e) {
            throw new Exceptions.ServiceException(e);
        }
    }

    public HttpResponse get(String url, Map<String, String> headerParameters, Map<String, String> queryParameters, String encoding) throws Exceptions.ServiceException {
        try {
            // Mint.logEvent runs before the request and inside the try. A logging failure
            // therefore also surfaces as ServiceException, and no request is made. The event name
            // uses the URL with the configured API host removed.
            Mint.logEvent(CommonSettings.MintEventsAndTransactions.HTTP_REQUEST + " - " + url.replace(CommonSettings.API.HOST,""));
            // Argument order matches WebClient's four-argument get: headers, then query
            // parameters, then encoding.
            return new WebClient().get(url, headerParameters, queryParameters, encoding);
        } catch (Exception e) {
            throw new Exceptions.ServiceException(e);
        }
    }

}
