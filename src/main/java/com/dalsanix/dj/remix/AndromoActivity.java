package com.dalsanix.dj.remix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: it sets the screen's layout, installs the Toolbar as the action bar
 * (with Up when a parent screen can be reached) and then hands the screen its toolbar colours and
 * the delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Answers whether a screen's parent, the first class of getParentClassNamesArray(), exists.
     */
    public static class ActivityHelper {
        public ActivityHelper() {
        }

        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            return getParentClass(activity) != null;
        }
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    /** Sets the screen's own layout, which holds the Toolbar with id toolbar. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }

        ConnectivityUtils.init(this);
        // Analytics are not collected; the names are still asked for as the screens expect.
        getActivityTypeForAnalytics();
        getActivityTitleForAnalytics();
        // With getHandleCustomWindowColor() false the base would colour the window; the theme's
        // colours are kept as they are.
        getHandleCustomWindowColor();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's onCreate has returned, so its controls are inflated. -1, -1: no swatch, and
        // the text colour comes from the toolbar theme.
        onToolbarSwatchReady(-1, -1);
        onDelayedAdLoad();
    }

    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int stringResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(stringResId);
        } else {
            setTitle(stringResId);
        }
    }

    /** The screens inflate their own items first; the base adds none. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = isParentReachable() ? getParentClass(this) : null;
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    static Class<?> getParentClass(AndromoActivity activity) {
        String[] names = activity.getParentClassNamesArray();
        if (names == null || names.length == 0 || names[0] == null || names[0].isEmpty()) {
            return null;
        }
        try {
            return Class.forName(names[0]);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
