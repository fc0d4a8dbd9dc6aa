/*
 * Runs the passenger sign-up screen: it prefills the email, shows a country flag, lets the user
 * pick a calling code from a flag dialog, and submits the form. onCreate picks the flag from the
 * SIM country, then the company country, then the default calling code, while the calling code
 * itself comes separately from getCountryCallingCode(). The flag dialog and showFlag both join the
 * CountryCodes string array with the raw flag_indexes JSON, which maps lowercase short names to
 * offsets in the flags sprite sheet. A sign-up tap goes createAccount → validateForm, which checks
 * fields locally and then asks dS.checkMail. Only a successful check builds the request, prefixes
 * the phone with "+" and the current area, and calls dS.signup.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.Settings;
import com.zenvobex.backend.service.UserProtocol;
import com.elvavo.Exceptions;
import com.elvavo.Format;
import com.splunk.mint.Mint;
import com.oblania.common.application.CommonSettings;
import com.oblania.common.users.Session;
import com.oblania.common.view.EditTextWithTextView;

import java.io.IOException;
import java.io.InputStream;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateAccountActivity extends UserFragmentActivity {

    /**
     * Guards createAccount against repeat taps: set just before dS.signup is called, cleared only
     * when that call fails, and left set on success because the activity then finishes.
     */
    private boolean mCreatingAccount;

    @Inject.Content
    public EditText phone;
    @Inject.Content
    public EditTextWithTextView name;
    @Inject.Content
    public EditTextWithTextView lastName;
    @Inject.Content
    public EditTextWithTextView password;
    @Inject.Content
    public EditTextWithTextView mEmail;
    @Inject.Content
    public Button signUp;
    @Inject.Content
    public ImageView flagArea;

    /**
     * Calling code placed after "+" in front of the phone number at signup; starts from
     * getCountryCallingCode() and is replaced whenever the user picks a country in the flag
     * dialog.
     */
    private Integer area;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.create_account_passager);

        // The @Inject.Content fields are used right after this call, so injection has to come
        // after setContentView and before any of them is touched.
        Inject.into(this);

        mEmail.setText(getOwnerEmail());

        area = getCountryCallingCode();

        String areaId;
        // Flag source fallback: SIM country ISO first, then the company's country if that is
        // empty, then the short name looked up from the default calling code in CountryCodes.
        try {
            TelephonyManager tm = (TelephonyManager) this.getSystemService(Activity.TELEPHONY_SERVICE);
            // Get the ISO 3166-1 alpha-2 country code of the MCC for the SIM provider.
            areaId = tm.getSimCountryIso();
            if (areaId.length() == 0) {
                areaId = Settings.COMPANY.getCountry(this);
            }
            if (areaId.length() == 0) {
                // DEFAULT_COUNTRY is parsed as an integer calling code and matched against the
                // first column of CountryCodes.
                areaId = getCountryShortName(Integer.parseInt(CommonSettings.API.DEFAULT_COUNTRY));
            }
            showFlag(flagArea, areaId);
        } catch (JSONException ex) {
            Mint.logException(ex);
            ex.printStackTrace();

        }

        mActivityTitleId = R.string.sherlock_menu_registration_tittle;

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.action_bar, menu);


        return super.onCreateOptionsMenu(menu);

    }

    /**
     * Rebuilds the country list on every tap. Picking an entry closes the dialog, stores that
     * country's calling code in area and redraws the flag from its short name, so the flag and the
     * submitted prefix stay in step.
     */
    @Inject.Listener
    public void flagArea_OnClick(View v) throws JSONException {

        //setup an AlertDialog Builder.
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        final ArrayAdapter<Country> availableCountries = availableCountries();
        b.setAdapter(availableCountries, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Country selectedCountry = availableCountries.getItem(which);
                CreateAccountActivity.this.area = selectedCountry.getArea();
                try {
                    showFlag(flagArea, selectedCountry.getShortName());
                } catch (JSONException ex) {
                    Mint.logException(ex);
                    ex.printStackTrace();
                }
            }
        });
        b.create();
        b.show();

    }

    /**
     * Reads the whole raw resource in one read into a buffer sized by available(), decodes it as
     * UTF-8 and parses it as a JSON object. On IOException it logs and returns null instead of
     * throwing.
     */
    public JSONObject loadJSONFromRaw(int resource) throws JSONException {
        String json;

        try {
            InputStream is = getResources().openRawResource(resource);
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            Mint.logException(ex);
            ex.printStackTrace();
            return null;
        }

        return new JSONObject(json);
    }

    /**
     * Each CountryCodes entry is split on commas: column 0 is the integer calling code, column 1
     * the short name (lowercased as the flag key), column 2 the display name. An entry such as
     * "44,GB,Name" becomes Country(flag index of "gb", "Name", "GB", 44). Entries with a
     * non-numeric code or no flag key are logged and left out, so the list can be shorter than the
     * array.
     */
    public ArrayAdapter<Country> availableCountries() throws JSONException {
        ArrayAdapter<Country> countries;

        String[] splitted_country;
        JSONObject jsonFlags = loadJSONFromRaw(R.raw.flag_indexes);
        String[] countries_file = getResources().getStringArray(R.array.CountryCodes);
        countries = new ArrayAdapter<Country>(this, android.R.layout.simple_spinner_dropdown_item);

        for (String country : countries_file) {
            splitted_country = country.split(",");
            try {
                countries.add(new Country(jsonFlags.getInt(splitted_country[1].toLowerCase()), splitted_country[2], splitted_country[1], Integer.valueOf(splitted_country[0])));
            } catch (NumberFormatException | NullPointerException | JSONException nfe) {
                Mint.logException(nfe);
                nfe.printStackTrace();
            }
        }

        return countries;
    }

    /**
     * Linear scan returning column 1 of the first entry whose column 0 equals area, or null when
     * none matches. The Integer from valueOf is unboxed for ==, so values are compared, not
     * references.
     */
    public String getCountryShortName(int area) {

        String[] rl = getResources().getStringArray(R.array.CountryCodes);
        String[] g;
        for (String entry : rl) {
            g = entry.split(",");
            if (Integer.valueOf(g[0]) == area) {
                return g[1];
            }
        }

        return null;
    }

    /**
     * The JSON value for the lowercased short name is used as the y pixel offset of a 16×16 tile
     * in the flags sheet with x fixed at 0; index 32 crops rows 32 to 47.
     */
    public void showFlag(ImageView flag, String areaId) throws JSONException {
        JSONObject jsonFlags = loadJSONFromRaw(R.raw.flag_indexes);
        showSpriteSheet(flag, R.drawable.flags, 0, jsonFlags.getInt(areaId.toLowerCase()), 16, 16);

    }

    /**
     * Decodes the whole sheet on each call, closes the stream once decoding is done, crops fw×fh
     * at (fx, fy) and scales the crop to 32×32 with filtering. Bitmap.createBitmap throws
     * IllegalArgumentException if the crop falls outside the sheet.
     */
    public void showSpriteSheet(ImageView flag, int resource, int fx, int fy, int fw, int fh) {
        InputStream inputStream = getResources().openRawResource(resource);
        Bitmap map = BitmapFactory.decodeStream(inputStream);
        try {
            inputStream.close();
        } catch (IOException ex) {
            Mint.logException(ex);
        }
        Bitmap altered = Bitmap.createBitmap(map, fx, fy, fw, fh);
        map = Bitmap.createScaledBitmap(altered, 32, 32, true);


        flag.setImageBitmap(map);
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which is set as an error on that
     * field and focused. If every field is empty, one info message is shown instead. Password and
     * phone need at least 5 characters. Only after all local checks pass is the email sent to
     * dS.checkMail, and callback runs only on its success.
     */
    public void validateForm(final Runnable callback) {
        final String email = mEmail.getText().toString();
        String password = this.password.getText().toString();
        final String phone = this.phone.getText().toString();
        String name = this.name.getText().toString();
        String lastname = lastName.getText().toString();

        if (name.length() == 0 && lastname.length() == 0 && email.length() == 0 && password.length() == 0 && phone.length() == 0) {
            showInfo(getString(R.string.from_error_empty_fields));
        } else if (email.length() == 0) {
            mEmail.setError(getString(R.string.form_error_empty_email));
            mEmail.requestFocus();
        } else if (!email.matches("^[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+$")) {
            mEmail.setError(getString(R.string.form_error_invalid_email));
            mEmail.requestFocus();
        } else if (password.length() < 5) {
            this.password.setError(getString(R.string.error_password_size));
            this.password.requestFocus();
        } else if (phone.length() == 0) {
            this.phone.setError(getString(R.string.create_account_form_phone_is_empty));
            this.phone.requestFocus();
        } else if (phone.length() < 5) {
            this.phone.setError(getString(R.string.create_account_form_phone_is_tooshort));
            this.phone.requestFocus();
        } else if (name.length() == 0) {
            this.name.setError(getString(R.string.form_error_empty_name));
            this.name.requestFocus();
        } else if (lastname.length() == 0) {
            lastName.setError(getString(R.string.form_error_empty_last_name));
            lastName.requestFocus();

        } else {
            showSpinner(getString(R.string.validate_message));
            // The spinner is hidden on both outcomes; an error leaves the form open for
            // correction.
            dS.checkMail(mEmail.getText().toString(), Settings.COMPANY.getRtaxi(this), new Async.Observer<Session>() {
                @Override
                public void onResult(Session result) {
                    hideSpinner();
                    callback.run();

                }

                @Override
                public void onError(Throwable error) {
                    hideSpinner();
                    if (error instanceof Exceptions.ResponseStatusException) {
                        // Response status 109 is reported on the email field as an
                        // already-registered address; every other failure goes to the generic
                        // error display.
                        if (((Exceptions.ResponseStatusException) error).status == 109) {
                            mEmail.setError(getString(R.string.form_error_invalid_email_exist));
                            mEmail.requestFocus();
                        } else {
                            showError(error);
                        }
                    } else {
                        showError(error);
                    }
                }
            });
        }
    }

    /**
     * Entry point for the sign-up button. The request is built inside the validation callback, so
     * it reads the fields as they are once the remote email check has passed.
     */
    public void createAccount() {
        if(!mCreatingAccount) {
            validateForm(new Runnable() {
                @Override
                public void run() {


                    final UserProtocol.SignupRequest info = new UserProtocol.SignupRequest();
                    info.email = mEmail.getText().toString();
                    info.phone = phone.getText().toString();
                    info.password = password.getText().toString();
                    info.name = name.getText().toString();
                    info.lastName = lastName.getText().toString();
                    info.rtaxi = Settings.COMPANY.getRtaxi(CreateAccountActivity.this);

                    try {
                        // A ValidationException code is mapped through ERR_MESSAGES to a string
                        // resource, falling back to a generic form error, and the method returns
                        // without sending anything.
                        info.processAndValidate();
                    } catch (Format.ValidationException e) {
                        Mint.logException(e);
                        String errMessage = ERR_MESSAGES.containsKey(e.code) ? getString(ERR_MESSAGES.get(e.code)) : null;
                        if (errMessage == null)
                            errMessage = getString(R.string.create_account_form_error);
                        showInfo(errMessage);
                        return;
                    }
                    // The prefix is added after validation, so processAndValidate sees the number
                    // as typed; with area 44 and "123456", the request carries "+44123456".
                    info.phone = "+" + area.toString() + info.phone;

                    showSpinner(getString(R.string.create_account_spinner));
                    mCreatingAccount = true;
                    dS.signup(info, new Async.Observer<Session>() {
                        @Override
                        public void onResult(Session result) {
                            hideSpinner();
                            Intent intent = new Intent(CreateAccountActivity.this,
                                    MainActivity.class);
                            // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing
                            // MainActivity, and finish() drops this screen so back does not return
                            // to the form.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }

                        @Override
                        public void onError(Throwable ex) {
                            // Clearing the guard here is what allows another signup attempt after
                            // a failure.
                            mCreatingAccount = false;
                            hideSpinner();
                            showError(ex);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        showChoice(
                getString(R.string.create_account_cancel_popup_tittle),
                getString(R.string.create_account_cancel_popup_message),
                getString(R.string.create_account_cancel_popup_success),
                getString(R.string.create_account_cancel_popup_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Only a click id of 1 closes the screen; any other id leaves the form
                        // open.
                        if (id == 1) {
                            finish();
                        }
                    }
                }
        );
    }

    @Inject.Listener
    public void signUp_OnClick(View v) {
        createAccount();
    }
}
