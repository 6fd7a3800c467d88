/*
 * Collects a user's tax and bank details, plus an image of their signature, to register them as a
 * vendor. The GST and update-later checkboxes act as a pair that swaps which form section is
 * shown. The signature comes back from an external picker in onActivityResult, is scaled to a file
 * under a size cap, and its path is kept in signPath. onClickComplete runs validateData, builds
 * the request from whichever section is active, and after the server confirms, deletes the scaled
 * file and finishes with RESULT_OK.
 */
package com.obtavan.earnpense;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.github.dhaval2404.imagepicker.ImagePicker;
import com.obtavan.earnpense.api.EarnpenseApi;
import com.obtavan.earnpense.api.EarnpenseListener;
import com.obtavan.earnpense.dialog.MessageDialog;
import com.obtavan.earnpense.utils.ScalingUtilities;
import com.obtavan.earnpense.utils.Util;
import com.obtavan.earnpense.view.CustomInputView;

import org.json.JSONObject;

import java.io.File;

public class VendorRegistration extends AppCompatActivity {

    /**
     * Paired choices. The GST section holds the state, provisional GSTIN and PAN fields; the
     * update-later section holds the three radio buttons.
     */
    private CheckBox haveGSTView, updateLaterView;
    private View gstLayoutView, updateLaterLayoutView;
    private CustomInputView stateView, provGstInView, panView;
    private RadioButton radio1, radio2, radio3;
    private CustomInputView accHolderNameView, accTypeView, accNumView, reAccNumView, ifscCodeView;
    private ImageView signView;
    /**
     * Path of the scaled signature file. It stays null until an accepted image is picked, and
     * validateData rejects the form while it is null.
     */
    private String signPath;
    private Button complete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vendor_registration);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        findAllViewsById();

    }

    /**
     * Handles the help icons next to PAN and provisional GSTIN by showing the matching explanation
     * in a single-button dialog. Any other view id shows nothing.
     */
    public void onClickWhatThis(View view) {
        int resId = view.getId();
        String desc = null;
        switch (resId) {
            case R.id.vreg_pan_wt:
                desc = getString(R.string.pan_req);
                break;
            case R.id.vreg_prov_gstin_wt:
                desc = getString(R.string.gstin_req);
                break;
        }
        if (desc != null) {
            MessageDialog dialog = new MessageDialog(this, desc, null,
                    getString(R.string.ok), null);
            dialog.show();
        }

    }

    private void findAllViewsById() {

        haveGSTView = findViewById(R.id.vreg_gst_checkbox);
        updateLaterView = findViewById(R.id.vreg_update_later_checkbox);
        gstLayoutView = findViewById(R.id.vreg_gst_layout);
        updateLaterLayoutView = findViewById(R.id.vreg_update_later_layout);
        stateView = findViewById(R.id.vreg_gst_state);
        provGstInView = findViewById(R.id.vreg_prov_gstin_et);
        panView = findViewById(R.id.vreg_pan_et);
        radio1 = findViewById(R.id.vreg_radio1);
        radio2 = findViewById(R.id.vreg_radio2);
        radio3 = findViewById(R.id.vreg_radio3);
        accHolderNameView = findViewById(R.id.vreg_acc_holder_name_et);
        accTypeView = findViewById(R.id.vreg_acc_type);
        accNumView = findViewById(R.id.vreg_acc_number_et);
        reAccNumView = findViewById(R.id.vreg_re_acc_number_et);
        ifscCodeView = findViewById(R.id.vreg_ifsc_et);
        signView = findViewById(R.id.vreg_sign_imageview);
        complete = findViewById(R.id.vreg_complete_button);

        // Tapping the GST box always leaves it checked, so it cannot be cleared by tapping it. It
        // switches sections only when update-later was checked, which makes the two boxes behave
        // like a two-way switch.
        haveGSTView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                haveGSTView.setChecked(true);
                if (updateLaterView.isChecked()) {
                    updateLaterView.setChecked(false);
                    updateLaterLayoutView.setVisibility(View.GONE);
                    gstLayoutView.setVisibility(View.VISIBLE);
                }
            }
        });

        // Mirrors the GST listener: the tapped box stays checked, and the other box is cleared
        // with the layouts swapped.
        updateLaterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateLaterView.setChecked(true);
                if (haveGSTView.isChecked()) {
                    haveGSTView.setChecked(false);
                    updateLaterLayoutView.setVisibility(View.VISIBLE);
                    gstLayoutView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Scales the picked image through ScalingUtilities with 480 and 800 as target dimensions into
     * a PNG file. The file is accepted only if its size in KB, found by integer division by 1024,
     * is 200 or less. For example, 204,800 bytes gives 200 and is accepted, while 205,824 bytes
     * gives 201 and is rejected with a toast, leaving any earlier signPath in place.
     */
    private void handleUCropResult(Uri resultUri) {
        if (resultUri == null) return;

        File imgFile = new File(ScalingUtilities.decodeFile(this, resultUri.getPath(),
                480, 800, Bitmap.CompressFormat.PNG));
        if (imgFile.getPath() == null) return;
        long sizeInKb = imgFile.length() / 1024;

        if (sizeInKb > 200) {
            Toast.makeText(this, getString(R.string.file_size_less_than_200kb), Toast.LENGTH_SHORT).show();
            return;
        }

        // The preview loads the picker's URI, while the path of the scaled file is what gets
        // uploaded.
        Glide.with(this).load(resultUri).into(signView);
        signPath = imgFile.getPath();
    }

    /**
     * Reads the display-name column from the first row the resolver returns for the URI, and
     * closes the cursor before returning.
     */
    @SuppressLint("Range")
    private static String queryName(ContentResolver resolver, Uri uri) {
        Cursor returnCursor =
                resolver.query(uri, null, null, null, null);
        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        returnCursor.moveToFirst();
        String name = returnCursor.getString(nameIndex);
        returnCursor.close();
        return name;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        // Only the picker started in uploadSign is handled here. Other codes go straight to super.
        if (ImagePicker.REQUEST_CODE == requestCode) {
            if (resultCode == RESULT_OK) {
                // The picker's result URI comes from the intent data and is passed on, null
                // included, to handleUCropResult, which returns early on null.
                final Uri resultUri = data.getData();
                handleUCropResult(resultUri);
            } else {
                Toast.makeText(this, "Unable to read image file", Toast.LENGTH_SHORT).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Clears old errors, then checks every field in screen order so that all problems are marked
     * at once, while focusView keeps only the first failing field. PAN and GSTIN are checked only
     * when the GST box is checked. A missing signature adds a toast but no focus target. Returns
     * true only when no check set cancel.
     */
    private boolean validateData() {
        stateView.setError(null);
        provGstInView.setError(null);
        panView.setError(null);
        accHolderNameView.setError(null);
        accNumView.setError(null);
        reAccNumView.setError(null);
        ifscCodeView.setError(null);

        View focusView = null;
        boolean cancel = false;

        if (haveGSTView.isChecked()) {
            if (provGstInView.getText().length() == 0) {
                provGstInView.setError(getString(R.string.prov_gstin_req));
                focusView = provGstInView;
                cancel = true;
            }
            if (panView.getText().length() == 0) {
                panView.setError(getString(R.string.pan_no_req));
                if (focusView == null) focusView = panView;
                cancel = true;
            } else if (!Util.isValidPAN(panView.getText().toString())) {
                panView.setError(getString(R.string.invalid_pan_no));
                if (focusView == null) focusView = panView;
                cancel = true;
            }
        }

        if (accHolderNameView.getText().length() == 0) {
            accHolderNameView.setError(getString(R.string.acc_holder_name_req));
            if (focusView == null) focusView = accHolderNameView;
            cancel = true;
        } else if (accHolderNameView.getText().length() < 3) {
            accHolderNameView.setError(getString(R.string.invalid_name));
            if (focusView == null) focusView = accHolderNameView;
            cancel = true;
        }

        // When both account fields are empty, both get the required error. Otherwise the number
        // must be 9 to 18 characters and match the re-entered one. A 10-digit number typed
        // identically twice passes; an 8-digit one fails with the mismatch message on both fields.
        if (accNumView.getText().length() == 0 && reAccNumView.getText().length() == 0) {
            accNumView.setError(getString(R.string.acc_no_req));
            reAccNumView.setError(getString(R.string.acc_no_req));

            if (focusView == null) focusView = accNumView;
            cancel = true;
        } else if (accNumView.getText().length() < 9 || accNumView.getText().length() > 18 ||
                !accNumView.getText().equals(reAccNumView.getText())) {
            accNumView.setError(getString(R.string.acc_no_mismatch));
            reAccNumView.setError(getString(R.string.acc_no_mismatch));

            if (focusView == null) focusView = accNumView;
            cancel = true;
        }

        if (ifscCodeView.getText().length() == 0) {
            ifscCodeView.setError(getString(R.string.ifsc_code_req));
            if (focusView == null) focusView = ifscCodeView;
            cancel = true;
        } else if (!Util.isValidIFSC(ifscCodeView.getText().toString())) {
            ifscCodeView.setError(getString(R.string.invalid_ifsc));
            if (focusView == null) focusView = ifscCodeView;
            cancel = true;
        }

        if (signPath == null) {
            cancel = true;
            Toast.makeText(this, getString(R.string.signature_req), Toast.LENGTH_SHORT).show();
        }

        if (focusView != null) focusView.requestFocus();
        return !cancel;
    }

    public void onClickComplete(View view) {
        if (!validateData()) return;

        JSONObject user = EarnpenseApi.userData;
        String userId = user.optString("id");

        String state = null, gstin = null, pan = null;
        String radioBtnValue = null;

        // Only the active section is sent. With GST, the state, GSTIN and PAN are filled and the
        // radio value is null. Otherwise those three are null and the radio value is "0" for
        // radio1, "1" for radio2 and "2" in any other case, which covers radio3.
        if (haveGSTView.isChecked()) {
            state = stateView.getSelectedItem().toString();
            gstin = provGstInView.getText();
            pan = panView.getText();
        } else {
            radioBtnValue = (radio1.isChecked())
                    ? "0" : (radio2.isChecked()) ? "1" : "2";
        }

        // The GST flag is sent as "1" or "0", and the account type is the spinner's current text.
        EarnpenseApi.registerVendor(this, haveGSTView.isChecked() ? "1" : "0",
                state, gstin, pan, radioBtnValue, accHolderNameView.getText(),
                accTypeView.getSelectedItem().toString(), accNumView.getText(),
                ifscCodeView.getText(), signPath, new EarnpenseListener() {
                    @Override
                    public void onSuccess() {
                        // The scaled signature file is removed once the server has accepted the
                        // registration, before closing with RESULT_OK for the caller.
                        if (signPath != null) {
                            File f = new File(signPath);
                            if (f.exists()) {
                                f.delete();
                            }
                        }
                        Toast.makeText(VendorRegistration.this, getString(R.string.vendor_reg_successfully), Toast.LENGTH_SHORT).show();
                        setResult(RESULT_OK);
                        finish();
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the picker with cropping, compression and a 480 by 800 result cap. Its result arrives
     * in onActivityResult under ImagePicker.REQUEST_CODE.
     */
    public void uploadSign(View view) {
        ImagePicker.with(this)
                .crop()
                .compress(1024)
                .maxResultSize(480, 800)
                .start();
    }
}
