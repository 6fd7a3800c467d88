/*
 * Backs a popup list with an ArrayList of JSON options, one row per option. Each row inflates
 * nav_item_layout and takes its icon from the option's "icon" drawable id and its text from
 * "title". The list is held by reference, so changes made to it appear after notifyDataSetChanged.
 */
package com.obtavan.earnpense.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtavan.earnpense.R;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Rows of a popup menu: each option's "icon" (a drawable id) and "title".
 */
public class MyPopupOptionAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<JSONObject> options;

    public MyPopupOptionAdapter(Context context, ArrayList<JSONObject> options) {
        this.context = context;
        this.options = options;
    }

    @Override
    public int getCount() {
        return options.size();
    }

    @Override
    public Object getItem(int position) {
        return options.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row still shows the previous option, so the icon and the text are both set on
        // every call.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.nav_item_layout, parent, false);
        JSONObject option = options.get(position);
        ((ImageView) view.findViewById(R.id.icon)).setImageResource(option.optInt("icon"));
        ((TextView) view.findViewById(R.id.text)).setText(option.optString("title"));
        return view;
    }
}
