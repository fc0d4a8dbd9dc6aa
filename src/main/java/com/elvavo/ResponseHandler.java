/*
 * Turns an HTTP response into a typed result, letting exceptions propagate.
 */
package com.elvavo;

import org.apache.http.HttpResponse;

public interface ResponseHandler<Result> {
    Result obtainResult(HttpResponse httpResponse) throws Exception;
}
