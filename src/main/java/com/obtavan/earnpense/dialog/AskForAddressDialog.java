/*
 * Collects a delivery address in a dialog that either adds a new address or edits an existing one,
 * depending on whether an address object was passed to the constructor. onCreate inflates the
 * layout and wires views through findAllViewsById, which also pre-fills fields from that object;
 * the save button then routes to saveDetails or updateDetails. Both paths run validateData first,
 * call EarnpenseApi, forward the returned address list to the optional listener and close the
 * dialog. In edit mode only changed fields are sent, and unchanged ones are passed as null.
 */
package com.obtavan.earnpense.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obtavan.earnpense.R;
import com.obtavan.earnpense.api.EarnpenseApi;
import com.obtavan.earnpense.api.EarnpenseArrayListener;
import com.obtavan.earnpense.utils.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class AskForAddressDialog extends Dialog {

    private Context context;
    private EarnpenseArrayListener listener;
    private TextView dialogTitleView;
    private EditText nameView, mobileView, cityView, pincodeView, addressView, landmarkView;
    private Spinner stateView;
    /**
     * Existing address being edited, or null for a new one; whether it is null picks the title,
     * button label, prefill and save path, and its "id" identifies the record on update.
     */
    private JSONObject addressObj;
    private Button save;

    public AskForAddressDialog(Context context, JSONObject addressObj, EarnpenseArrayListener listener){
        super(context);
        this.context = context;
        this.addressObj = addressObj;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ask_for_address_layout);
        findAllViewsById();

        // findAllViewsById has already run, so the title and button views exist here; the layout's
        // own text serves the add case.
        if(addressObj != null){
            dialogTitleView.setText(context.getString(R.string.update_delivery_details));
            save.setText(context.getString(R.string.update));
        }
    }

    /**
     * Prefills each field from the address JSON; optString yields an empty string for a missing
     * key, so absent fields show blank instead of failing.
     */
    private void fillData(JSONObject addressObj) {

        nameView.setText(addressObj.optString("name"));
        mobileView.setText(addressObj.optString("mobileNo"));
        // The saved state name is matched against the R.array.India entries to restore the spinner
        // choice.
        stateView.setSelection(getItemPosition(context.getResources().getStringArray(R.array.India), addressObj.optString("state")));
        cityView.setText(addressObj.optString("city"));
        pincodeView.setText(addressObj.optString("pincode"));
        addressView.setText(addressObj.optString("address"));
        landmarkView.setText(addressObj.optString("landmark"));
    }

    private void findAllViewsById() {
        dialogTitleView = findViewById(R.id.dialog_title);
        nameView = findViewById(R.id.full_name);
        mobileView = findViewById(R.id.mobile_number);
        stateView = findViewById(R.id.state);
        cityView = findViewById(R.id.city);
        pincodeView = findViewById(R.id.pincode);
        addressView = findViewById(R.id.complete_address);
        landmarkView = findViewById(R.id.landmark);
        save = findViewById(R.id.save_delivery_details);

        // If we have address object then we are filling data to views. which means it is just update dialog.
        if(addressObj != null)fillData(addressObj);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(addressObj == null) saveDetails();
                else  updateDetails();
            }
        });

    }

    /**
     * Linear search for an exact, case-sensitive match; a name not in the array, including an
     * empty one, falls back to position 0, so the first state is selected.
     */
    private int getItemPosition(String[] stringArray, String stateName){
        for(int i = 0; i < stringArray.length ; i++){
            if(stateName.equals(stringArray[i]))return i;
        }
        return 0;
    }

    private void saveDetails() {
        if(validateData()){
            String name = nameView.getText().toString();
            String mobileNo = mobileView.getText().toString();
            String state = stateView.getSelectedItem().toString();
            String city = cityView.getText().toString();
            String pincode = pincodeView.getText().toString();
            String address = addressView.getText().toString();
            String landmark = landmarkView.getText().toString();
            // An empty landmark is sent as null, since validateData never checks the landmark.
            landmark = landmark.length() == 0 ? null : landmark;

            EarnpenseApi.addDeliveryAddress(context, name, mobileNo, state, city, pincode, address, landmark, new EarnpenseArrayListener() {
                @Override
                public void onSuccess(JSONArray newAddressList) {
                    if(listener != null)listener.onSuccess(newAddressList);
                    dismiss();
                }
            });
        }
    }

    private void updateDetails() {
        // Each field is compared with the stored value and set to null when unchanged, so the
        // update carries only edited fields; changing just the city, for example, sends null for
        // the other six values.
        if(validateData()){
            String name = nameView.getText().toString();
            name = name.equals(addressObj.optString("name")) ?  null : name;

            String mobileNo = mobileView.getText().toString();
            mobileNo = mobileNo.equals(addressObj.optString("mobileNo")) ?  null : mobileNo;

            String state = stateView.getSelectedItem().toString();
            state = state.equals(addressObj.optString("state")) ?  null : state;

            String city = cityView.getText().toString();
            city = city.equals(addressObj.optString("city")) ?  null : city;

            String pincode = pincodeView.getText().toString();
            pincode = pincode.equals(addressObj.optString("pincode")) ?  null : pincode;

            String address = addressView.getText().toString();
            address = address.equals(addressObj.optString("address")) ?  null : address;

            String landmark = landmarkView.getText().toString();
            landmark = landmark.equals(addressObj.optString("landmark")) ?  null : landmark;

            // When every field matches the stored address no request is made; the user is told
            // there is nothing to update and the dialog closes.
            if(name == null && mobileNo == null && state == null && city == null && pincode == null && address == null && landmark == null){
                Toast.makeText(context, context.getString(R.string.nothing_to_update), Toast.LENGTH_SHORT).show();
                dismiss();
            }else{
                // The record's "id" always comes from the original object, so edits never change
                // which address is targeted.
                EarnpenseApi.updateDeliveryAddress(context, addressObj.optString("id"), name, mobileNo, state, city, pincode, address, landmark, new EarnpenseArrayListener() {
                    @Override
                    public void onSuccess(JSONArray newAddressList) {
                        if(listener != null)listener.onSuccess(newAddressList);
                        dismiss();
                    }
                });
            }

        }
    }

    /**
     * Runs every check instead of stopping at the first failure, so all invalid fields show their
     * errors at once; errors from an earlier attempt are cleared first.
     */
    private boolean validateData() {
        boolean isValid = true;

        nameView.setError(null);
        mobileView.setError(null);
        cityView.setError(null);
        pincodeView.setError(null);
        addressView.setError(null);
        landmarkView.setError(null);

        // Name and city need at least 3 characters and the address at least 5; the mobile number
        // and pincode rules are delegated to Util.
        if(nameView.getText().toString().length() < 3){
            nameView.setError(context.getString(R.string.invalid_name));
            isValid = false;
        }

        if(!Util.isContactValid(mobileView.getText().toString())){
            mobileView.setError(context.getString(R.string.invalid_contact));
            isValid = false;
        }

        if(cityView.getText().toString().length() < 3){
            cityView.setError(context.getString(R.string.invalid_city));
            isValid = false;
        }

        if(!Util.isValidPincode(pincodeView.getText().toString())){
            pincodeView.setError(context.getString(R.string.invalid_pincode));
            isValid = false;
        }

        if(addressView.getText().toString().length() < 5){
            addressView.setError(context.getString(R.string.invalid_address));
            isValid = false;
        }


        return isValid;
    }
}
