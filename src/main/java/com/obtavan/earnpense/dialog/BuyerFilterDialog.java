/*
 * Lets a buyer pick a state, a category and a store to filter products, then hands the three
 * choices to the hosting BuyerBaseActivity. The state spinner is filled at once from a
 * string-array resource. The category spinner is filled from the shared EarnpenseApi.catList,
 * which is fetched first if it is still null. The store spinner is filled by a server call that
 * runs again each time the chosen state changes. Each list starts with an "All ..." entry and
 * preselects the value the dialog was opened with, falling back to that first entry. The context
 * must be a BuyerBaseActivity, because Apply casts it.
 */
package com.obtavan.earnpense.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.obtavan.earnpense.BuyerBaseActivity;
import com.obtavan.earnpense.R;
import com.obtavan.earnpense.api.EarnpenseApi;
import com.obtavan.earnpense.api.EarnpenseArrayListener;
import com.obtavan.earnpense.api.EarnpenseListener;

import java.util.ArrayList;

import org.json.JSONArray;

public class BuyerFilterDialog extends Dialog {
    /**
     * The choices the dialog opened with; they set each spinner's preselection and stand in for a
     * category or store list that has not loaded yet.
     */
    private String selectedState,selectedCategory,selectedStore;
    private Spinner stateView,categoryView,storeView;
    private Context context;

    public BuyerFilterDialog(Context context, String state, String category, String store) {
        super(context, R.style.MyDialog);
        this.context = context;
        selectedState = state;
        selectedCategory = category;
        selectedStore = store;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buyer_filter_layout);
        initViews();
    }

    /**
     * Returns the index of the first entry equal to name, or 0 when none matches, so an unknown or
     * null choice selects the leading "All ..." entry; with list ["All states", "Goa"], "Goa"
     * gives 1 and "Kerala" gives 0.
     */
    private int getPosition(ArrayList<String> list, String name) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).equals(name)) {
                return i;
            }
        }
        return 0;
    }

    private void initViews() {
        stateView = findViewById(R.id.state_spinner);
        categoryView = findViewById(R.id.category_spinner);
        storeView = findViewById(R.id.store_spinner);

        setStateList();

        // Categories sit in a static list shared across screens, so the request is made only while
        // nothing is cached; its callback fills the spinner later.
        if (EarnpenseApi.catList != null) {
            setCategoryList();
        } else {
            EarnpenseApi.getAllCategories(context, new EarnpenseListener() {
                @Override
                public void onSuccess() {
                    setCategoryList();
                }
            });
        }

        findViewById(R.id.apply).setOnClickListener(new View.OnClickListener() {
            // The state item is read without a null check because setStateList fills that spinner
            // synchronously in initViews, before this listener can run.
            @Override
            public void onClick(View view) {
                // get the buyerBaseActivity to access its data and methods
                BuyerBaseActivity activity = ((BuyerBaseActivity)context);

                // A list that has not arrived yet keeps the choice that the dialog opened with.
                activity.fetchProductsForBuyer(stateView.getSelectedItem().toString(),
                        categoryView.getSelectedItem() == null ? selectedCategory : categoryView.getSelectedItem().toString(),
                        storeView.getSelectedItem() == null ? selectedStore : storeView.getSelectedItem().toString(),
                        activity.searchText,false);
                dismiss();
            }
        });
    }

    private void setCategoryList() {
        ArrayList<String> catList = EarnpenseApi.catList;
        ArrayList<String> list = new ArrayList<>();
        // The leading entry means no category filter and is passed on to fetchProductsForBuyer as
        // this literal text when chosen.
        list.add("All categories");
        list.addAll(catList);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.support_simple_spinner_dropdown_item, list);
        categoryView.setAdapter(adapter);
        categoryView.setSelection(getPosition(list,selectedCategory));
    }

    private void setStateList() {
        String[] indiaList = context.getResources().getStringArray(R.array.India);

        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add("All states");
        for (int i = 0; i < indiaList.length; i++) {
            arrayList.add(indiaList[i]);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.support_simple_spinner_dropdown_item, arrayList);
        stateView.setAdapter(adapter);
        stateView.setSelection(getPosition(arrayList,selectedState));
        // Choosing a state reloads the store list for it; Android also reports the initial
        // selection once the spinner is laid out, which gives the first store load.
        stateView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                setStoreList(stateView.getSelectedItem().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private void setStoreList(String state) {
        // The "All states" entry is turned into null so getAllStores is asked for stores without a
        // state filter.
        if (state.equals("All states")) {
            state = null;
        }

        EarnpenseApi.getAllStores(context, state, new EarnpenseArrayListener() {
            @Override
            public void onSuccess(JSONArray array) {
                ArrayList<String> list = new ArrayList<>();
                list.add("All stores");
                for (int i = 0; i < array.length(); i++) {
                    String store = array.optString(i);
                    list.add(store);
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.support_simple_spinner_dropdown_item, list);
                storeView.setAdapter(adapter);
                // The store the dialog opened with is preselected again after every reload, so
                // when it is absent from the new state's list, position 0 ("All stores") is
                // chosen.
                storeView.setSelection(getPosition(list,selectedStore));
            }
        });
    }
}
