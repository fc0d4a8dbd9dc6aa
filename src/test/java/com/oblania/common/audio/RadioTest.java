/*
 * Robolectric tests run RadioController through RadioStateMachine with a simulated microphone and
 * media player. A recording is encoded to MP3 and sent over a WebSocket to a local TaxiServer, and
 * a queued incoming message is played after a beep. setUp builds the machine, recorder and
 * controller, links the controller back into the machine, and adds an observer that appends every
 * state to states, so each test can compare the full sequence. The fields uploaded, reads, states
 * and players are written from callbacks while the test thread polls them in Screens.waitUntil
 * loops, hence the concurrent and volatile types.
 */
package com.oblania.common.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.oblania.common.R;
import com.oblania.common.application.CommonSettings;
import com.oblania.common.audio.RadioStateMachine.RadioState;
import com.oblania.common.audio.RadioStateMachine.Trigger;
import com.zenvobex.android.genericpassenger.Screens;
import com.zenvobex.backend.service.PassengerServiceImpl;

import de.tavendo.autobahn.WebSocketConnection;

import java.io.File;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import taxiserver.TaxiServer;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {

    /**
     * One server serves the whole class; Screens.server retries while another run still holds its
     * ports.
     */
    private static TaxiServer server;

    private final List<RadioState> states = new CopyOnWriteArrayList<>();
    /**
     * Paths of received messages, shared with the controller; PLAY takes its message from here,
     * and the playback test checks it is drained.
     */
    private final Queue<String> incoming = new ConcurrentLinkedQueue<>();
    /**
     * Counts microphone reads; each read sleeps 10 ms, so 100 reads are about one second of audio
     * and 20 about a fifth.
     */
    private final AtomicInteger reads = new AtomicInteger();
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
    /**
     * Null until the listener is called, then true on success and false on error; a Boolean rather
     * than a boolean, so tests can wait for it to become non-null.
     */
    private volatile Boolean uploaded;
    private RadioStateMachine machine;
    private SpeechRecorder recorder;
    private RadioController radio;

    private final RadioController.UploadListener listener = new RadioController.UploadListener() {
        @Override
        public void onSuccess() {
            uploaded = true;
        }

        @Override
        public void onError() {
            uploaded = false;
        }
    };

    @BeforeClass
    public static void startServer() {
        server = Screens.server();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        // Storage is mounted so the recorder can create its file; one test unmounts it to force a
        // failure.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both beep resources get a 100 ms duration so the shadow player can play them; each URI
        // must match exactly the data source the player is given.
        sound("android.resource://" + app.getPackageName() + "/" + R.raw.prip, 100);
        sound("android.resource://" + app.getPackageName() + "/" + R.raw.pip_pip, 100);
        // Each new player's shadow is kept in creation order, which lets the playback test list
        // the sources it played.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // the microphone: a tone at its real pace, 10 ms (80 samples) a read
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // An interrupted read returns no samples instead of throwing.
                    return 0;
                }
                // Never more than the requested size, so a short buffer is filled without overrun.
                int samples = Math.min(size, SpeechRecorder.SAMPLE_RATE / 100);
                for (int i = 0; i < samples; i++) {
                    // A non-silent sine of amplitude 8000 with a period of about 19 samples (2π ×
                    // 3), so the encoder gets real signal.
                    buffer[offset + i] = (short) (8000 * Math.sin(i / 3.0));
                }
                reads.incrementAndGet();
                return samples;
            }
        });
        machine = new RadioStateMachine();
        recorder = new SpeechRecorder(app, "passenger");
        radio = new RadioController(machine, recorder, new AudioPlayerWithCallback(app), incoming);
        // The controller takes the machine when it is built, and the machine needs the controller
        // to act on triggers, so this link can only be set once both exist.
        machine.setController(radio);
        machine.addObserver((observable, state) -> states.add((RadioState) state));
    }

    private static void sound(String source, int durationMs) {
        // MediaInfo takes the duration and a preparation delay, here none.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    @Test
    public void recordingIsEncodedToMp3AndBroadcast() throws Exception {
        TaxiServer.Account account = Screens.login(server, "radio@example.com");
        // The session token comes from the app's login just done; the socket URL carries the
        // account id and that token.
        String token = PassengerServiceImpl.getInstance(RuntimeEnvironment.getApplication()).session().token;
        WebSocketConnection socket = new WebSocketConnection();
        socket.connect(CommonSettings.API.HOST_SOCKET + "/passenger?id=" + account.id + "&token=" + token, null);
        // Upload is prepared only once the socket is open; an unconnected socket makes the send
        // fail, as the short-recording test shows.
        Screens.waitUntil(socket::isConnected);
        radio.prepareForUpload(new AudioBroadcaster("7", account.id, "RadioAudio", "1", socket), listener);

        radio.operateRadio(Trigger.RECORD);
        Screens.waitUntil(() -> reads.get() >= 100); // a second of speech
        radio.operateRadio(Trigger.END_RECORD);

        // Waits up to ten seconds for the server to receive a RadioAudio message; null means it
        // never arrived.
        String sent = server.awaitMessage("RadioAudio", 10000);
        assertNotNull(sent);
        // The server can see the message before the listener runs, so the result is awaited on its
        // own.
        Screens.waitUntil(() -> uploaded != null);
        JsonObject message = JsonParser.parseString(sent).getAsJsonObject();
        assertEquals(radio.getFilename(), message.get("filename").getAsString());
        assertTrue(radio.getFilename().endsWith(".mp3"));
        byte[] mp3 = Base64.decode(message.get("bytes").getAsString(), Base64.DEFAULT);
        assertTrue(mp3.length > 500);
        assertEquals(0xFF, mp3[0] & 0xFF); // an MPEG audio frame's sync word
        // Masking the top three bits of the second byte completes the eleven set bits of the sync:
        // 0xFF gives eight, 0xE0 three more.
        assertEquals(0xE0, mp3[1] & 0xE0);
        assertEquals(Boolean.TRUE, uploaded);
        assertEquals(Arrays.asList(RadioState.RECORDING, RadioState.ENCODING, RadioState.SENDING, RadioState.IDLE), states);
        assertFalse(recorder.getIsRecording());
        socket.disconnect();
    }

    @Test
    public void shortRecordingIsEncodedWholeAndWithoutAConnectionToldAsFailed() {
        // This WebSocketConnection is never connected, so sending fails and the listener gets
        // onError, yet the states still pass through SENDING.
        radio.prepareForUpload(new AudioBroadcaster("7", "1", "RadioAudio", "1", new WebSocketConnection()), listener);

        radio.operateRadio(Trigger.RECORD);
        Screens.waitUntil(() -> reads.get() >= 20); // a fifth of a second: "yes"
        radio.operateRadio(Trigger.END_RECORD);

        Screens.waitUntil(() -> uploaded != null);
        assertEquals(Boolean.FALSE, uploaded);
        assertEquals(Arrays.asList(RadioState.RECORDING, RadioState.ENCODING, RadioState.SENDING, RadioState.IDLE), states);
    }

    @Test
    public void aStartWithoutStorageLeavesTheRecorderReady() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, startRecording throws; the next call on the same recorder must
        // then succeed, showing the failure left it able to start.
        assertThrows(InterruptedIOException.class, recorder::startRecording);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(recorder.startRecording().endsWith(".pcm"));
        // Stops the recording that the second call started.
        recorder.stopRecording();
    }

    @Test
    public void incomingMessageBeepsThenPlays() throws Exception {
        File received = File.createTempFile("incoming", ".mp3");
        // The received file is registered with the shadow player like the beeps, here at 300 ms.
        sound(received.getPath(), 300);
        incoming.add(received.getPath());

        radio.operateRadio(Trigger.PLAY);

        // PLAY moves to BEEPING at once, before the looper runs.
        assertEquals(RadioState.BEEPING, machine.getCurrentState());
        Screens.waitUntil(() -> machine.getCurrentState() == RadioState.IDLE);
        assertEquals(Arrays.asList(RadioState.BEEPING, RadioState.PLAYING, RadioState.IDLE), states);
        List<DataSource> played = new ArrayList<>();
        for (ShadowMediaPlayer player : players) {
            played.add(player.getDataSource());
        }
        // Exactly two players, the pip_pip beep and then the message; the prip resource registered
        // in setUp is not played here.
        assertEquals(Arrays.asList(DataSource.toDataSource("android.resource://"
                        + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.pip_pip),
                DataSource.toDataSource(received.getPath())), played);
        assertTrue(incoming.isEmpty());
    }

    @Test
    public void emptyRecordingIsCancelledAndTheListenerTold() {
        radio.prepareForUpload(new AudioBroadcaster("7", "1", "RadioAudio", "1", new WebSocketConnection()), listener);

        radio.operateRadio(Trigger.RECORD);
        // With no samples recorded, encoding is cancelled: the states skip SENDING and the
        // listener is told of an error.
        radio.operateRadio(Trigger.END_RECORD); // released before the first sample

        Screens.waitUntil(() -> uploaded != null);
        assertEquals(Boolean.FALSE, uploaded);
        assertEquals(Arrays.asList(RadioState.RECORDING, RadioState.ENCODING, RadioState.IDLE), states);
        assertFalse(recorder.getIsRecording());
    }
}
