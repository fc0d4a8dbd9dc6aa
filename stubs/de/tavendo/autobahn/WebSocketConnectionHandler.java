/*
 * Stand-in for autobahn's de.tavendo.autobahn.WebSocketConnectionHandler: the callbacks of a
 * WebSocketConnection, all delivered on the Android main thread. The close codes are autobahn's.
 */
package de.tavendo.autobahn;

public class WebSocketConnectionHandler {

    /** Closed by disconnect(), or by the server with a normal close (1000). */
    public static final int CLOSE_NORMAL = 1;
    /** The connection could not be established. */
    public static final int CLOSE_CANNOT_CONNECT = 2;
    /** An open connection was lost (dropped, closed abnormally, or forceDisconnect()). */
    public static final int CLOSE_CONNECTION_LOST = 3;

    public void onOpen() {
    }

    public void onClose(int code, String reason) {
    }

    public void onTextMessage(String payload) {
    }
}
