/*
 * Runs the shared library end to end under Robolectric and prints what happened instead of
 * asserting it. RadioScreen, built on the base activity, connects a WebSocket to a TaxiServer
 * obtained from Screens, records through the radio controller while its button is held, and
 * uploads the recording over that socket. When the server sends the same message back, the screen
 * saves and plays it. The test fakes the microphone and the media player through shadows, waits on
 * the screen's recorded radio states between steps, then opens a popup whose pick posts a
 * notification.
 */
package com.oblania.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.oblania.common.activity.ButtonBrodcastController;
import com.oblania.common.activity.DTFragmentActivity;
import com.oblania.common.application.CommonSettings;
import com.oblania.common.audio.AudioBroadcaster;
import com.oblania.common.audio.AudioPlayerWithCallback;
import com.oblania.common.audio.RadioController;
import com.oblania.common.audio.RadioStateMachine;
import com.oblania.common.audio.RadioStateMachine.RadioState;
import com.oblania.common.audio.RadioStateMachine.Trigger;
import com.oblania.common.audio.SpeechRecorder;
import com.zenvobex.android.genericpassenger.Screens;
import com.zenvobex.backend.service.PassengerServiceImpl;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketConnectionHandler;
import de.tavendo.autobahn.WebSocketException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import taxiserver.TaxiServer;

/**
 * The shared library's example (README): a screen on its base activity with a push-to-talk radio
 * over the server stand-in's socket, a popup list and a notification; prints what the library did.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    /** The caller's screen: its button owns the radio; incoming radio messages beep and play. */
    public static class RadioScreen extends DTFragmentActivity implements ButtonBrodcastController {
        /**
         * Every state the machine reports, in order; copy-on-write so the test can poll it while
         * states are appended.
         */
        final List<RadioState> states = new CopyOnWriteArrayList<>();
        /**
         * Shared with the controller: each received file's path is queued here before PLAY is
         * triggered.
         */
        final Queue<String> incoming = new ConcurrentLinkedQueue<>();
        final WebSocketConnection socket = new WebSocketConnection();
        RadioController radio;
        Button talk;
        Object picked;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so the base activity and its dialogs are
            // created in AppTheme.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            talk = new Button(this);
            talk.setText("Push to talk");
            talk.setOnTouchListener((view, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    onStartPressBroadcast();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    onEndPressBroadcast();
                }
                // Consuming ACTION_DOWN is what lets the button receive the matching ACTION_UP
                // that ends the recording.
                return true;
            });
            setContentView(talk);
            RadioStateMachine machine = new RadioStateMachine();
            radio = new RadioController(machine, new SpeechRecorder(this, "passenger"),
                    new AudioPlayerWithCallback(this), incoming);
            // Machine and controller refer to each other, so the controller is attached once both
            // exist; the observer then records each state change.
            machine.setController(radio);
            machine.addObserver((observable, state) -> states.add((RadioState) state));
            try {
                // The socket extra holds the full URL, and each text frame is parsed as one JSON
                // object.
                socket.connect(getIntent().getStringExtra("socket"), new WebSocketConnectionHandler() {
                    @Override
                    public void onTextMessage(String payload) {
                        onRadioMessage(JsonParser.parseString(payload).getAsJsonObject());
                    }
                });
            } catch (WebSocketException e) {
                showInfo(e.getMessage());
            }
            // Uploads travel over this same socket with the action RadioAudio, the action the test
            // awaits and onRadioMessage accepts.
            radio.prepareForUpload(new AudioBroadcaster("1", getIntent().getStringExtra("id"), "RadioAudio",
                    getString(R.string.rtaxi), socket), new RadioController.UploadListener());
        }

        @Override
        public void onStartPressBroadcast() {
            radio.operateRadio(Trigger.RECORD);
        }

        @Override
        public void onEndPressBroadcast() {
            radio.operateRadio(Trigger.END_RECORD);
        }

        private void onRadioMessage(JsonObject message) {
            // Frames without an action, or with any other action, are ignored.
            if (!message.has("action") || !"RadioAudio".equals(message.get("action").getAsString())) {
                return;
            }
            File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    "RadioDigital-down");
            File audio = new File(folder, message.get("filename").getAsString());
            // The folder is created before the stream opens, since FileOutputStream fails when the
            // parent directory is missing.
            folder.mkdirs();
            try (FileOutputStream out = new FileOutputStream(audio)) {
                out.write(Base64.decode(message.get("bytes").getAsString(), Base64.DEFAULT));
            } catch (IOException e) {
                // On a write error the message is toasted and nothing is queued or played.
                showMessage(e.getMessage());
                return;
            }
            incoming.add(audio.getPath());
            radio.operateRadio(Trigger.PLAY);
        }

        void choose(List<Object> items) {
            new PopupDialog(this, items) {
                @Override
                public void onSelected(Object item) {
                    // A pick is kept in picked, the dialog is closed and notification 1 is posted
                    // with the place in its text, e.g. "Meet me at Parking lot".
                    picked = item;
                    dismiss();
                    createNotification(1, "Radio", "Meet me at " + item, new Intent(RadioScreen.this, RadioScreen.class));
                }
            }.show();
        }
    }

    @Test
    public void run() throws Exception {
        AtomicInteger reads = new AtomicInteger();
        List<ShadowMediaPlayer> sounds = new CopyOnWriteArrayList<>();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every media source reports a 200 ms duration and no preparation delay, so each playback
        // finishes and the radio can return to idle.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0)); // the speaker
        // Each player created is kept, beeps and recordings alike, for the list printed later.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(10); // the microphone: a tone at its real pace
                } catch (InterruptedException e) {
                    return 0;
                }
                // Each read yields a hundredth of a second of audio, matching the 10 ms sleep, so
                // 100 reads make about one second.
                int samples = Math.min(size, SpeechRecorder.SAMPLE_RATE / 100);
                for (int i = 0; i < samples; i++) {
                    // The sample index continues across reads, so the sine has no jumps; dividing
                    // by 3 gives a period of about 19 samples, and 8000 stays well inside a
                    // short's 32767.
                    buffer[offset + i] = (short) (8000 * Math.sin((reads.get() * samples + i) / 3.0));
                }
                reads.incrementAndGet();
                return samples;
            }
        });
        TaxiServer server = Screens.server();
        try {
            TaxiServer.Account account = Screens.login(server, "radio.example@example.com");
            // The session token from the login goes into the socket URL together with the account
            // id.
            String token = PassengerServiceImpl.getInstance(RuntimeEnvironment.getApplication()).session().token;
            // The activity is registered with the shadow package manager under the app's package,
            // with app_name as its label, before it is built.
            ActivityInfo declared = new ActivityInfo(); // as the caller's manifest declares it, with its title
            declared.packageName = RuntimeEnvironment.getApplication().getPackageName();
            declared.name = RadioScreen.class.getName();
            declared.labelRes = R.string.app_name;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(declared);
            // setup() runs onCreate, so the socket connect and the upload preparation happen here.
            RadioScreen screen = Robolectric.buildActivity(RadioScreen.class, new Intent()
                    .putExtra("socket", CommonSettings.API.HOST_SOCKET + "/passenger?id=" + account.id + "&token=" + token)
                    .putExtra("id", account.id)).setup().get();
            // Pressing before the connection is open would leave no socket to upload over.
            Screens.waitUntil(screen.socket::isConnected);

            long down = SystemClock.uptimeMillis();
            screen.talk.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 0, 0));
            Screens.waitUntil(() -> reads.get() >= 100); // a second of speech
            screen.talk.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
            // Blocks until the server receives a RadioAudio message; the second argument bounds
            // the wait.
            String sent = server.awaitMessage("RadioAudio", 10000);
            // The local copy of the recording, under the controller's file name, is printed with
            // its size next to what the server decoded.
            File mp3 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    "RadioDigital/" + screen.radio.getFilename());
            System.out.println("MP3: " + mp3.getName() + ", " + mp3.length() + " bytes");
            JsonObject message = JsonParser.parseString(sent).getAsJsonObject();
            byte[] bytes = Base64.decode(message.get("bytes").getAsString(), Base64.DEFAULT);
            System.out.println("Server stand-in received: action " + message.get("action").getAsString()
                    + ", filename " + message.get("filename").getAsString() + ", " + bytes.length + " bytes decoded"
                    + String.format(", starting %02X %02X", bytes[0], bytes[1]));

            // Waiting for IDLE after the upload means the echoed message reaches an idle radio.
            Screens.waitUntil(() -> screen.states.contains(RadioState.IDLE));
            server.push(account.id, sent); // the dispatcher radios the same recording back
            // A later second IDLE marks the return to idle after the echo was handled, e.g. IDLE
            // at indexes 3 and 7 gives 7 > 3.
            Screens.waitUntil(() -> screen.states.lastIndexOf(RadioState.IDLE) > screen.states.indexOf(RadioState.IDLE));
            System.out.println("Radio states: " + screen.states);
            StringBuilder played = new StringBuilder();
            for (ShadowMediaPlayer sound : sounds) {
                // A sound from a raw resource prints as raw/ plus its entry name, any other as its
                // URI, such as the saved file's.
                played.append(sound.getSourceResId() != 0 ? "raw/" + screen.getResources().getResourceEntryName(
                        sound.getSourceResId()) : sound.getSourceUri()).append(' ');
            }
            System.out.println("Sounds played: " + played.toString().trim());

            screen.choose(Arrays.<Object>asList("Main entrance", "Parking lot", "Gate 3"));
            // The dialog's content holds a frame whose first child is the list; position 1 is
            // "Parking lot".
            ViewGroup content = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
            shadowOf((ListView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).performItemClick(1);
            System.out.println("Popup item picked: " + screen.picked);
            Notification shown = shadowOf(screen.getSystemService(NotificationManager.class)).getNotification(1);
            System.out.println("Notification: " + shown.extras.getString(Notification.EXTRA_TITLE) + ": "
                    + shown.extras.getString(Notification.EXTRA_TEXT));
            // The finally block stops the server even when a wait or a step throws.
            screen.socket.disconnect();
        } finally {
            server.stop();
        }
    }
}
