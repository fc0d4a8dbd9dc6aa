/*
 * Performs one HTTP call and returns its response, possibly throwing anything.
 */
package com.elvavo;

import org.apache.http.HttpResponse;

public interface Requester {
    HttpResponse request() throws Exception;

}
