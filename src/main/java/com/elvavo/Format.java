/*
 * Small shared helpers for JSON, HTTP forms and text. Jackson converts objects to and from JSON,
 * and each call builds a fresh ObjectMapper. Alternating key/value strings become a URL-encoded
 * form body. Strings are indented for log output. The file also holds two regex patterns and a
 * checked exception that carries an int error code.
 */
package com.elvavo;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class Format {
    /**
     * Checked exception that carries only an int code, such as the SignupRequest.ERR_* values, and
     * no message.
     */
    public static class ValidationException extends Exception {
        private static final long serialVersionUID = 7666639918988510185L;

        public ValidationException(int code) {
            this.code = code;
        }
        public final int code;
    }

    /**
     * Three uppercase ASCII letters followed by three digits, for example "ABC123"; with matches()
     * the whole string must fit.
     */
    public static final Pattern LICENSE_PLATE_PATTERN = Pattern.compile("[A-Z]{3}[0-9]{3}");

    public static final Pattern EMAIL_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "\\@" + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" + "\\." + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");

    public static String toJSON(Object object) {
        try {
            return new ObjectMapper().writeValueAsString(object);
        } catch (Exception e) {
            throw new RuntimeException("What a Terrible Failure!", e);
        }
    }

    public static <T> T fromJSON(String json, Class<? extends T> clazz) {
        try {
            // Unknown JSON properties are ignored instead of failing. Any parse or mapping error
            // comes back unchecked, wrapped in a RuntimeException.
            return new ObjectMapper().configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false).readValue(json, clazz);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static UrlEncodedFormEntity buildFormEntity(String... parameters) {
        // Parameters must alternate key, value; ("a","1","b","2") gives a=1 and b=2, while an odd
        // count names the dangling last key in the error.
        if ((parameters.length % 2) != 0) throw new IllegalArgumentException("Missing value for key <" + parameters[parameters.length - 1] + "> in buildFormEntity parameters");
        List<NameValuePair> pairs = new LinkedList<NameValuePair>();
        for (int i = 0; i < parameters.length; i += 2)
            pairs.add(new BasicNameValuePair(parameters[i], parameters[i + 1]));
        try {
            return new UrlEncodedFormEntity(pairs);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static String indent(String string) {
        // Prefixes the first line and every line after a newline with a tab, so "a\nb" becomes
        // "\ta\n\tb".
        return "\t" + string.replace("\n", "\n\t");
    }
}
