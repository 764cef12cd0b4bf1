/*
 * Runs one activity in Robolectric, prints its visible text and its option menu titles, then
 * writes a PNG of its window, and asserts nothing. The activity class comes from the "activity"
 * system property. The replacement servers are started first, so they are up when the activity
 * begins.
 */
package uk.co.torlaza.wikipedia;

import static org.robolectric.annotation.GraphicsMode.Mode.NATIVE;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts an activity of the app as its host does (the launcher unless -Dactivity names another),
 * with the replacement servers up, prints what its screen shows and saves a screenshot to target/.
 * Run with: mvn test -Dtest=AppStart [-Dactivity=...]
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        replacement.Servers.start();
        Class<? extends Activity> type =
                Class.forName(System.getProperty("activity")).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
        Activity activity = controller.get();
        // Two seconds let background work finish, and idling the main looper then runs what that
        // work posted back.
        Thread.sleep(2000);
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen of " + type.getName() + ":");
        print(root);
        Menu menu = new RoboMenu(activity);
        // RoboMenu gives the activity a menu to inflate into without a real options-menu host.
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("  menu: " + menu.getItem(i).getTitle());
        }
        // The decor view must have been laid out, since a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    private static void print(View view) {
        // A view that is not visible skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
