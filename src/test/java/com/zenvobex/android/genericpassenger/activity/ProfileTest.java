/*
 * Robolectric tests that drive the profile screen, SettingsActivity, and check what reaches the
 * TaxiServer account of the logged-in passenger. The helpers open the screen and run the main
 * looper's queued work, press the save button, choose a photo source from the screen's dialog, and
 * write JPEG files of a given size for the screen to read. MediaStoreProvider answers the screen's
 * media store calls with a fixed picture URI and the file path held in its static field, so a test
 * must set that path before delivering a gallery result. The last test logs out and logs in again
 * to show that a photo taken before logout is not uploaded for the next user.
 */
package com.zenvobex.android.genericpassenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.Screens;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDataSource;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDto;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import taxiserver.TaxiServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * The rule's server field holds the accounts the tests read back, and LoggedIn.EMAIL names the
     * account the screen starts with.
     */
    @Rule
    public final LoggedIn passenger = new LoggedIn();

    @Test
    public void fieldsComeFromTheSessionAndSaveSendsThemAndCloses() {
        SettingsActivity profile = open();
        // Joins the four fields with single spaces, so one assertion checks that all of them were
        // filled from the session.
        assertEquals("Ana Gomez " + LoggedIn.EMAIL + " 5550101", profile.mFirstName.getText() + " "
                + profile.mLastName.getText() + " " + profile.mEmail.getText() + " " + profile.mPhone.getText());

        profile.mFirstName.setText("Anabel");
        profile.mPhone.setText("5550202");
        // No id is used for the save button: it is taken to be the last child of the layout that
        // holds the phone field, so reordering that layout changes which view gets clicked.
        ViewGroup form = (ViewGroup) profile.mPhone.getParent();
        form.getChildAt(form.getChildCount() - 1).performClick();
        // The account is read only after the screen is finishing, so the assertion sees the saved
        // values and not the ones from before the click.
        Screens.waitUntil(profile::isFinishing);
        TaxiServer.Account account = passenger.server.account(LoggedIn.EMAIL);
        assertEquals("Anabel Gomez 5550202", account.firstName + " " + account.lastName + " " + account.phone);
    }

    @Test
    public void photoFromCameraOrGalleryIsResizedShownRoundAndUploadedAndRotateTurnsIt() throws Exception {
        SettingsActivity profile = open();
        // Index 0 in the source dialog is the camera, and the returned intent is the request the
        // screen started for a result.
        Intent camera = choosePhoto(profile, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera result below carries no data, so the screen has to read the picture from this
        // 900x600 file under external storage.
        File temp = jpeg(new File(Environment.getExternalStorageDirectory(), "temp.jpg"), 900, 600);
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
        // A 900x600 picture is shown as a 300x300 square.
        assertEquals("300x300", shown(profile));
        // The temporary camera file is gone once it has been read.
        assertFalse(temp.exists());
        // Drawing into a 200x200 canvas records exactly one circle paint, which is how the round
        // display is checked.
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        profile.profilePic.draw(canvas);
        assertEquals("drawn as a circle", 1, shadowOf(canvas).getCirclePaintHistoryCount());
        // The upload happens after the picture is shown, so the test polls the server until the
        // account has a photo.
        Screens.waitUntil(() -> passenger.server.account(LoggedIn.EMAIL).photo != null);

        // Kept so the gallery upload can be detected below by a change of array reference.
        byte[] fromCamera = passenger.server.account(LoggedIn.EMAIL).photo;
        // The provider's query returns this path, so it must be set before the gallery result is
        // delivered. The 600x900 picture is later shown as 200x200.
        MediaStoreProvider.path = jpeg(new File(profile.getCacheDir(), "beach.jpg"), 600, 900).getPath();
        Intent gallery = choosePhoto(profile, 1);
        // The gallery request is a chooser whose EXTRA_INTENT holds the ACTION_PICK intent.
        assertEquals(Intent.ACTION_PICK, ((Intent) gallery.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(MediaStoreProvider.PICTURE));
        assertEquals("200x200", shown(profile));
        // Compares references, so it waits until a different byte array has replaced the camera
        // photo on the server.
        Screens.waitUntil(() -> passenger.server.account(LoggedIn.EMAIL).photo != fromCamera);

        profile.rotate.performClick();
        Bitmap turned = ((BitmapDrawable) profile.profilePic.getDrawable()).getBitmap();
        // The rotated bitmap's Robolectric description records a 90-degree rotation, and the same
        // bitmap is the picture held in the session credentials.
        assertTrue(shadowOf(turned).getDescription().contains("rotate 90"));
        assertEquals(turned, LoggedIn.service().credentials().getPicture());
    }

    @Test
    public void withoutStoredSettingsSaveSendsTheTypedFields() {
        // The last argument is the phone, left null here, so the save must send the phone typed
        // into the form.
        passenger.server.addAccount("eva@example.com", "secret1", "Eva", "Ruiz", null);
        Screens.login(passenger.server, "eva@example.com");
        SettingsActivity profile = open();
        profile.mFirstName.setText("Eva");
        profile.mLastName.setText("Ruiz");
        profile.mPhone.setText("5550303");
        save(profile);
        assertEquals("5550303", passenger.server.account("eva@example.com").phone);
    }

    @Test
    public void logoutAsksThenRemovesTripsClearsSessionClosesSocketAndOpensLogin() {
        // A local trip row is stored before logout so that its removal can be checked afterwards.
        TripDataSource trips = new TripDataSource(RuntimeEnvironment.getApplication());
        trips.open();
        trips.createTrip(new TripDto().setId(1001L));
        SettingsActivity profile = open();
        String id = passenger.server.account(LoggedIn.EMAIL).id;
        profile.connectSocket();
        // Waits for both sides: the client handler reports a connection and the server lists this
        // passenger's id.
        Screens.waitUntil(() -> PassengerMessageHandler.instance().isConnected()
                && passenger.server.connectedPassengers().contains(id));

        // The logout menu item first shows a confirmation dialog; nothing is cleared until its
        // positive button is clicked.
        shadowOf(profile).clickMenuItem(R.id.action_logout);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(profile.getString(R.string.settings_menu_dialog_message), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work that the confirmation posted to the main looper before the checks below.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(LoginActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        assertTrue(profile.isFinishing());
        trips.open();
        assertTrue(trips.getTrips().isEmpty());
        // Reloads the session from storage, so a null result shows that the stored credentials
        // were cleared and not only the copy in memory.
        LoggedIn.service().restoreSession();
        assertNull(LoggedIn.service().credentials());
        // The server drops the passenger's connection after logout, which the test polls for.
        Screens.waitUntil(() -> !passenger.server.connectedPassengers().contains(id));
    }

    @Test
    public void afterLogoutTheNextUsersSaveUploadsNoPhotoOfTheLastOne() throws Exception {
        SettingsActivity profile = open();
        Intent camera = choosePhoto(profile, 0);
        jpeg(new File(Environment.getExternalStorageDirectory(), "temp.jpg"), 900, 600);
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
        // The camera intent is also the next started activity. Reading it removes it from that
        // queue, which leaves the login screen's intent next for Screens.next below.
        assertEquals(camera, shadowOf(profile).getNextStartedActivity());
        shadowOf(profile).clickMenuItem(R.id.action_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // A second account, with a phone, for the user who logs in after the logout.
        passenger.server.addAccount("eva@example.com", "secret2", "Eva", "Ruiz", "5550102");
        LoginActivity login = (LoginActivity) Screens.next(profile);
        login.login.performClick();
        LoginStep2Activity step2 = (LoginStep2Activity) Screens.next(login);
        step2.mEmail.setText("eva@example.com");
        step2.mPassword.setText("secret2");
        step2.login.performClick();
        Screens.started(step2);
        // Saving a freshly opened profile for Eva must not upload the photo taken by the previous
        // user.
        save(open());
        assertNull(passenger.server.account("eva@example.com").photo);
    }

    /**
     * Presses the save button (the last child of the phone field's layout) and returns once the
     * screen is finishing.
     */
    private static void save(SettingsActivity profile) {
        ViewGroup form = (ViewGroup) profile.mPhone.getParent();
        form.getChildAt(form.getChildCount() - 1).performClick();
        Screens.waitUntil(profile::isFinishing);
    }

    private static SettingsActivity open() {
        // setup() takes the activity through create, start and resume, and the looper idle runs
        // the work it posted while loading.
        SettingsActivity profile = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return profile;
    }

    /** Clicks the photo, picks camera (0) or gallery (1) and returns the request the screen started. */
    private static Intent choosePhoto(SettingsActivity profile, int source) {
        // Registers the provider under MediaStore.AUTHORITY before the click, so the screen's
        // media store calls reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        profile.profilePic.performClick();
        // Clicks the item at that index in the latest alert dialog, which is the photo source list
        // opened by clicking the picture.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
        return shadowOf(profile).getNextStartedActivityForResult().intent;
    }

    private static String shown(SettingsActivity profile) {
        // Reports the displayed bitmap's size as "WxH", for example "300x300".
        Bitmap shown = ((BitmapDrawable) profile.profilePic.getDrawable()).getBitmap();
        return shown.getWidth() + "x" + shown.getHeight();
    }

    private static File jpeg(File file, int width, int height) throws Exception {
        // Creates missing parent directories, then writes a black RGB image of the given size with
        // ImageIO from the JVM.
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** The device's media store: scans a file into PICTURE, whose file is at path. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * The external images content URI with "7" appended. It is returned by call and sent back
         * as the gallery result data.
         */
        static final Uri PICTURE = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
        /**
         * Static, so the value is shared by every provider instance and stays in place between
         * tests unless it is set again.
         */
        static String path;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, PICTURE);
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        /**
         * Returning true lets the provider be created; the other operations change nothing and
         * return null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
