/*
 * Gives the list screens one layout and helpers that subclasses call in order. setUpList comes
 * first, because it finds the views the others use. showFilter and showAction follow as needed,
 * and showList runs whenever data arrives. Filter choices reach subclasses through onFilter, which
 * does nothing in this class.
 */
package com.obtavan.earnpense;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The frame of the list screens: a toolbar with up, an optional filter spinner, the list, a
 * message for an empty list and an optional action button.
 */
public class ListScreenActivity extends ScreenActivity {

    public RecyclerView recyclerView;
    public View defaultView;
    protected Spinner filterView;
    protected Button actionButton;

    protected void setUpList(String title) {
        setUpScreen(R.layout.activity_list, title);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        defaultView = findViewById(R.id.default_layout);
        filterView = findViewById(R.id.filter);
        actionButton = findViewById(R.id.action);
    }

    /** Shows the filter spinner with these labels; a choice is handed to onFilter. */
    protected void showFilter(int labelsId) {
        filterView.setVisibility(View.VISIBLE);
        // The labels come from a string-array resource; the chosen label, not its position, is
        // handed on.
        filterView.setAdapter(ArrayAdapter.createFromResource(this, labelsId, R.layout.support_simple_spinner_dropdown_item));
        filterView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A Spinner also reports its initial selection, so onFilter can run before a
                // subclass has loaded any data.
                onFilter(filterView.getSelectedItem().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    protected void onFilter(String label) {
    }

    protected void showAction(String text, View.OnClickListener listener) {
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setText(text);
        actionButton.setOnClickListener(listener);
    }

    protected void showList(RecyclerView.Adapter<?> adapter, boolean empty) {
        recyclerView.setAdapter(adapter);
        // Exactly one of the list and the empty message is visible, and the adapter is set even
        // when the list is empty.
        recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
        defaultView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }
}
