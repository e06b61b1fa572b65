package com.mivorio.dev628627.app956934;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: sets the content view through the subclass hook, sets up the toolbar
 * with its Up arrow, and hands the toolbar colour to the subclass once its views exist.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /** Answers whether a screen's parent screen is part of the program. */
    public static class ActivityHelper {
        public ActivityHelper() {
        }

        /** True when activity names a parent class that loads; the program has one theme family. */
        public boolean isParentReachable(Activity activity, String themeFamily) {
            return activity instanceof MivorioActivity && ((MivorioActivity) activity).getParentClass() != null;
        }
    }

    /** The first parent screen named by getParentClassNamesArray that loads, or null. */
    private Class<?> getParentClass() {
        for (String name : getParentClassNamesArray()) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                // The next name is tried.
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** Runs after the subclass's onCreate, so its views exist. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** The program has no menu items common to all screens. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showCommonItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = isDetailActivity() ? null : getParentClass();
            if (parent != null) {
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Ads are not part of this program, so nothing calls this. */
    public void onDelayedAdLoad() {
    }

    /** The subclass sets its layout here. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** -1 stands for no colour. */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int textColor);
}
