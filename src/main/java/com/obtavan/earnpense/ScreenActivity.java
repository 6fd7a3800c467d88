package com.obtavan.earnpense;

import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The frame of the added screens: the layout's toolbar as the action bar, with up closing the
 * screen.
 */
public class ScreenActivity extends AppCompatActivity {

    protected void setUpScreen(int layoutId, String title) {
        setContentView(layoutId);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
