/*
 * Supplies the dashboard's navigation drawer rows from an array of labels. Each row inflates
 * nav_item_layout, and its icon is chosen by the label's exact text. Rows are recycled with a
 * MenuView holder stored in the view's tag, so findViewById runs only when a row is first
 * inflated.
 */
package com.obtavan.earnpense.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtavan.earnpense.DashboardActivity;
import com.obtavan.earnpense.R;

public class MyMenuAdapter extends BaseAdapter {

    /**
     * Used only as the Context for inflating rows.
     */
    private DashboardActivity activity;
    private final String[] items;

    public MyMenuAdapter(DashboardActivity activity, String[] items){
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null label array gives an empty menu instead of a NullPointerException.
        if(items == null)
            return 0;
        return items.length;
    }

    /**
     * Caches the row's text and icon views in the row's tag so they are not looked up again on
     * each getView.
     */
    class MenuView{
        TextView text;
        ImageView icon;
    }

    @Override
    public String getItem(int pos) {
        return items[pos];
    }

    @Override
    public long getItemId(int pos) {
        // The position serves as the id, so ids follow the order of the array.
        return pos;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        // A recycled view already carries its MenuView tag, so views are inflated and looked up
        // only the first time.
        if(v == null){
            v = LayoutInflater.from(activity).inflate(R.layout.nav_item_layout, parent,false);
            MenuView mv = new MenuView();
            mv.icon = v.findViewById(R.id.icon);
            mv.text = v.findViewById(R.id.text);
            v.setTag(mv);
        }
        MenuView mv = (MenuView) v.getTag();
        String item = getItem(position);
        mv.text.setText(item);

        setIcon(mv,item);

        return v;
    }

    /**
     * Labels are compared exactly, including case. A label that is not in this list sets no icon,
     * so a recycled row keeps the icon it showed before.
     */
    private void setIcon(MenuView mv, String item) {
        if("My Profile".equals(item))
            mv.icon.setImageResource(R.drawable.sm_my_profile);
        else if ("Passbook".equals(item))
            mv.icon.setImageResource(R.drawable.sm_passbook);
        else if("Notifications".equals(item))
            mv.icon.setImageResource(R.drawable.sm_notifications);
        else if("My Order History".equals(item))
            mv.icon.setImageResource(R.drawable.sm_my_order_history);
        else if("Demand History".equals(item))
            mv.icon.setImageResource(R.drawable.sm_demand_history);
        else if("Traveler History".equals(item))
            mv.icon.setImageResource(R.drawable.sm_traveler_history);
        else if("Vendor Order History".equals(item))
            mv.icon.setImageResource(R.drawable.vendor_order_history_icon);
        else if("Change Password".equals(item))
            mv.icon.setImageResource(R.drawable.sm_change_password);
        else if("Help".equals(item))
            mv.icon.setImageResource(R.drawable.sm_help);
        else if("Facebook".equals(item))
            mv. icon.setImageResource(R.drawable.sm_facebook);
        else if("Refer & Earn".equals(item))
            mv. icon.setImageResource(R.drawable.refericon);
        else if("FAQ".equals(item))
            mv. icon.setImageResource(R.drawable.sm_faq);
        else if("Legal".equals(item))
            mv. icon.setImageResource(R.drawable.sm_legal);
    }
}
