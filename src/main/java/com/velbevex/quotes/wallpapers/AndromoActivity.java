package com.velbevex.quotes.wallpapers;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Base of every screen: applies the detail theme overrides, sets the content view, and shows the
 * action bar with an Up arrow when the main screen lists this screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether the main screen lists a screen, so that Up can return there.
     */
    public static class NavigationHelper {
        /**
         * @param style the navigation style; "material" is the only one the app has
         */
        public boolean isParentReachable(final AndromoActivity activity, final String style) {
            return Arrays.asList(activity.getParentClassNamesArray())
                    .contains(activity.getClass().getName());
        }
    }

    /**
     * The extension of a file name with its dot, so "rose.png" gives ".png"; "" when the name has
     * no dot.
     */
    protected static String extensionOf(final String name) {
        int dot = name.lastIndexOf(".");
        return dot >= 0 ? name.substring(dot) : "";
    }

    /**
     * Closes the stream, when there is one. A failure to close is only printed.
     */
    protected static void closeQuietly(final InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        if (isDetailActivity()) {
            getTheme().applyStyle(getDetailOverridesResId(), true);
        }

        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up returns to the main screen, closing the screens above it.
            Intent intent = new Intent(this, Dashboard.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    protected void setToolbarTitle(final int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * The app has no background image, so detail screens start from the unpinned style without one.
     */
    protected int getDetailOverridesResId() {
        return R.style.DetailOverrides_UnpinnedNoImage;
    }

    /**
     * Called when ads may be loaded later than onCreate.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Class names of the screens that the main screen lists.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Sets this screen's layout.
     */
    protected abstract void setContentView();
}
