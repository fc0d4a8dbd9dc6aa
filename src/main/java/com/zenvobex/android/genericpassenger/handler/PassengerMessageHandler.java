/*
 * Receives websocket messages for the passenger app and routes them to whichever
 * UserFragmentActivity is currently registered. onTextMessage parses each JSON payload and maps
 * its "action" path to an enum through WebSocketAction.parseAction. It then shows or clears a
 * system notification and calls the screen-specific method when the registered activity is of the
 * matching type. The single shared instance and the static connection are used together.
 * setActivity must come before connection events, since onOpen, onClose and the reconnect loop
 * call into the activity directly, and a closed connection starts a retry loop on the main thread.
 */
package com.zenvobex.android.genericpassenger.handler;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.activity.InTransactionOperationActivity;
import com.zenvobex.android.genericpassenger.activity.SplashActivity;
import com.zenvobex.android.genericpassenger.activity.UserFragmentActivity;
import com.zenvobex.android.genericpassenger.activity.WaitingForDriver;
import com.splunk.mint.Mint;
import com.oblania.common.application.CommonSettings;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketConnectionHandler;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Websocket Controller class
 */
public class PassengerMessageHandler extends WebSocketConnectionHandler {
   private static final String TAG = "PassengerMessageHandler";
   /**
    * Delay in milliseconds between reconnection attempts made by reconnect().
    */
   public static final int RECONNECT_TIMER = 3000;
   
   /**
    * Eagerly created single instance returned by instance(); the fields below are shared through
    * it.
    */
   private static PassengerMessageHandler _instance=new PassengerMessageHandler();
   
   public static PassengerMessageHandler instance() {
      return _instance;
   }
   
   /**
    * Non-null only while a reconnect loop is scheduled; reconnect() uses it as the guard against
    * starting a second loop.
    */
   private Handler reconnectHandler;
   /**
    * Receives the socket callbacks; setActivity replaces it, so messages go to whichever screen
    * registered last.
    */
   private UserFragmentActivity _activity = null;
   /**
    * Static, so every caller shares this one connection, and isConnected() reports on it.
    */
   public final static WebSocketConnection mConnection = new WebSocketConnection();

   
   public static final class WebSocketAction {
      public enum ACTIONS {
         CREATE_TRIP, ACCEPT_TRIP, RING_USER, HOLDING_USER, IN_TRANSACTION_TRIP, FINISH_TRIP, CANCEL_TRIP, RESEND_TRIP,
         PULLING_TRIPS, PULLING_TRIPS_IN_TRANSACTION, SET_AMOUNT, PAYMENT_STARTED, SEND_SMS, GET_OPERATION, PONG, UNKNOWN
      }
      /**
       * Takes the segment after the first slash, converts it to upper snake case and looks it up;
       * a name not in the map gives UNKNOWN.
       */
      public static ACTIONS parseAction(String receivedAction) {
         HashMap<String,ACTIONS> actionsAdapter = new HashMap<String, ACTIONS>() {
            {
               put("CREATE_TRIP", ACTIONS.CREATE_TRIP);
               put("ACCEPT_TRIP", ACTIONS.ACCEPT_TRIP);
               put("RING_USER", ACTIONS.RING_USER);
               put("HOLDING_USER", ACTIONS.HOLDING_USER);
               put("IN_TRANSACTION_TRIP", ACTIONS.IN_TRANSACTION_TRIP);
               put("FINISH_TRIP", ACTIONS.FINISH_TRIP);
               put("CANCEL_TRIP", ACTIONS.CANCEL_TRIP);
               put("RESEND_TRIP", ACTIONS.RESEND_TRIP);
               put("PULLING_TRIPS", ACTIONS.PULLING_TRIPS);
               // The server name PULL_IN_TRANSACTION differs from the enum constant it maps to.
               put("PULL_IN_TRANSACTION", ACTIONS.PULLING_TRIPS_IN_TRANSACTION);
               put("SET_AMOUNT", ACTIONS.SET_AMOUNT);
               put("PAYMENT_STARTED", ACTIONS.PAYMENT_STARTED);
               put("SEND_SMS", ACTIONS.SEND_SMS);
               put("GET_OPERATION", ACTIONS.GET_OPERATION);
               put("PONG", ACTIONS.PONG);
            }
         };
         String actionName;
         try {
            // Without a slash, split returns one element, so index 1 throws and the whole string
            // is used; "Pong" still ends up as PONG.
            actionName = receivedAction.split("/")[1];
         } catch(Exception e) {
            actionName = receivedAction;
         }
         // CamelCase to UPPER_SNAKE_CASE
         actionName = actionName.replaceAll("(.)(\\p{Upper})", "$1_$2").toUpperCase();
         // Example: "passenger/CancelTrip" gives "CancelTrip", then "Cancel_Trip", then
         // "CANCEL_TRIP"; "x/PullInTransaction" becomes "PULL_IN_TRANSACTION" and so
         // PULLING_TRIPS_IN_TRANSACTION.
         return (actionsAdapter.containsKey(actionName)) ? actionsAdapter.get(actionName) : ACTIONS.UNKNOWN;
      }
   } 
   
   
   @Override
   public void onOpen() {
      Log.d(TAG, "Status: Connected");
      _activity.onSocketConnectionOpened();
   }
   
   /**
    * Reconnect timer
    */
   public void reconnect(){
      // Only one loop may run: while reconnectHandler is set, further calls do nothing.
      if(reconnectHandler == null){
         Log.d("Reconnecting", "Creating timer");
         // Bound to the main looper, so connectSocket runs on the UI thread whatever thread calls
         // reconnect.
         this.reconnectHandler = new Handler(Looper.getMainLooper());
         Runnable r = new Runnable() {
            public void run() {
               if (!isConnected()) {
                  try {
                     Log.d("Reconnecting", "Trying to reconnect");
                     // A failing attempt is only logged, and the loop keeps going.
                     _activity.connectSocket();
                  } catch (Exception e) {
                     Log.d("Reconnecting", "No connection");
                  }
                  // Retries every RECONNECT_TIMER ms (3 s) until isConnected() is true.
                  reconnectHandler.postDelayed(this, RECONNECT_TIMER);
               } else {
                  Log.d("Reconnecting", "Already connected");
                  reconnectHandler.removeCallbacks(this);
                  // Clearing the field lets a later onClose start a fresh loop.
                  reconnectHandler = null;
               }
            }
         };
         // The first attempt runs as soon as the main looper handles it, without the 3 s delay.
         reconnectHandler.post(r);
      }
   }

   @Override
   public void onTextMessage(String payload) {
      Log.d(TAG, "Message received: " + payload);        
      try {
         JSONObject respObject = new JSONObject(payload);
         // A payload without "action" throws here, and the outer catch drops the whole message.
         String action = respObject.getString("action");
         Mint.logEvent(CommonSettings.MintEventsAndTransactions.WEB_SOCKET_MESSAGE_RECEIVED + " - " + action);
         int notificationId = 0;
         try {
            // The cast fails when the field is missing or not an Integer; notificationId then
            // stays 0.
            notificationId = (Integer) respObject.get("notification_id");
         } catch(Exception e) { Mint.logException(e); }
         // E.g. with no notification_id the id becomes 2000, so the text comes from
         // notification_message_2000.
         notificationId = (notificationId == 0) ? 2000 : notificationId; // default message if undefined
         String notificationTitle = ""; 
         String notificationMessage = "";
         // Title and message stay empty when no activity is registered.
         if (getActivity() != null) {
            notificationTitle = _activity.getString(R.string.app_name);
            // Looks up notification_message_<id>; an id with no resource falls back to the 2000
            // text.
            notificationMessage = getString("message", notificationId);
         }
         
         /*
          * PARSE WEBSOCKET MESSAGE
          */
         if(_activity != null) {
            WebSocketAction.ACTIONS parsedAction = WebSocketAction.parseAction(action);
            switch(parsedAction) {
               case CREATE_TRIP:
                  if(_activity instanceof WaitingForDriver) {
                     // The notification is shown only when the waiting screen is active.
                     showNotification(notificationTitle, notificationMessage, "createTrip", respObject);
                     ((WaitingForDriver)_activity).createTrip(respObject);
                  }
                  break;
               
               case ACCEPT_TRIP:
                  // Here the notification is shown whatever screen is registered; only
                  // WaitingForDriver moves on to the trip.
                  showNotification(notificationTitle, _activity.getString(R.string.notification_message_2015), "inTransactionTrip", respObject);
                  if(_activity instanceof WaitingForDriver) {
                     ((WaitingForDriver)_activity).inTransactionTrip(respObject);
                  }
                  break;
                  
               case RING_USER:
               // Both actions are handled identically.
               case HOLDING_USER:
                  if(_activity instanceof InTransactionOperationActivity) {
                     showNotification(notificationTitle, _activity.getString(R.string.notification_message_2019), "holdingUser", respObject);
                     ((InTransactionOperationActivity)_activity).holdingUser();
                  }
                  break;
                  
               case IN_TRANSACTION_TRIP:                  
                  // On the waiting screen this message goes to a different method and shows no
                  // notification.
                  if(_activity instanceof InTransactionOperationActivity) {
                     showNotification(notificationTitle, _activity.getString(R.string.notification_message_2017), "inTransactionTrip", respObject);
                     ((InTransactionOperationActivity)_activity).inTransactionTrip();
                  } else if(_activity instanceof WaitingForDriver) {
                     ((WaitingForDriver)_activity).inTransactionTripFailConnection(respObject);
                  }
                  break;
                  
               case FINISH_TRIP:
                  if(_activity instanceof InTransactionOperationActivity) {
                     showNotification(notificationTitle, _activity.getString(R.string.notification_message_2022), "finishTrip", respObject);
                     ((InTransactionOperationActivity)_activity).finishTrip();
                  }
                  break;
                  
               case CANCEL_TRIP:
                  // Clears notification 0, the single id that showNotification uses.
                  hideNotification(); // Hide notification on cancel trip
                  // Exact string match: a cancel arriving under any other prefix takes the else
                  // branch.
                  if(action.equals("passenger/CancelTrip")) { // Trip canceled by the passenger
                     if(_activity instanceof WaitingForDriver)
                        ((WaitingForDriver)_activity).cancelTripByUser(respObject);
                  } else { // Trip canceled by company or driver
                     if(_activity instanceof InTransactionOperationActivity) 
                        ((InTransactionOperationActivity)_activity).canceledTrip();
                     else if(_activity instanceof WaitingForDriver)
                        ((WaitingForDriver)_activity).cancelTripByCompany(respObject);
                  }
                  break;
                  
               case RESEND_TRIP:
                  if(_activity instanceof InTransactionOperationActivity) {
                     showNotification(notificationTitle, notificationMessage, "createTrip", respObject);
                     ((InTransactionOperationActivity)_activity).resendTrip(respObject);
                  }
                  break;
               
               case PULLING_TRIPS:
               case PULLING_TRIPS_IN_TRANSACTION:
                  // Both polling actions feed the same position update on the controller.
                  _activity.getController().onTaxiPositionUpdated(respObject);
                  break;
               
               case SET_AMOUNT:
                  // Exactly "passenger/SetAmount" is ignored; any other SetAmount action that
                  // carries an amount shows the confirmation.
                  if (!action.equals("passenger/SetAmount")) {
                     if (respObject.has("amount")) {
                        // The comma decimal separator is normalised, so "12,50" parses as 12.5; an
                        // unparsable amount throws into the outer catch.
                        String amount = respObject.getString("amount").replace(",", ".");
                        _activity.showAmountConfirmationAlert(Double.parseDouble(amount), respObject.getInt("opid"));
                     }
                  }
                  break;
                  
               case PAYMENT_STARTED:
                  // A missing opid throws JSONException, and the message is dropped.
                  _activity.onConfirmPaymentStarted(respObject.getInt("opid"));
                  break;
               
               case SEND_SMS:
                  // Any action containing "passenger" is skipped.
                  if (!respObject.getString("action").contains("passenger"))
                     _activity.getController().showSms(respObject);
                  break;
                  
               case GET_OPERATION:
                  _activity.getController().onGetOperation(respObject);
                  break;
               
               case PONG:
                  _activity.getController().onPong(respObject);
                  break;
                  
               case UNKNOWN:
               default:
                  break;
            }
         } 
      } catch (Exception e) { 
         // Every parse or handler failure is reported to Mint and swallowed, so the handler keeps
         // receiving later messages.
         Mint.logException(e); 
      }
   }

   @Override
   public void onClose(int code, String reason) {
      Log.d(TAG, "Connection lost (" + code + " - " + reason + ")");
      // The activity is told the connection closed before the retry loop starts.
      _activity.onSocketConnectionClosed();
      this.reconnect();
   }
   
   /**
    * Returns the same object as _activity, typed as Activity.
    */
   public Activity getActivity() {
      return _activity;
   }

   public void setActivity(UserFragmentActivity activity) {
      _activity = activity;
   }
   
   /**
    * Shows a notification
    * @param String titulo Contiene el título de la notificación.
    * @param String mensaje Contiene el mensaje de la notificación.
    * @param String action 
    * @param JSONObject respObject 
    */
   private void showNotification(String titulo, String mensaje, String action, JSONObject respObject) throws JSONException {
      
      NotificationManager mNotificationManager =
            (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
      
      // Tapping the notification opens SplashActivity as a launcher start, with the action name
      // and the raw JSON as extras.
      Intent intent = new Intent(getActivity(), SplashActivity.class);
      intent.setAction(Intent.ACTION_MAIN);
      intent.addCategory(Intent.CATEGORY_LAUNCHER);
      intent.putExtra("pendingAction", action);
      intent.putExtra("pendingActionParameters", respObject.toString());
      // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras,
      // so only the latest message's data is delivered.
      PendingIntent contentIntent = PendingIntent.getActivity(getActivity(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      
      NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getActivity());
      Notification notification = mBuilder.setSmallIcon(R.drawable.ic_stat_gcm).setContentTitle(titulo)
            .setContentIntent(contentIntent).setContentText(mensaje).build();
      // Auto-cancel removes the notification when tapped; the defaults add lights, sound and
      // vibration.
      notification.flags |= Notification.FLAG_AUTO_CANCEL;
      notification.defaults |= Notification.DEFAULT_LIGHTS;
      notification.defaults |= Notification.DEFAULT_SOUND;
      notification.defaults |= Notification.DEFAULT_VIBRATE;
      // Fixed id 0: each notification replaces the previous one.
      mNotificationManager.notify(0, notification);
   }
   
   /**
    * Hides previous notifications
    */
   private void hideNotification() {
      NotificationManager mNotificationManager =
            (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);      
      mNotificationManager.cancel(0);
   }  

   /**
    * Gets the string with the corresponding language
    * @param String identificador
    * @param int codigo
    * @return String 
    */
   private String getString(String identificador, int codigo){
      // E.g. ("message", 2015) builds "notification_message_2015".
      String ans= "notification_"+identificador+"_"+codigo;
      
      // getIdentifier returns 0 when no string resource of that name exists.
      int id = getActivity().getResources().getIdentifier(ans , "string", getActivity().getPackageName());
      if (id == 0) return getString(identificador, 2000); // no string of its own: the default message
      ans = getActivity().getResources().getString(id);
      
      return ans;
   }
   
   public boolean isConnected(){
      // Reads the static shared connection, so every instance reports the same state.
      return this.mConnection.isConnected();
   }
}
