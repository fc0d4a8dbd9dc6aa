/*
 * Builds JSON messages for the passenger side of a websocket protocol and hands each one to the
 * inherited sendMessage. sendMessage sends over the connection that getConnection reads from
 * PassengerMessageHandler's static field. getInstance hands out one shared instance. cancelTrip,
 * passengerOnBoard and finishTrip build their payloads with the inherited createOperationJson,
 * differing only in operation type and action. The other methods set an action key and their own
 * fields directly.
 */
package com.zenvobex.android.genericpassenger.socket;

import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.backend.service.PassengerService;
import com.google.gson.JsonObject;
import com.oblania.common.socket.SocketMessageSender;
import com.oblania.common.trip.TypeOperation;
import com.oblania.common.users.UserService;

import de.tavendo.autobahn.WebSocketConnection;

public class PassengerSocketMessageSender extends SocketMessageSender {

    private static PassengerSocketMessageSender mInstance;

    public PassengerSocketMessageSender(UserService service) {
        super(service);
    }

    /**
     * A new instance is built only when none is cached or the cached one has a null service.
     * Otherwise the argument is ignored, so passing a different service later has no effect.
     */
    public static PassengerSocketMessageSender getInstance(PassengerService service) {
        if (mInstance == null || mInstance.mService == null) {
            mInstance = new PassengerSocketMessageSender(service);
        }
        return mInstance;
    }

    @Override
    protected WebSocketConnection getConnection() {
        return PassengerMessageHandler.mConnection;
    }

    public void cancelTrip(long opid) {
        JsonObject obj = createOperationJson(opid, TypeOperation.CANCELED, "passenger/CancelTrip");
        sendMessage(obj);
    }

    public void passengerOnBoard(long opid) {
        JsonObject obj = createOperationJson(opid, TypeOperation.INTRANSACTION, "passenger/InTransactionTrip");
        sendMessage(obj);
    }

    public void finishTrip(long opid) {
        JsonObject obj = createOperationJson(opid,TypeOperation.COMPLETED,"passenger/FinishTrip");
        sendMessage(obj);
    }

    /**
     * The sender's own user id comes from mService, so mService must be non-null when ping or pong
     * runs.
     */
    public void ping(double lat, double lng) {
        JsonObject obj = new JsonObject();
        obj.addProperty("action", "passenger/Ping");
        obj.addProperty("id", mService.userInfo().id);
        obj.addProperty("lat", lat);
        obj.addProperty("lng", lng);
        sendMessage(obj);
    }

    public void pong(String token, double lat, double lng) {
        JsonObject obj = new JsonObject();
        obj.addProperty("action", "Pong");
        obj.addProperty("id", mService.userInfo().id);
        obj.addProperty("token", token);
        // A coordinate of exactly 0 is treated as absent and its key is left out. For example, lat
        // 0 and lng -58.4 sends only lng.
        if (lat!=0) {
            obj.addProperty("lat", lat);
        }
        if (lng!=0) {
            obj.addProperty("lng", lng);
        }
        sendMessage(obj);
    }

    public void ackAudioReceived(String filename, String driverId) {
        JsonObject obj = new JsonObject();
        obj.addProperty("action", "ackMessageReceived");
        // Here the id key carries the driver's id, not the sender's user id as in ping and pong.
        obj.addProperty("id", driverId);
        obj.addProperty("filename", filename);
        sendMessage(obj);
    }

    public void askForNewAmount(int opid) {
        JsonObject obj = new JsonObject();
        obj.addProperty("action", "ResetAmount");
        obj.addProperty("opid", opid);
        sendMessage(obj);
    }

    public void notifyCreditTransactionFinished(long opid, double amount, String result, String HMAC) {
        JsonObject obj = new JsonObject();
        obj.addProperty("result", result);
        obj.addProperty("action", "CreditTransactionFinished");
        obj.addProperty("opid", opid);
        obj.addProperty("amount", amount);
        obj.addProperty("HMAC", HMAC);
        sendMessage(obj);
    }

    public void notifyPaymentStarted(long opid, String method) {
        JsonObject obj = new JsonObject();
        obj.addProperty("method", method);
        obj.addProperty("action", "PaymentStarted");
        obj.addProperty("opid", opid);
        sendMessage(obj);
    }

    /**
     * Sends only the action, with no user id or opid.
     */
    public void getOperation() {
        JsonObject obj = new JsonObject();
        obj.addProperty("action", "getOperation");
        sendMessage(obj);
    }

}
