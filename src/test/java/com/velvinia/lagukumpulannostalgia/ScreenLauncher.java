/*
 * Picks one of the app's launcher activities, starts it through ScreenDriver and lets it run for
 * 1000 before reading anything from it. It then prints the screen's title, its rows, the visible
 * leaf controls under R.id.music_controls and the visible option-menu titles. printControls walks
 * that view tree recursively. The lookup loop must finish first, because it supplies the class to
 * start.
 */
package com.velvinia.lagukumpulannostalgia;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start of the app under Robolectric (README: mvn -B -Pstart test -Dscreen=Audio472014): asks
 * the package manager for the app's LAUNCHER activities, starts the one named by the system
 * property "screen" (default: the first) and prints what it shows. Only the Maven profile "start"
 * runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenLauncher {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage keeps the query to this app's own activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> screens = app.getPackageManager().queryIntentActivities(launcher, 0);
        String name = System.getProperty("screen", "");
        String className = null;
        for (ResolveInfo screen : screens) {
            System.out.println("launcher activity: " + screen.activityInfo.name);
            // The className == null test keeps the first match, while every candidate is still
            // printed. Because a dot is prepended, screen=Audio472014 matches a name ending in
            // ".Audio472014" but not one ending in ".XAudio472014". An empty property matches the
            // first activity.
            if (className == null && (name.isEmpty() || screen.activityInfo.name.endsWith("." + name)))
                className = screen.activityInfo.name;
        }
        // This is reached when the query returned nothing or no name ended with the requested
        // suffix.
        if (className == null)
            throw new IllegalArgumentException("no launcher activity " + name);
        // asSubclass throws ClassCastException if the resolved class is not an Activity.
        ScreenDriver<? extends Activity> driver = ScreenDriver.start(Class.forName(className).asSubclass(Activity.class));
        driver.idleFor(1000);
        Activity activity = driver.activity();
        System.out.println("screen: " + className);
        System.out.println("title: " + activity.getTitle());
        for (String row : driver.rowTitles())
            System.out.println("row: " + row);
        // findViewById gives null when the layout has no music_controls, and printControls returns
        // at once on null.
        printControls(activity.findViewById(R.id.music_controls));
        Menu menu = driver.optionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible())
                System.out.println("menu: " + item.getTitle());
        }
    }

    private static void printControls(View view) {
        // An invisible or gone view prunes its whole subtree, so children of a hidden group are
        // never printed.
        if (view == null || view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
                printControls(((ViewGroup)view).getChildAt(i));
        } else if (view.getId() != View.NO_ID) {
            // Only leaves with an id are printed, named by their resource entry; the quoted text
            // is appended only when it is non-empty.
            String text = ScreenDriver.texts(view);
            System.out.println("control: " + view.getResources().getResourceEntryName(view.getId())
                    + (text.isEmpty() ? "" : " \"" + text + "\""));
        }
    }
}
