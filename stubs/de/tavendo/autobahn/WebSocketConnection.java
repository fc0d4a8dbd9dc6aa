/*
 * Stand-in for autobahn's de.tavendo.autobahn.WebSocketConnection, a WebSocket client, handing
 * on to org.java_websocket.client.WebSocketClient (Java-WebSocket). As in autobahn, connect()
 * returns at once and every handler callback (onOpen, onTextMessage, onClose) is posted to the
 * Android main thread. A connection that cannot be established ends in
 * onClose(CLOSE_CANNOT_CONNECT, reason); an open one that drops in onClose(CLOSE_CONNECTION_LOST,
 * reason); disconnect() or a normal close by the server in onClose(CLOSE_NORMAL, reason).
 * isConnected() turns true when onOpen is delivered and false from disconnect()/forceDisconnect()
 * or when onClose is delivered. Callbacks of a connection replaced by a newer connect() are dropped.
 */
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.net.URISyntaxException;

public class WebSocketConnection {

    private static final String TAG = "WebSocketConnection";

    private volatile Client mClient;
    private volatile boolean mOpen;

    public WebSocketConnection() {
    }

    public void connect(String wsUri, WebSocketConnectionHandler wsHandler) throws WebSocketException {
        Client current = mClient;
        if (current != null && !current.mStopped) {
            throw new WebSocketException("already connected");
        }
        URI uri;
        try {
            uri = new URI(wsUri);
        } catch (URISyntaxException e) {
            throw new WebSocketException("invalid WebSockets URI", e);
        }
        if (!"ws".equals(uri.getScheme()) && !"wss".equals(uri.getScheme())) {
            throw new WebSocketException("unsupported scheme for WebSockets URI");
        }
        if (uri.getHost() == null) {
            throw new WebSocketException("no host in WebSockets URI");
        }
        Client client = new Client(uri, wsHandler);
        mOpen = false;
        mClient = client;
        client.connect();
    }

    public boolean isConnected() {
        return mOpen;
    }

    public void sendTextMessage(String payload) {
        Client client = mClient;
        if (client == null || !mOpen || !client.isOpen()) {
            Log.d(TAG, "not connected: message dropped");
            return;
        }
        try {
            client.send(payload);
        } catch (RuntimeException e) {
            Log.w(TAG, "could not send message", e);
        }
    }

    /** Closes the connection with a close handshake; the handler gets onClose(CLOSE_NORMAL, ...). */
    public void disconnect() {
        Client client = mClient;
        if (client == null || client.mStopped) {
            return;
        }
        client.mStopped = true;
        client.mCloseCode = WebSocketConnectionHandler.CLOSE_NORMAL;
        mOpen = false;
        client.close(CloseFrame.NORMAL);
    }

    /**
     * Drops the connection at once, without a close handshake; the handler gets
     * onClose(CLOSE_CONNECTION_LOST, ...).
     */
    public void forceDisconnect() {
        Client client = mClient;
        if (client == null || client.mStopped) {
            return;
        }
        client.mStopped = true;
        client.mCloseCode = WebSocketConnectionHandler.CLOSE_CONNECTION_LOST;
        mOpen = false;
        client.closeConnection(CloseFrame.ABNORMAL_CLOSE, "connection dropped");
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private final class Client extends WebSocketClient {

        private final WebSocketConnectionHandler mHandler;
        /** Set once disconnect() or forceDisconnect() was called, or the connection closed. */
        volatile boolean mStopped;
        /** The autobahn close code chosen by disconnect()/forceDisconnect(), or 0. */
        volatile int mCloseCode;
        private volatile boolean mWasOpened;

        Client(URI uri, WebSocketConnectionHandler handler) {
            super(uri);
            mHandler = handler;
        }

        private boolean isCurrent() {
            return mClient == this;
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            mWasOpened = true;
            if (mStopped) {
                // disconnect() came while the handshake was under way
                close(CloseFrame.NORMAL);
                return;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    if (!isCurrent() || mStopped) {
                        return;
                    }
                    mOpen = true;
                    if (mHandler != null) {
                        mHandler.onOpen();
                    }
                }
            });
        }

        @Override
        public void onMessage(final String message) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (isCurrent() && !mStopped && mHandler != null) {
                        mHandler.onTextMessage(message);
                    }
                }
            });
        }

        @Override
        public void onClose(final int code, final String reason, final boolean remote) {
            final int autobahnCode;
            if (mCloseCode != 0) {
                autobahnCode = mCloseCode;
            } else if (!mWasOpened) {
                autobahnCode = WebSocketConnectionHandler.CLOSE_CANNOT_CONNECT;
            } else if (remote && code == CloseFrame.NORMAL) {
                autobahnCode = WebSocketConnectionHandler.CLOSE_NORMAL;
            } else {
                autobahnCode = WebSocketConnectionHandler.CLOSE_CONNECTION_LOST;
            }
            mStopped = true;
            post(new Runnable() {
                @Override
                public void run() {
                    if (!isCurrent()) {
                        return;
                    }
                    mOpen = false;
                    mClient = null;
                    if (mHandler != null) {
                        mHandler.onClose(autobahnCode, reason);
                    }
                }
            });
        }

        @Override
        public void onError(Exception ex) {
            Log.d(TAG, "WebSocket error: " + ex);
        }
    }
}
