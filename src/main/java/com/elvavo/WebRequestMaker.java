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

    public HttpResponse post(String loginURL, Map<String, String> headers, Map<String, String> parameters, String encoding) throws Exceptions.ServiceException {
        try {
            return new WebClient().post(loginURL, headers, parameters, encoding);
        } catch (Exception e) {
            throw new Exceptions.ServiceException(e);
        }
    }

    public HttpResponse get(String loginURL, Map<String, String> headerParameters, Map<String, String> postParameters, String encoding) throws Exceptions.ServiceException {
        try {
            Mint.logEvent("HTTP req. - " + loginURL.replace(CommonSettings.API.HOST,""));
            return new WebClient().get(loginURL, headerParameters, postParameters, encoding);
        } catch (Exception e) {
            throw new Exceptions.ServiceException(e);
        }
    }

}
