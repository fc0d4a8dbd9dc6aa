/*
 * Issues single GET and POST requests through Apache HttpClient. The GET overloads narrow down to
 * one method: it URL-encodes the query map with the given charset, appends it to the URL, adds
 * optional Basic auth and the raw header map, then executes. POST sends the parameter map as a
 * form body in the given charset. Every request runs on a fresh DefaultHttpClient, so no
 * connection or cookie state carries over between calls. The debug helpers print one line per
 * request to standard output, tagged with the thread id.
 */
package com.elvavo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.android.tools.Quick;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class WebClient {
    /**
     * Constant taken from Settings, so it can only change by recompiling.
     */
    public static final boolean DEBUG = Settings.DEBUG_WEB_CLIENT;

    /**
     * Not public: callers create it from this package, as WebRequestMaker does, or through a
     * subclass.
     */
    protected WebClient() {
    }

    /**
     * This overload takes parameters before headers, the reverse of the other GET overloads, and
     * swaps them back when delegating.
     */
    public HttpResponse get(String url, Map<String, String> parameters, Map<String, String> headers)
        throws ClientProtocolException, IOException {
        try {
            return get(url, headers, parameters, HTTP.UTF_8);
        } catch(UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so the checked exception is
            // turned into an unchecked one.
            throw new RuntimeException("Did you cross your fingers?");
        }
    }

    public HttpResponse get(String url, Map<String, String> headers, Map<String, String> parameters, String encoding)
        throws ClientProtocolException, IOException, UnsupportedEncodingException {
        // Null credentials mean the full overload adds no Authorization header.
        return get(url, headers, parameters, encoding, null, null);
    }

    public HttpResponse get(String url, Map<String, String> headers, Map<String, String> parameters, String encoding, String username, String password)
        throws ClientProtocolException, IOException, UnsupportedEncodingException {

        // Only query pairs are URL-encoded; header names and values are passed through unchanged
        // because no encoding is given.
        List<NameValuePair> queryParameters = buildNameValuePairs(parameters, encoding);
        List<NameValuePair> headerParameters = buildNameValuePairs(headers);

        // "?" is added only when at least one pair exists. For example, {"q":"a b"} in UTF-8 gives
        // url + "?q=a+b", and further pairs are joined with "&" in the map's iteration order.
        if (queryParameters.iterator().hasNext()) {
            url += "?";

            for (Iterator<NameValuePair> iter = queryParameters.iterator(); iter.hasNext();) {
                NameValuePair pair = iter.next();
                url += pair.getName() + "=" + pair.getValue();
                if (iter.hasNext()) {
                    url += "&";
                }
            }
        }

        HttpGet request = new HttpGet(url);
        // Both username and password must be non-null. The header is built with UTF-8 credentials
        // and the non-proxy variant, i.e. Authorization rather than Proxy-Authorization.
        if (username != null && password != null) {
            Header auth = BasicScheme.authenticate(new UsernamePasswordCredentials(username, password),"UTF-8",false);
            request.addHeader(auth);
        }

        // Custom headers are added after auth. addHeader appends rather than replaces, so a
        // same-named header is sent twice.
        for (NameValuePair h : headerParameters) {
            request.addHeader(h.getName(), h.getValue());
        }

        return doRequest(request);
    }

    /**
     * @param url El URL a llamar
     * @param headerParameters Los headers a enviar
     * @param postParameters Los parámetros POST a incluir en el request
     * @return El HttpResponse de la llamada
     * @throws ClientProtocolException
     * @throws IOException
     */
    public HttpResponse post(String url, Map<String, String> headerParameters, Map<String, String> postParameters, String encoding)
        throws ClientProtocolException, IOException {

        // Unlike buildNameValuePairs, buildParameters reads entrySet directly, so both maps must
        // be non-null here.
        List<NameValuePair> headerParams = buildParameters(headerParameters);
        List<NameValuePair> postParams = buildParameters(postParameters);

        HttpPost request = new HttpPost(url);
        // An unknown charset name raises UnsupportedEncodingException, which is an IOException and
        // so fits the declared throws clause.
        request.setEntity(new UrlEncodedFormEntity(postParams, encoding));

        for (NameValuePair h : headerParams) {
            request.addHeader(h.getName(), h.getValue());
        }

        return doRequest(request);
    }

    /**
     * Copies entries verbatim, in map iteration order, without URL-encoding.
     */
    private List<NameValuePair> buildParameters(Map<String, String> parameters) {
        List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        for (Iterator<Map.Entry<String, String>> iter = parameters.entrySet().iterator(); iter.hasNext();) {
            Map.Entry<String, String> pair = iter.next();
            postParameters.add(new BasicNameValuePair(pair.getKey(), pair.getValue()));
        }
        return postParameters;
    }

    /**
     * A new client per call shares no connection pool with other calls; the caller receives the
     * response and must consume its entity.
     */
    private HttpResponse doRequest(HttpUriRequest request) throws ClientProtocolException, IOException {
        HttpClient client = new DefaultHttpClient();
        return client.execute(request);
    }

    private List<NameValuePair> buildNameValuePairs(Map<String, String> mappedPairs) throws UnsupportedEncodingException {
        return buildNameValuePairs(mappedPairs, null);
    }

    /**
     * A null map yields an empty list. With a non-null encoding, both key and value pass through
     * URLEncoder, so a null value would fail there.
     */
    private List<NameValuePair> buildNameValuePairs(Map<String, String> mappedPairs, String encoding) throws UnsupportedEncodingException {
        List<NameValuePair> pairs = Quick.list();
        if (mappedPairs == null) return pairs;

        for (Map.Entry<String, String> entry : mappedPairs.entrySet()) {
            String key = entry.getKey();
            String val = entry.getValue();
            if (encoding != null) {
                key = URLEncoder.encode(key, encoding);
                val = URLEncoder.encode(val, encoding);
            }
            pairs.add(new BasicNameValuePair(key, val));
        }

        return pairs;
    }

    /**
     * Marks outgoing traffic with ">>> "; debugRecv uses "<<< " for incoming.
     */
    public void debugSend(HttpUriRequest request, String string) {
        debug(">>> ", request, string);
    }

    public void debugRecv(HttpUriRequest request, String string) {
        debug("<<< ", request, string);
    }

    private void debug(String prefix, HttpUriRequest request, String suffix) {
        // Keeps the text after the last "@" in request.toString(), or the whole string if there is
        // none, and prefixes the current thread id; thread 7 and "X@1a2b" print ">>> 7@1a2b: "
        // plus the suffix.
        String[] objectIdParts = request.toString().split("@");
        String objectId = Thread.currentThread().getId() + "@" + objectIdParts[objectIdParts.length - 1];
        System.out.println(prefix + objectId + ": " + suffix);
    }
}
