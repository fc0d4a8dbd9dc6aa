/*
 * Checks the navigation drawer on the main, history, scheduled and settings screens for a
 * logged-in passenger whose account has a small photo. Each test builds a screen with Robolectric
 * and reads the name, email and picture the sidebar shows. It then taps entries through select,
 * which returns the class of the activity each tap started. The main screen must stay open after
 * navigating, while the other screens must finish once they hand off.
 */
package com.zenvobex.android.genericpassenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.Screens;
import com.zenvobex.android.genericpassenger.views.Sidebar;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import taxiserver.TaxiServer;

/** The sidebar of Main, History, Scheduled and Settings: the user, and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class SidebarTest {

    /**
     * Started in logIn and stopped in stopServer, so each test gets its own server.
     */
    private TaxiServer server;

    @Before
    public void logIn() throws Exception {
        server = Screens.server();
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        // The photo is a 40×30 JPEG, so the main test can tell the loaded picture apart by its
        // width of 40.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // The account that Screens.login returns gets the encoded bytes as its photo.
        Screens.login(server, "ana@example.com").photo = photo.toByteArray();
    }

    @After
    public void stopServer() {
        // Runs even when a test fails, so a server never outlives its test.
        server.stop();
    }

    /** Taps an entry of the screen's sidebar; gives the screen it starts. */
    private static String select(Activity screen, Sidebar.Item item) {
        Sidebar sidebar = (Sidebar) screen.findViewById(R.id.sidebar);
        // The item's ordinal serves as the row's view index, position and id, so the order of
        // Sidebar.Item must match the order of the rows.
        sidebar.navigation.performItemClick(sidebar.navigation.getChildAt(item.ordinal()), item.ordinal(), item.ordinal());
        // getNextStartedActivity takes the recorded intent off the queue, so repeated calls in one
        // test each see the activity started by their own tap.
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void mainSidebarShowsTheUserAndOpensTheScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Sidebar sidebar = (Sidebar) main.findViewById(R.id.sidebar);
        assertEquals("Ana Gomez", sidebar.name.getText().toString());
        // The number field is expected to show the account's email.
        assertEquals("ana@example.com", sidebar.number.getText().toString());
        // The picture arrives after setup, so the test polls until the bitmap is 40 wide, the
        // width of the photo from logIn.
        Screens.waitUntil(() -> ((BitmapDrawable) sidebar.picture.getDrawable()).getBitmap().getWidth() == 40);

        assertEquals(HistoryActivity.class.getName(), select(main, Sidebar.Item.HISTORY));
        assertEquals(ScheduledActivity.class.getName(), select(main, Sidebar.Item.SCHEDULED));
        assertEquals(SettingsActivity.class.getName(), select(main, Sidebar.Item.PROFILE));
        // Unlike the other screens, main keeps running after starting each of the three.
        assertFalse(main.isFinishing());
    }

    @Test
    public void otherScreensCarryTheSidebar() {
        // Each row holds the screen to build, the entry to tap and the screen expected to start,
        // always different from the screen itself.
        Object[][] screens = {
                {HistoryActivity.class, Sidebar.Item.PROFILE, SettingsActivity.class},
                {ScheduledActivity.class, Sidebar.Item.HISTORY, HistoryActivity.class},
                {SettingsActivity.class, Sidebar.Item.SCHEDULED, ScheduledActivity.class}};
        for (Object[] s : screens) {
            Activity screen = Robolectric.buildActivity((Class<? extends Activity>) s[0]).setup().get();
            Sidebar sidebar = (Sidebar) screen.findViewById(R.id.sidebar);
            assertEquals("Ana Gomez", sidebar.name.getText().toString());
            assertEquals(((Class<?>) s[2]).getName(), select(screen, (Sidebar.Item) s[1]));
            // Every non-main screen finishes once its sidebar has started another screen.
            assertTrue(screen.isFinishing());
        }
    }
}
