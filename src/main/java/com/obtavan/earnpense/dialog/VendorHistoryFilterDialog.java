/*
 * Bottom sheet that lets the user pick one order filter from a radio group. The current filter
 * arrives as the filterBy argument and is matched against fixed labels to pre-check a button. On
 * Apply, the checked button's visible text is handed to the hosting VendorHistoryActivity's
 * applyFilter and the sheet closes. The host must be a VendorHistoryActivity, because the context
 * is cast to it.
 */
package com.obtavan.earnpense.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.obtavan.earnpense.R;
import com.obtavan.earnpense.VendorHistoryActivity;

public class VendorHistoryFilterDialog extends BottomSheetDialogFragment {

    private RadioGroup radioGroup;
    private Button apply;

    private RadioButton dispatchOrdersButton;
    private RadioButton deliveredOrdersButton;
    private RadioButton pendingOrdersButton;
    private RadioButton searchByDateButton;
    private RadioButton cancelledOrdersButton;
    private RadioButton cashOnDeliveryOrdersButton;
    private RadioButton onlineDebitCreditOrdersButton;
    private RadioButton returnOrdersButton;
    private RadioButton allOrdersButton;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.vendor_history_filter_layout, container);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Arguments holding a non-null filterBy string are required. A missing bundle fails at
        // getString, and a missing key leaves null, which fails at the first equals call below.
        initiateViews(view, getArguments().getString("filterBy"));
    }

    /**
     * Each numbered id is bound to one option field, so renumbering the buttons in the layout
     * changes which option gets pre-checked.
     */
    private void initiateViews(@NonNull final View view, String filterBy) {
        radioGroup = view.findViewById(R.id.radioGroup);

        dispatchOrdersButton = view.findViewById(R.id.button1);
        deliveredOrdersButton = view.findViewById(R.id.button2);
        pendingOrdersButton = view.findViewById(R.id.button3);
        searchByDateButton = view.findViewById(R.id.button4);
        cancelledOrdersButton = view.findViewById(R.id.button5);
        cashOnDeliveryOrdersButton = view.findViewById(R.id.button6);
        onlineDebitCreditOrdersButton = view.findViewById(R.id.button7);
        returnOrdersButton = view.findViewById(R.id.button8);
        allOrdersButton = view.findViewById(R.id.button9);

        apply = view.findViewById(R.id.apply);

        // The comparisons are exact and case-sensitive. Any value that matches none of these
        // checks allOrdersButton, so one option is always pre-checked.
        if (filterBy.equals("Dispatch Orders"))
            dispatchOrdersButton.setChecked(true);
        else if (filterBy.equals("Delivered Orders"))
            deliveredOrdersButton.setChecked(true);
        else if (filterBy.equals("Pending Orders"))
            pendingOrdersButton.setChecked(true);
        else if (filterBy.equals("Search By Date"))
            searchByDateButton.setChecked(true);
        else if (filterBy.equals("Cancelled Orders"))
            cancelledOrdersButton.setChecked(true);
        else if (filterBy.equals("Cash on Delivery Orders"))
            cashOnDeliveryOrdersButton.setChecked(true);
        else if (filterBy.equals("Online/Debit/Credit Orders"))
            onlineDebitCreditOrdersButton.setChecked(true);
        else if (filterBy.equals("Return Orders"))
            returnOrdersButton.setChecked(true);
        else
            allOrdersButton.setChecked(true);


        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label text, not the id, is what applyFilter receives. If that text is later
                // passed back as filterBy, it must equal one of the literals above for its button
                // to be checked again.
                int selectedId = radioGroup.getCheckedRadioButtonId();
                RadioButton radioButton = view.findViewById(selectedId);
                ((VendorHistoryActivity) getContext()).applyFilter(radioButton.getText().toString());
                dismiss();
            }
        });

    }

}
