/*
 * Sends a recorded audio file over a websocket as one JSON text message. The constructors fill the
 * fixed fields operator, driver, action and rtaxi; one overload stores them as JSON numbers and
 * the other as strings. broadcastAudio adds the file's base64 bytes and its name to that same
 * object and sends it.
 */
package com.oblania.common.audio;

import android.util.Base64;
import android.util.Log;

import com.google.gson.JsonObject;

import de.tavendo.autobahn.WebSocketConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class AudioBroadcaster {
    private static final String TAG = "AudioBroadcaster";

    /**
     * Kept across calls; each broadcastAudio replaces the bytes and filename members of this
     * object.
     */
    private JsonObject mBroadcastQuery;
    private WebSocketConnection mConnection;

    public AudioBroadcaster(Integer operatorId, Integer customerId, String messageType, int rtaxi,
                            WebSocketConnection connection) {

        mConnection = connection;
        mBroadcastQuery = new JsonObject();
        mBroadcastQuery.addProperty("operator", operatorId);
        mBroadcastQuery.addProperty("driver", customerId);
        mBroadcastQuery.addProperty("action", messageType);
        mBroadcastQuery.addProperty("rtaxi", rtaxi);
    }

    public AudioBroadcaster(String operatorId, String customerId, String messageType, String rtaxi,
                            WebSocketConnection connection) {

        mConnection = connection;
        mBroadcastQuery = new JsonObject();
        mBroadcastQuery.addProperty("operator", operatorId);
        mBroadcastQuery.addProperty("driver", customerId);
        mBroadcastQuery.addProperty("action", messageType);
        mBroadcastQuery.addProperty("rtaxi", rtaxi);
    }

    public void broadcastAudio(File audiofile) throws IOException {
        // The whole file is read into memory at once.
        byte[] fileData = new byte[(int) audiofile.length()];
        FileInputStream in = new FileInputStream(audiofile);
        in.read(fileData);
        in.close();
        // Base64.DEFAULT output contains line breaks.
        String base64Data = Base64.encodeToString(fileData, Base64.DEFAULT);
        mBroadcastQuery.addProperty("bytes", base64Data);
        mBroadcastQuery.addProperty("filename", audiofile.getName());
        // When not connected, an IOException is thrown, which RadioController.sendAudio reports as
        // an error.
        if(mConnection.isConnected()){
            mConnection.sendTextMessage(mBroadcastQuery.toString());
        }
        else {
            Log.w(TAG, "Broadcast fail: no connection");
            throw new IOException("Broadcast fail: no connection");
        }
    }
}
