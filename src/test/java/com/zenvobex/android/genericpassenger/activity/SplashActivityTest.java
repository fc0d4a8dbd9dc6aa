/*
 * Checks that the splash screen, when no session is stored, moves on to the login screen and
 * finishes itself. The login screen reached through Screens.next must offer its login and
 * create-account buttons.
 */
package com.zenvobex.android.genericpassenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void withoutStoredSessionLoginFollows() {
        // Called first so that no credentials from an earlier test are stored.
        Screens.freshService();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        Activity next = Screens.next(splash);

        assertEquals(LoginActivity.class, next.getClass());
        assertTrue(splash.isFinishing());
        assertTrue(next.findViewById(R.id.login) instanceof Button);
        assertTrue(next.findViewById(R.id.createAccount) instanceof Button);
    }
}
