/*
 * Shows four sort options in a bottom sheet and highlights the one in use. On a tap, it passes the
 * chosen option's text to the host StoreItemActivity's sortProducts and then closes. The current
 * option comes from the "sortBy" fragment argument, which must be set before the sheet is shown.
 * The host must be a StoreItemActivity for the cast in each click handler.
 */
package com.obtavan.earnpense.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.obtavan.earnpense.R;
import com.obtavan.earnpense.StoreItemActivity;

public class BuyerSortDialog extends BottomSheetDialogFragment {
    private TextView newestFirst,popularity,lowToHigh,highToLow;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.buyer_sort_layout,container);

        initViews(view,getArguments().getString("sortBy"));
        return view;
    }

    private void initViews(View view,String sortBy) {
        newestFirst = view.findViewById(R.id.newest_first);
        popularity = view.findViewById(R.id.popularity);
        lowToHigh = view.findViewById(R.id.price_low_to_high);
        highToLow = view.findViewById(R.id.price_high_to_low);

        // These are the same four strings sent to sortProducts below, so the yellow highlight
        // appears only when sortBy matches one of them exactly; any other value leaves every
        // option in its default color.
        if (sortBy.equals("Newest First")) {
            newestFirst.setTextColor(getResources().getColor(R.color.yellow));
        } else if (sortBy.equals("Popularity")) {
            popularity.setTextColor(getResources().getColor(R.color.yellow));
        } else if (sortBy.equals("Price -- Low to High")) {
            lowToHigh.setTextColor(getResources().getColor(R.color.yellow));
        } else if (sortBy.equals("Price -- High to Low")) {
            highToLow.setTextColor(getResources().getColor(R.color.yellow));
        }

        // Each handler dismisses only after sortProducts returns, so the host has already received
        // the new order when the sheet closes.
        newestFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((StoreItemActivity)getContext()).sortProducts("Newest First");
                dismiss();
            }
        });
        popularity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((StoreItemActivity)getContext()).sortProducts("Popularity");
                dismiss();
            }
        });
        lowToHigh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((StoreItemActivity)getContext()).sortProducts("Price -- Low to High");
                dismiss();
            }
        });
        highToLow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((StoreItemActivity)getContext()).sortProducts("Price -- High to Low");
                dismiss();
            }
        });
    }
}
