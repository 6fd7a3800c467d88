/*
 * Bottom sheet for filtering vendor history by a date range plus a category chosen in a spinner.
 * Either date field opens a DatePickerDialog that starts on the current date and writes the chosen
 * date back as dd-MM-yyyy text. Apply requires both fields to be filled, then stores the spinner
 * choice in the activity's filterBy and asks the activity to filter by the two dates. The host
 * must be a VendorHistoryActivity, because the context is cast to it directly.
 */
package com.obtavan.earnpense.dialog;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.obtavan.earnpense.R;
import com.obtavan.earnpense.VendorHistoryActivity;

import java.util.Calendar;

public class VendorHistorySearchByDateDialog extends BottomSheetDialogFragment {

    /**
     * Captured once when the views are built. It seeds each picker and caps the selectable date,
     * so both reflect the moment the sheet was created.
     */
    private Calendar calendar;
    private TextView fromDateView;
    private TextView toDateView;
    private Spinner spinner;
    private Button apply;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vendor_history_searchbydate_layout, container);
        initiateViews(view);

        return view;
    }

    private void initiateViews(View view) {
        calendar = Calendar.getInstance();
        fromDateView = view.findViewById(R.id.from_date);
        toDateView = view.findViewById(R.id.to_date);
        spinner = view.findViewById(R.id.spinner);
        apply = view.findViewById(R.id.apply);

        // Gaining focus calls performClick, so the picker opens when the field takes focus, not
        // only on a click. The tag marks that the picker was already opened for this focus gain;
        // losing focus clears it, so the next focus gain opens the picker again.
        fromDateView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && fromDateView.getTag() == null) {
                    fromDateView.setTag("");
                    fromDateView.performClick();
                } else {
                    fromDateView.setTag(null);
                }

            }
        });

        fromDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog datePicker = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // The picker's month is zero-based, hence the +1. Month and day are padded
                        // to two digits, so day 7 with month index 3 becomes "07-04-" followed by
                        // the year.
                        String m = "" + (month + 1);
                        if (m.length() == 1) {
                            m = "0" + m;
                        }
                        String d = "" + dayOfMonth;
                        if (d.length() == 1) {
                            d = "0" + d;
                        }
                        fromDateView.setText(d + "-" + m + "-" + year);
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                // Blocks dates after the moment the calendar was captured; the earliest date has
                // no limit.
                datePicker.getDatePicker().setMaxDate(calendar.getTimeInMillis());
                datePicker.show();
            }
        });

        // Uses the same focus-to-click handling as the from field.
        toDateView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && toDateView.getTag() == null) {
                    toDateView.setTag("");
                    toDateView.performClick();
                } else {
                    toDateView.setTag(null);
                }

            }
        });

        toDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog datePicker = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // Uses the same zero-based month and two-digit padding as the from date.
                        String m = "" + (month + 1);
                        if (m.length() == 1) {
                            m = "0" + m;
                        }
                        String d = "" + dayOfMonth;
                        if (d.length() == 1) {
                            d = "0" + d;
                        }
                        toDateView.setText(d + "-" + m + "-" + year);
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                datePicker.getDatePicker().setMaxDate(calendar.getTimeInMillis());
                datePicker.show();
            }
        });

        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only checks that both fields hold text, which is passed on as dd-MM-yyyy strings
                // without parsing. filterBy is assigned before applyFilterByDates runs, so the
                // spinner choice is already in place for that call.
                if (fromDateView.getText().length() > 0 && toDateView.getText().length() > 0) {
                    ((VendorHistoryActivity) getContext()).filterBy = spinner.getSelectedItem().toString();
                    ((VendorHistoryActivity) getContext()).applyFilterByDates(fromDateView.getText().toString(), toDateView.getText().toString());
                    dismiss();
                } else {
                    // If either date is missing, the sheet stays open and only a toast is shown.
                    Toast.makeText(getContext(), "Please Select Dates", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

}
