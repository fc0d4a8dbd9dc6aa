/*
 * Builds JSON operation messages and sends them as text over a WebSocket connection that each
 * subclass supplies through getConnection. sendSms fills the shared fields via
 * createOperationJson, adds its code, and calls sendMessage. sendMessage logs the action to Mint,
 * adds the user id and session token from UserService, then sends.
 */
package com.oblania.common.socket;

import android.util.Log;

import com.google.gson.JsonObject;
import com.splunk.mint.Mint;
import com.oblania.common.application.CommonSettings;
import com.oblania.common.trip.SmsType;
import com.oblania.common.trip.TypeOperation;
import com.oblania.common.users.UserService;

import de.tavendo.autobahn.WebSocketConnection;

public abstract class SocketMessageSender {

    private static final String TAG = "SocketMessageSender";
    protected UserService mService;

    public SocketMessageSender(UserService service) {
        mService = service;
    }

    protected void sendMessage(JsonObject message) {
        // get returns a JsonElement whose toString keeps the JSON quotes, so the event for a
        // sendSms message ends in - "sendSms" with the quotes.
        if (message.has("action")) {
            Mint.logEvent(CommonSettings.MintEventsAndTransactions.WEB_SOCKET_MESSAGE_SENT + " - " + message.get("action").toString());
        }
        Log.d(TAG, "Sending message: " + message.toString());

        // If the user info or the session is missing, the NullPointerException is logged and the
        // message is still sent, without whichever of these fields had not yet been added.
        try {
            message.addProperty("validation_id", mService.userInfo().id);
            message.addProperty("token", mService.session().token);
        } catch (NullPointerException e) {
            Mint.logException(e);
        }
        getConnection().sendTextMessage(message.toString());
    }

    /**
     * Returns a JsonObject with the basic fields of any operation message.
     */
    protected JsonObject createOperationJson(long opid, TypeOperation status,
                                             String action) {
        JsonObject obj = new JsonObject();
        obj.addProperty("opid", opid);
        obj.addProperty("status", status.toString());
        obj.addProperty("action", action);
        return obj;
    }

    public void sendSms(long opid, TypeOperation status, SmsType smsCode) {
        JsonObject obj = createOperationJson(opid, status, "sendSms");
        obj.addProperty("SMS_code", smsCode.toString());
        sendMessage(obj);
    }

    protected abstract WebSocketConnection getConnection();
}
