package com.GalviTia.Jim;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets each screen's layout, puts the layout's toolbar in as the
 * action bar and leads the up button back to the parent screen that the manifest names.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);

                // Detail screens show the up arrow; the screens they open from don't.
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isDetailActivity());
                }
            }
        }
    }

    /**
     * Sets the screen's title, which the toolbar shows once it is the action bar.
     * @param titleResId The title string resource ID.
     */
    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Finishes an options menu that the screen has inflated.
     * @param inflater The inflater the screen used.
     * @param menu The options menu.
     * @param display Whether the menu is to be shown.
     * @return TRUE if the menu is to be shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean display) {
        return super.onCreateOptionsMenu(menu) && display;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up opens the manifest's parent screen when it may be reached. CLEAR_TOP brings back
            // the parent already in the task rather than stacking a new one. This screen closes
            // either way.
            if (isParentReachable()) {
                Intent parentIntent = NavUtils.getParentActivityIntent(this);
                if (parentIntent != null) {
                    parentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(parentIntent);
                }
            }

            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called with the toolbar's colours once a swatch is ready: the swatch colour, or -1 for none,
     * and the colour for buttons and texts on it, or -1 for the theme's. Nothing in this app makes
     * a swatch, so this is never called here.
     */
    protected void onToolbarSwatchReady(int color, int overlayColor) {
    }

    /**
     * Sets the screen's layout. Called from onCreate.
     */
    protected abstract void setContentView();

    /**
     * Whether the layout's R.id.toolbar becomes the action bar.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Whether this screen shows one item of its parent's list, and so the up arrow.
     */
    protected abstract boolean isDetailActivity();

    /**
     * Whether the up button may lead to the parent screen.
     */
    protected abstract boolean isParentReachable();

    /**
     * The class names of the parent screens, relative to the package.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Whether the screen sets its window colours itself.
     */
    protected abstract boolean getHandleCustomWindowColor();
}
