/*
 * Stand-in for autobahn's de.tavendo.autobahn.WebSocketException: thrown by
 * WebSocketConnection.connect for a bad URI or a connection that is already open.
 */
package de.tavendo.autobahn;

public class WebSocketException extends Exception {

    public WebSocketException(String message) {
        super(message);
    }

    public WebSocketException(String message, Throwable cause) {
        super(message, cause);
    }
}
