/*
 * Shows and edits the signed-in user's profile, which is held in the shared EarnpenseApi.userData
 * object. onCreate fills the editable fields once and chains the country, state and city spinners.
 * showUser repaints the read-only parts from userData and is passed as the completion callback to
 * every save: details, Aadhar, referral code and picture. A new picture comes back from the image
 * picker through onActivityResult, is scaled down and then uploaded. Without a signed-in user the
 * screen closes at once.
 */
package com.obtavan.earnpense;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;


import com.bumptech.glide.Glide;
import com.github.dhaval2404.imagepicker.ImagePicker;
import com.obtavan.earnpense.api.EarnpenseApi;
import com.obtavan.earnpense.dialog.AskAadharDialog;
import com.obtavan.earnpense.dialog.ProfileSaveChangesDialog;
import com.obtavan.earnpense.utils.ScalingUtilities;
import com.obtavan.earnpense.view.CustomInputView;

import org.json.JSONObject;

/**
 * The signed-in user's details: edits saved through ProfileSaveChangesDialog, the picture, the
 * Aadhar number, a friend's referral code and the user's own code.
 */
public class ProfileActivity extends ScreenActivity {

    private CustomInputView nameView, emailView, countryView, stateView, cityView, pincodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpScreen(R.layout.activity_profile, "My Profile");
        JSONObject user = EarnpenseApi.userData;
        // Every later step reads userData, so the screen cannot work without a signed-in user.
        if (user == null) {
            finish();
            return;
        }
        nameView = findViewById(R.id.name);
        emailView = findViewById(R.id.email);
        countryView = findViewById(R.id.country);
        stateView = findViewById(R.id.state);
        cityView = findViewById(R.id.city);
        pincodeView = findViewById(R.id.pincode);
        nameView.setText(user.optString("name"));
        emailView.setText(user.optString("email"));
        pincodeView.setText(user.optString("pincode"));
        // The saved state and district are passed as the wanted entries, so they are selected
        // again once their lists have been filled.
        RegistrationActivity.bindPlaces(this, countryView, stateView, cityView, user.optString("state"), user.optString("district"));
        showUser();

        // The picked, cropped and size-limited picture comes back in onActivityResult below.
        findViewById(R.id.profile_pic).setOnClickListener(v ->
                ImagePicker.with(this).crop().compress(1024).maxResultSize(480, 800).start());
        // The dialog receives the field values as they are at the moment of the click; the user id
        // comes from the userData captured in onCreate.
        findViewById(R.id.save).setOnClickListener(v -> new ProfileSaveChangesDialog(this, user.optString("id"),
                nameView.getText(), emailView.getText(), String.valueOf(countryView.getSelectedItem()),
                String.valueOf(stateView.getSelectedItem()), String.valueOf(cityView.getSelectedItem()),
                pincodeView.getText(), this::showUser).show());
        findViewById(R.id.aadhar_button).setOnClickListener(v ->
                new AskAadharDialog(this, "Enter your 12 digit Aadhar number", this::showUser).show());
        final EditText referralView = findViewById(R.id.referral_code);
        // The code is trimmed before it is sent; when it is accepted, showUser disables the field.
        findViewById(R.id.apply_referral).setOnClickListener(v ->
                EarnpenseApi.updateReferralManually(this, referralView.getText().toString().trim(), this::showUser));
    }

    /**
     * Reads userData afresh on each call rather than using the object captured in onCreate.
     */
    private void showUser() {
        JSONObject user = EarnpenseApi.userData;
        ((TextView) findViewById(R.id.mobile)).setText(user.optString("mobileNo"));
        ((TextView) findViewById(R.id.aadhar)).setText("Aadhar: " + user.optString("aadhar"));
        ((TextView) findViewById(R.id.my_referral_code)).setText("Your referral code: " + user.optString("referralCode"));
        // Once any referrer is recorded, the code field and its button stay disabled, so a code
        // can be applied only once from this screen.
        boolean referred = user.optString("referredBy").length() > 0;
        findViewById(R.id.referral_code).setEnabled(!referred);
        findViewById(R.id.apply_referral).setEnabled(!referred);
        String pic = user.optString("profile_pic");
        // An empty file name leaves the layout's default picture in place; otherwise the name is
        // appended to the image base path.
        if (pic.length() > 0) {
            Glide.with(this).load(EarnpenseApi.IMAGE_PATH + pic).into((ImageView) findViewById(R.id.profile_pic));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful picker result that carries a data URI is handled; cancelled picks fall
        // through.
        if (requestCode == ImagePicker.REQUEST_CODE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // The URI's path is used as a file path. ScalingUtilities fits the picture into
            // 480x800 as a JPEG in the cache and falls back to the original path when decoding or
            // writing fails.
            String path = ScalingUtilities.decodeFile(this, data.getData().getPath(), 480, 800, Bitmap.CompressFormat.JPEG);
            EarnpenseApi.updateProfilePic(this, path, this::showUser);
        }
    }
}
