/*
 * Gives the scanner screens a toolbar action bar whose Up arrow closes the screen, and a way to
 * show or hide that bar.
 */
package com.dorvano.client.layout;

import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dorvano.client.R;

/**
 * Base of the scanner activities: a toolbar with a back button, which can be hidden to leave the whole screen to
 * the camera.
 */
public class BaseScannerActivity extends AppCompatActivity {

    /**
     * Makes the layout's toolbar (R.id.toolbar) the action bar; call after setContentView.
     */
    public void setupToolbar() {
        // R.id.toolbar must be in the content view, so setContentView has to run first.
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Shows the action bar when visible is true (portrait), hides it otherwise (landscape).
     */
    public void updateActionBar(boolean visible) {
        final ActionBar actionBar = getSupportActionBar();
        // Without an action bar, nothing happens.
        if (actionBar == null) return;
        if (visible) {
            actionBar.show();
        } else {
            actionBar.hide();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow reports android.R.id.home. Finishing returns to whichever screen started
        // this one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
