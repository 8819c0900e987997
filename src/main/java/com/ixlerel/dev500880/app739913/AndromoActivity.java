package com.ixlerel.dev500880.app739913;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout, shows its title in the action bar with an
 * up arrow when a parent screen can be reached, and offers the hooks the screens override.
 */
public abstract class AndromoActivity extends Activity {

    /**
     * Sets the screen's layout. Called from onCreate before the screen looks up its views.
     */
    protected abstract void setContentView();

    /**
     * Subclasses get onCreate through this method and should call it first; their own onCreate
     * code then runs after the layout is set and the ad load is posted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the action bar is read, so a subclass's view lookups and any
        // toolbar in the layout are in place.
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null && isToolbarEnabled()) {
            // The up arrow shows only when a parent can be reached. Screens with the toolbar
            // disabled, or with no action bar, get no arrow.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // Ads load once the screen is up, after onCreate has run.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // The posted run can come after finish() was called on the screen; no ads are
                // loaded for a screen that is going away.
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // The toolbar shows no image to take a palette from: its swatch is the primary
            // colour, and the foreground is left to the toolbar theme (-1).
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        }
    }

    /** Shows the title in the action bar. */
    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up returns to the screen this one was opened from.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ends the screen's menu setup after it inflated its items. The flag tells whether the
     * base should add its own items; it has none, so the menu is shown as the screen built it.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        // addBaseItems is ignored here; the platform's answer decides whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The platform keeps this object across a configuration change; screens hand theirs in
     * through onRetainCustomNonConfigurationInstance.
     */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Final, so this hook always goes through onRetainCustomNonConfigurationInstance.
        return onRetainCustomNonConfigurationInstance();
    }

    /** The object to keep across a configuration change; none by default. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /** Loads the screen's ads, after onCreate. */
    public void onDelayedAdLoad() {
    }

    /** Called with the toolbar's background and foreground colours; -1 means not known. */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    /** The class names of the screens this one can go up to. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Whether this screen shows one item of a list (true) or a top-level screen. */
    protected boolean isDetailActivity() {
        return false;
    }

    /** Whether the screen colours the window itself. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** The screen's title as analytics report it. */
    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /** The screen's kind as analytics report it. */
    protected String getActivityTypeForAnalytics() {
        // The simple name of the runtime class, so each subclass reports its own name.
        return getClass().getSimpleName();
    }

    /**
     * Finds out whether a screen's parent can be reached.
     */
    public static class ActivityHelper {
        /**
         * Whether any class named in R.array.activity_000_classes is an activity of this app.
         * The navigation style (for example "material") does not change the answer.
         */
        public boolean isParentReachable(Activity activity, String navigationStyle) {
            PackageManager packageManager = activity.getPackageManager();
            // The first class name that resolves answers true; an empty array answers false.
            for (String className : activity.getResources().getStringArray(R.array.activity_000_classes)) {
                try {
                    // Flags 0: only asks whether this app declares the component.
                    // NameNotFoundException means it does not.
                    packageManager.getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not an activity of this app, try the next one
                }
            }
            return false;
        }
    }
}
