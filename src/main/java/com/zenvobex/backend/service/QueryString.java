package com.zenvobex.backend.service;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds an application/x-www-form-urlencoded query ("a=1&b=2") in the order the pairs are added.
 * A pair whose value is null is left out.
 */
public class QueryString {

    private final StringBuilder query = new StringBuilder();

    public QueryString(String name, String value) {
        add(name, value);
    }

    public void add(String name, String value) {
        if (value == null) {
            return;
        }
        if (query.length() > 0) {
            query.append('&');
        }
        query.append(encode(name)).append('=').append(encode(value));
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        return query.toString();
    }
}
