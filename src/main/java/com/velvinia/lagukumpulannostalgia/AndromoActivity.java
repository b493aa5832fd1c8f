package com.velvinia.lagukumpulannostalgia;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens. onCreate lets the screen set its content view before the screen
 * looks its views up, and shows Up in the action bar when a parent activity is reachable. Once the
 * screen is built it gets onToolbarSwatchReady(-1, -1) (no swatch), and once it has started,
 * onDelayedAdLoad(). Analytics is not rebuilt: its hooks are only declared.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private boolean delayedAdLoadPosted;

    /**
     * Up is reachable when the parent class names hold an activity of this app other than the
     * caller.
     */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String style) {
            return activity instanceof AndromoActivity && ((AndromoActivity)activity).findParentClassName() != null;
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /**
     * swatchColor and themeColor are colours taken from the screen's artwork, -1 when there is none.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int themeColor);

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled())
                actionBar.hide();
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!delayedAdLoadPosted) {
            delayedAdLoadPosted = true;
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing())
                        onDelayedAdLoad();
                }
            });
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * The menu is already inflated by the screen; the base adds no items of its own.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String parent = findParentClassName();
            if (parent != null) {
                Intent intent = new Intent().setClassName(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The first name of getParentClassNamesArray that is an activity of this app other than this
     * one, or null.
     */
    String findParentClassName() {
        for (String className : getParentClassNamesArray()) {
            if (className.equals(getClass().getName()))
                continue;
            try {
                getPackageManager().getActivityInfo(new ComponentName(this, className), 0);
                return className;
            } catch (PackageManager.NameNotFoundException e) {
                // Not an activity of this app.
            }
        }
        return null;
    }
}
