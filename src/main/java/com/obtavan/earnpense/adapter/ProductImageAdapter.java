/*
 * Feeds a pager one ImageFragment per string in a JSON array of product images. The count is 0
 * until setData is called, and setData does not notify the pager, so the caller must call
 * notifyDataSetChanged after it.
 */
package com.obtavan.earnpense.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.obtavan.earnpense.fragment.ImageFragment;

import org.json.JSONArray;

public class ProductImageAdapter extends FragmentPagerAdapter {
    private JSONArray productImages;

    public ProductImageAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return ImageFragment.newInstance(productImages.optString(position));
    }

    @Override
    public int getCount() {
        return productImages == null ? 0 : productImages.length();
    }

    public void setData(JSONArray imageArray) {
        productImages = imageArray;
    }
}
