/*
 * Opens the login screen and checks its password field, built from EditTextWithTextView: the label
 * reads the password string and the field masks its input. Focus shows the label and clears the
 * hint. Moving focus to the email field while the password is empty hides the label as INVISIBLE
 * and restores the password hint. Once the field holds text, the label stays visible after focus
 * leaves.
 */
package com.oblania.common.view;

import static org.junit.Assert.assertEquals;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.oblania.common.R;
import com.zenvobex.android.genericpassenger.activity.LoginStep2Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditTextWithTextViewTest {

    @Test
    public void labelShowsOnFocusOrWithTextAndHidesWhenEmptyAndUnfocused() {
        LoginStep2Activity screen = Robolectric.buildActivity(LoginStep2Activity.class).setup().get();
        EditTextWithTextView password = screen.mPassword;
        TextView label = password.findViewById(R.id.editTextWithTextViewTextView);
        EditText field = password.findViewById(R.id.editTextWithTextViewEditText);
        assertEquals(screen.getString(R.string.password), label.getText().toString());
        // TYPE_CLASS_TEXT combined with the password variation gives a masked text field.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, field.getInputType());

        password.requestFocus();
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals("", field.getHint().toString());

        screen.mEmail.requestFocus();
        assertEquals(View.INVISIBLE, label.getVisibility());
        assertEquals(screen.getString(R.string.password_hint), field.getHint().toString());

        password.requestFocus();
        password.setText("secret1");
        screen.mEmail.requestFocus();
        assertEquals(View.VISIBLE, label.getVisibility());
    }
}
