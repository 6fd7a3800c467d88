/*
 * Collects sign-up details, checks them locally and registers through EarnpenseApi. After
 * registration its callback sends the locally kept cart to the server. The static bindPlaces
 * chains three spinners: picking a country fills the states, and picking a state fills the cities.
 * Each list is a string-array resource named after the picked item. ProfileActivity reuses
 * bindPlaces with the user's saved values.
 */
package com.obtavan.earnpense;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;


import com.obtavan.earnpense.api.EarnpenseApi;
import com.obtavan.earnpense.utils.Util;
import com.obtavan.earnpense.view.CustomInputView;

/**
 * Sign up: name, mobile, password, email, pincode and country, state and city. On success the
 * local cart goes to the server and the screen ends with RESULT_OK.
 */
public class RegistrationActivity extends ScreenActivity {

    private CustomInputView nameView, mobileView, passwordView, emailView, pincodeView, countryView, stateView, cityView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpScreen(R.layout.activity_registration, "Sign up");
        nameView = findViewById(R.id.name);
        mobileView = findViewById(R.id.mobile);
        passwordView = findViewById(R.id.password);
        emailView = findViewById(R.id.email);
        pincodeView = findViewById(R.id.pincode);
        countryView = findViewById(R.id.country);
        stateView = findViewById(R.id.state);
        cityView = findViewById(R.id.city);
        // There is no saved place to restore, so the first entry of each list stays selected.
        bindPlaces(this, countryView, stateView, cityView, null, null);
        findViewById(R.id.register).setOnClickListener(v -> register());
    }

    /**
     * Fields are checked from the bottom of the form upwards. When several are bad, each one shows
     * its error, but focus ends on the topmost bad field, with name winning over mobile and so on.
     */
    private void register() {
        View focusView = null;
        if (!Util.isValidPincode(pincodeView.getText())) {
            pincodeView.setError(getString(R.string.invalid_pincode));
            focusView = pincodeView;
        }
        if (!Util.isValidEmail(emailView.getText())) {
            emailView.setError(getString(R.string.invalid_email));
            focusView = emailView;
        }
        if (!Util.isPasswordValid(passwordView.getText())) {
            passwordView.setError(getString(R.string.invalid_pass));
            focusView = passwordView;
        }
        if (!Util.isContactValid(mobileView.getText())) {
            mobileView.setError(getString(R.string.invalid_mobile_no));
            focusView = mobileView;
        }
        if (nameView.getText().trim().length() == 0) {
            nameView.setError(getString(R.string.invalid_name));
            focusView = nameView;
        }
        // Any local error stops here, before anything is sent.
        if (focusView != null) {
            focusView.requestFocus();
            return;
        }
        // Only the name is trimmed; the other fields are sent as typed. The callback pushes the
        // local cart to the server.
        EarnpenseApi.register(this, nameView.getText().trim(), mobileView.getText(), passwordView.getText(),
                emailView.getText(), pincodeView.getText(), String.valueOf(countryView.getSelectedItem()),
                String.valueOf(stateView.getSelectedItem()), String.valueOf(cityView.getSelectedItem()),
                () -> Util.updateCartDataToServer(this));
    }

    /**
     * Fills the state spinner with the chosen country's states and the city spinner with the chosen
     * state's cities, from the arrays named after them; the given state and city are chosen when
     * they are offered.
     */
    static void bindPlaces(final Context context, final CustomInputView countryView, final CustomInputView stateView,
                           final CustomInputView cityView, final String state, final String city) {
        // Every selection, including the first one a spinner makes after it gets an adapter,
        // refills the dependent list.
        countryView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The same wanted state is passed each time, so switching back to the user's
                // country selects it again if it is listed.
                fill(context, stateView, String.valueOf(countryView.getSelectedItem()), state);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        stateView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                fill(context, cityView, String.valueOf(stateView.getSelectedItem()), city);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Turns the picked name into a resource name by replacing spaces with underscores and dropping
     * parentheses; for example "Delhi (NCT)" becomes "Delhi_(NCT)" and then "Delhi_NCT".
     */
    private static void fill(Context context, CustomInputView view, String arrayName, String wanted) {
        String[] items = Util.getStringArrayResourceByName(context, arrayName.replace(" ", "_").replace("(", "").replace(")", ""));
        // A name with no matching array gives an empty list instead of a crash.
        if (items == null) items = new String[0];
        view.setAdapter(new ArrayAdapter<>(context, R.layout.support_simple_spinner_dropdown_item, items));
        // The loop has no break, so with duplicate entries the last match is selected. A null
        // wanted value matches nothing and leaves the first entry selected.
        for (int i = 0; i < items.length; i++) {
            if (items[i].equals(wanted)) view.setSelection(i);
        }
    }
}
