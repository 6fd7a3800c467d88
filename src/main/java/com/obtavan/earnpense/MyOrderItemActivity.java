/*
 * Shows one ordered item from an order, with its details, image, delivery address and a three-step
 * progress view, and lets the user cancel it. Both JSON objects arrive as string extras and are
 * parsed in onCreate; if either fails, the screen closes before setData, so every later method can
 * rely on order and item being set. setData uses shipmentStatusCode to decide whether the progress
 * view is built. A successful cancellation hides that view again and sets RESULT_OK for the
 * caller.
 */
package com.obtavan.earnpense;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.baoyachi.stepview.VerticalStepView;
import com.bumptech.glide.Glide;
import com.obtavan.earnpense.api.EarnpenseListener;
import com.obtavan.earnpense.dialog.AskReasonToCancelOrderDialog;
import com.obtavan.earnpense.dialog.ConfirmationDailog;
import com.obtavan.earnpense.utils.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOrderItemActivity extends AppCompatActivity {

    /**
     * order supplies orderId and deliveryAddress; item supplies the product fields and the
     * shipment data.
     */
    private JSONObject order, item;
    private TextView nameView, categoryView, priceView, orderIdView, quantityView, deliveryAddressView;
    private ImageView itemImageView;
    private Button cancelOrderButton;
    private VerticalStepView stepView;
    private View deliveryDetailsLayout, defaultLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_order_item);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        initViews();
        String orderString = getIntent().getStringExtra("order");
        String orderItemString = getIntent().getStringExtra("orderItem");
        try {
            order = new JSONObject(orderString);
            item = new JSONObject(orderItemString);
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.unable_to_show_item_data), Toast.LENGTH_SHORT).show();
            // Returning after finish keeps setData from running on a null object.
            finish();
            return;
        }

        setData();
    }

    private void cancelOrder() {
        // Two dialogs run in sequence: a confirmation, and on its click a dialog that collects a
        // reason and is given the order id and the product id.
        new ConfirmationDailog(this, getString(R.string.are_you_sure), getString(R.string.you_want_to_cancel_this_item), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new AskReasonToCancelOrderDialog(MyOrderItemActivity.this, order.optString("orderId"), item.optString("productId"), new EarnpenseListener() {
                    @Override
                    public void onSuccess() {
                        setResult(RESULT_OK);
                        deliveryDetailsLayout.setVisibility(View.GONE);
                        defaultLayout.setVisibility(View.VISIBLE);
                    }
                }).show();
            }
        }).show();

    }

    private void initStepView() {
        String date = "", time = "";
        String deliveredTime = "";
        // orderedTime must split on spaces into exactly two parts, a yyyy-MM-dd date and a time;
        // any other shape leaves the Ordered label with an empty date and time.
        String[] arr = item.optString("orderedTime").split(" ");
        if (arr != null && arr.length == 2) {
            date = Util.getDate(arr[0], "yyyy-MM-dd", "dd-MM-yyyy");
            time = Util.getTimeIn12HrFormat(arr[1]);
        }
        String code = item.optString("shipmentStatusCode");
        // Step index: code "3" reaches the second step, Picked, and code "4" the third, Delivered;
        // anything else stays on the first.
        int current = 0;
        if (code.equals("3")) {
            current = 1;
        } else if (code.equals("4")) {
            current = 2;
            JSONArray remarks = item.optJSONArray("remarks");
            if (remarks != null && remarks.length() > 0) {
                // The last remark carries the delivery date and time
                String remark = remarks.optString(remarks.length() - 1);
                // contains and indexOf look for the letters "at" anywhere in the remark; the text
                // starts three characters after the first match. That rest is split on "at" again
                // and must give exactly two pieces, which are read as the date and the time;
                // otherwise the Delivered label gets no suffix.
                if (remark.contains("at")) {
                    String remarkTime = remark.substring(remark.indexOf("at") + 3);
                    arr = remarkTime.split("at");
                    if (arr != null && arr.length == 2) {
                        deliveredTime = "(" + Util.getDate(arr[0], "yyyy-MM-dd", "dd-MM-yyyy") + "," + Util.getTimeIn12HrFormat(arr[1]);
                    }
                }
            }
        }

        List<String> list = new ArrayList<>();
        list.add("Ordered (" + date + ", " + time + ")");
        list.add("Picked");
        list.add("Delivered " + deliveredTime);

        // The completed position is the step index, raised by one only for the third step: 0 stays
        // 0, 1 stays 1, and 2 becomes 3, one past the last of the three labels.
        stepView.reverseDraw(false)
                .setStepsViewIndicatorComplectingPosition(current + (current == 2 ? 1 : 0))
                .setStepViewTexts(list)
                .setLinePaddingProportion(0.85f)
                .setStepsViewIndicatorCompletedLineColor(getResources().getColor(R.color.yellow))
                .setStepViewComplectedTextColor(getResources().getColor(R.color.yellow))
                .setStepViewUnComplectedTextColor(getResources().getColor(R.color.dark_gray))
                .setStepsViewIndicatorCompleteIcon(getResources().getDrawable(R.drawable.completed))
                .setLinePaddingProportion(0.85f);
    }

    private void initViews() {
        nameView = findViewById(R.id.itemName);
        categoryView = findViewById(R.id.itemCategory);
        priceView = findViewById(R.id.itemPrice);
        orderIdView = findViewById(R.id.orderId);
        quantityView = findViewById(R.id.itemQuantity);
        itemImageView = findViewById(R.id.itemImage);
        cancelOrderButton = findViewById(R.id.cancelOrder);
        stepView = findViewById(R.id.stepView);
        deliveryAddressView = findViewById(R.id.deliveryAddress);
        deliveryDetailsLayout = findViewById(R.id.deliveryDetailsLayout);
        defaultLayout = findViewById(R.id.defaultView);

        cancelOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelOrder();
            }
        });
    }

    private void setData() {
        nameView.setText(item.optString("name"));
        categoryView.setText(item.optString("category"));
        // The price text is shown as given, prefixed with a rupee sign.
        priceView.setText("₹" + item.optString("price"));
        orderIdView.setText(getString(R.string.order_no) + order.optString("orderId"));
        quantityView.setText(getString(R.string.qty) + item.optString("orderedQuantity"));
        JSONArray imageArr = item.optJSONArray("productImages");
        // Only the first image path is loaded through Glide, prefixed with a fixed base address;
        // with no images the view is left as it is.
        if (imageArr != null && imageArr.length() > 0) {
            String url = imageArr.optString(0);
            Glide.with(this).load("https://api.storefront.example/" + url).into(itemImageView);
        }
        String code = item.optString("shipmentStatusCode");
        // Codes "-1" and "-2" show the default layout instead of the progress view; every other
        // value, including an empty one, builds the step view.
        if (!code.equals("-1") && !code.equals("-2")) {
            defaultLayout.setVisibility(View.GONE);
            deliveryDetailsLayout.setVisibility(View.VISIBLE);
            initStepView();
        } else {
            defaultLayout.setVisibility(View.VISIBLE);
            deliveryDetailsLayout.setVisibility(View.GONE);
        }
        // The address is set whichever layout is shown.
        deliveryAddressView.setText(order.optString("deliveryAddress"));
    }

    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
