/*
 * Launches the app's main screen in Robolectric and walks a chain of screens given by the taps
 * property. For each screen, show waits for images, prints the visible texts and images and the
 * entries of any list, then draws the decor view to a numbered PNG. tap searches the content view
 * depth-first for the first ListView or RecyclerView and clicks the given position. The activity
 * that the tap starts is then built from the started intent and becomes the next screen.
 */
package com.velbevex.quotes.wallpapers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start in its host, Robolectric: launches the main screen as the system does, prints
 * its title and entries, and saves a screenshot to target/screen-0.png. Run by the README's start
 * command, not by the test run. -Dtaps=i,j,... then taps item i of that screen, item j of the
 * screen it opens, and so on, printing each screen and saving it as target/screen-1.png, ....
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The MAIN action and LAUNCHER category match what the system sends when it opens the app.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.velbevex.quotes.wallpapers", Dashboard.class.getName());
        Activity activity = Robolectric.buildActivity(Dashboard.class, launch).setup().get();
        show(activity, 0);

        // -Dtaps=0,1 taps entry 0 of the main screen, then item 1 of the screen that it opens.
        String taps = System.getProperty("taps", "");
        // Screen 0 is the main screen; each tap adds one step and one screenshot.
        int step = 0;
        // An empty property means no taps, because splitting an empty string would yield one empty
        // entry, which parseInt rejects.
        for (String tap : taps.isEmpty() ? new String[0] : taps.split(",")) {
            // The tap goes into the current screen's content view.
            tap(activity.findViewById(android.R.id.content), Integer.parseInt(tap.trim()));
            // The tapped item is expected to start an activity; its intent becomes the next
            // screen.
            Intent next = shadowOf(activity).getNextStartedActivity();
            System.out.println("tap " + tap + ": " + next);
            // The class is resolved by name from the intent's component, and the same intent is
            // passed on so the new screen gets its extras.
            activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            show(activity, ++step);
        }
    }

    /**
     * Only the first ListView or RecyclerView in depth-first order receives the tap; returning
     * true stops the search of the rest of the tree.
     */
    private static boolean tap(final View view, final int position) {
        if (view instanceof ListView) {
            ((ListView) view).performItemClick(null, position, position);
            return true;
        }
        if (view instanceof RecyclerView) {
            ((RecyclerView) view).findViewHolderForAdapterPosition(position).itemView.performClick();
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tap(((ViewGroup) view).getChildAt(i), position)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void show(final Activity activity, final int step) throws Exception {
        // Decoded images must arrive before printing and drawing, or they would be missing from
        // both.
        TestScreens.awaitImages();
        System.out.println("== " + activity.getTitle() + " (" + activity.getClass().getSimpleName() + ")");
        View content = activity.findViewById(android.R.id.content);
        print(content);

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the screenshot includes the action
        // bar as well as the content.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = "target/screen-" + step + ".png";
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }

    private static void print(final View view) {
        // A ListView prints every adapter item by its string form, including rows that are off
        // screen, and its child views are not visited.
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                System.out.println("  [" + i + "] " + list.getAdapter().getItem(i));
            }
        } else if (view instanceof TextView && view.getGlobalVisibleRect(new Rect())) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ImageView && view.getGlobalVisibleRect(new Rect())) {
            System.out.println("  image " + ((ImageView) view).getDrawable());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
