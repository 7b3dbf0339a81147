/*
 * Starts whichever activity the manifest marks as launcher, lets its start-up settle, then prints
 * the application class, the screen's name, the visible text of its view tree and the next
 * activity it started, if any. The Drive root is pointed at a local server through a system
 * property before launch.
 */
package com.mirero.webtopdf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirero.webtopdf.helpers.DriveHelper;
import com.mirero.webtopdf.stubs.DriveServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, hosted by Robolectric (README: mvn -q test -Dtest=AppStart): launches the
 * manifest's launcher activity under the manifest's Application and prints what it shows.
 */
public class AppStart extends AppTestCase {

    @Test
    public void start() throws Exception {
        // Uploads of a signed-in run go to the local Drive replacement.
        DriveServer drive = new DriveServer();
        System.setProperty(DriveHelper.DRIVE_ROOT_URL_PROPERTY, drive.rootUrl());
        // The launcher is found from the package's launch intent rather than named, so this
        // follows the manifest if the launcher changes.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity home = Robolectric.buildActivity(launcher, launch).setup().get();
        idle();
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("Screen: " + home.getClass().getSimpleName());
        print(home.getWindow().getDecorView(), "  ");
        // Pops the first activity the screen started while settling; null means it started none.
        Intent next = shadowOf(home).getNextStartedActivity();
        if (next != null) {
            System.out.println("Then opens: " + next.getComponent().getShortClassName());
        }
        drive.close();
    }

    /**
     * Walks the tree depth first; a hidden view is skipped along with all its children, and
     * children print at their parent's indent.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // A TextView with empty text prints its hint in parentheses, or nothing when it has no
            // hint: an empty field hinted "Search" prints "[EditText] (Search)".
            System.out.println(indent + "[" + view.getClass().getSimpleName() + "] "
                    + (text.length() > 0 ? text : hint == null ? "" : "(" + hint + ")"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
