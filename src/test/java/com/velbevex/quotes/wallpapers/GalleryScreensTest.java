/*
 * Runs the same checks on every listed gallery screen, one parameterised run per screen name. From
 * that name it derives the activity class, resource array names, title string and asset folder.
 * start() launches the screen with an explicit intent, as the main screen does. The first test
 * pages, toggles captions, shares and sets wallpapers from both the options menu and the photo's
 * context menu, then checks that the caption state survives recreation; the second checks that a
 * blocked Pictures folder gives a toast and starts no activity.
 */
package com.velbevex.quotes.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Every gallery screen, started as the main screen starts it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryScreensTest {
    /**
     * The name pattern labels each run with its screen name; each row holds the one constructor
     * argument.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {"Gallery175817"},
                {"Gallery175819"},
                {"Gallery175820"},
                {"Gallery175822"},
                {"Gallery175823"},
                {"Gallery175824"},
                {"Gallery175825"},
                {"Gallery175826"},
                {"Gallery175827"},
                {"Gallery175828"},
                {"Gallery175847"},
                {"Gallery175850"},
                {"Gallery175851"},
                {"Gallery175852"},
                {"Gallery175853"},
                {"Gallery175854"},
                {"Gallery175856"},
                {"Gallery175858"},
                {"Gallery175862"},
                {"Gallery175864"},
                {"Gallery175877"},
                {"Gallery175878"},
                {"Gallery175879"},
                {"Gallery175880"},
                {"Gallery175881"},
                {"Gallery175882"},
                {"Gallery175883"},
                {"Gallery175884"},
                {"Gallery175885"},
                {"Gallery175886"},
                {"Gallery175889"},
                {"Gallery175891"},
                {"Gallery175892"},
                {"Gallery175893"},
                {"Gallery175894"},
                {"Gallery175895"},
                {"Gallery175896"},
                {"Gallery175897"},
                {"Gallery175899"},
                {"Gallery175902"},
                {"Gallery175903"},
                {"Gallery175904"},
                {"Gallery175905"},
                {"Gallery175906"},
                {"Gallery175907"},
                {"Gallery175909"},
                {"Gallery175912"},
                {"Gallery175914"},
                {"Gallery175916"},
        });
    }

    /**
     * Must be the simple name of an AppCompatActivity in the app package and also the prefix of
     * that screen's string and array resources.
     */
    private final String screen;

    /**
     * The runner creates a new instance for each row, so each run has its own screen.
     */
    public GalleryScreensTest(final String screen) {
        this.screen = screen;
    }

    @Test
    public void pagesThroughItsPhotosWithCaptionsSharesSetsWallpaperAndKeepsCaptionState() throws Exception {
        // Registered before the activity starts so that every cursor the screen opens is recorded.
        MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        ActivityController<? extends AppCompatActivity> controller = start();
        AppCompatActivity activity = controller.get();
        PhotoViewPager pager = (PhotoViewPager) activity.findViewById(R.id.pager);
        // For Gallery175817 this yields Gallery175817/gallery_736323_498785_175817/, the number
        // being the screen name minus its Gallery prefix.
        String folder = screen + "/gallery_736323_498785_" + screen.substring("Gallery".length()) + "/";
        // Looks up <screen>_photo_files; the titles and captions arrays must be parallel to it by
        // index.
        String[] files = array(activity.getResources(), "files");
        String[] titles = array(activity.getResources(), "titles");
        String[] captions = array(activity.getResources(), "captions");

        ActionBar actionBar = activity.getSupportActionBar();
        // The action bar title comes from the <screen>_activity_title string.
        assertEquals(activity.getString(activity.getResources().getIdentifier(screen + "_activity_title", "string",
                "com.velbevex.quotes.wallpapers")), actionBar.getTitle().toString());
        // The up arrow must be enabled.
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(files.length, pager.getAdapter().getCount());
        // Positions 0 and 1, so every screen needs at least two photos; the loop ends on position
        // 1.
        for (int position = 0; position <= 1; position++) {
            pager.setCurrentItem(position, false);
            TestScreens.awaitImages();
            View page = TestScreens.currentPage(pager);
            TestScreens.assertShows(folder + files[position], (ImageView) page.findViewById(R.id.photo));
            assertEquals(titles[position], ((TextView) page.findViewById(R.id.title)).getText().toString());
            assertEquals(captions[position], ((TextView) page.findViewById(R.id.caption)).getText().toString());
            // Captions start visible on every page that the pager holds.
            assertCaptions(pager, true);
        }

        Menu menu = TestScreens.optionsMenu(activity);
        // The same menu item toggles captions, so the first selection hides them and the second
        // shows them again.
        activity.onOptionsItemSelected(menu.findItem(R.id.captions));
        assertCaptions(pager, false);
        activity.onOptionsItemSelected(menu.findItem(R.id.captions));
        assertCaptions(pager, true);

        // Share and wallpaper take the photo shown, from the menu and from a long press on it.
        Uri shared = Uri.parse("content://com.velbevex.quotes.wallpapers.provider.FileAssetProvider/" + folder + files[1]);
        activity.onOptionsItemSelected(menu.findItem(R.id.share));
        assertEquals(shared, sent(activity).getParcelableExtra(Intent.EXTRA_STREAM));
        // The context item of group 3 is expected to share the photo shown, just as the menu item
        // does.
        TestScreens.pickContextItem(activity, TestScreens.currentPage(pager).findViewById(R.id.photo), 3);
        assertEquals(shared, sent(activity).getParcelableExtra(Intent.EXTRA_STREAM));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Attitude Quotes Wallpapers");
        // The asset length is read first so that both copies can be compared against it.
        long size = activity.getAssets().openFd(folder + files[1]).getLength();
        activity.onOptionsItemSelected(menu.findItem(R.id.set_as_wallpaper));
        // The first copy is named wallpaper.jpg.
        assertEquals(size, new File(pictures, "wallpaper.jpg").length());
        assertEquals(Intent.ACTION_ATTACH_DATA, sent(activity).getAction());
        // The context item of group 1 is expected to set the wallpaper.
        TestScreens.pickContextItem(activity, TestScreens.currentPage(pager).findViewById(R.id.photo), 1);
        // A second copy does not overwrite the first; it is named wallpaper1.jpg.
        assertEquals(size, new File(pictures, "wallpaper1.jpg").length());
        assertEquals(Intent.ACTION_ATTACH_DATA, sent(activity).getAction());
        for (Cursor cursor : media.cursors) {
            assertTrue(cursor.isClosed());
        }

        // Captions are left hidden before recreation so that the check below can see that state
        // carried over.
        activity.onOptionsItemSelected(menu.findItem(R.id.captions));
        controller.recreate();
        TestScreens.awaitImages();
        // recreate replaces the activity, so the pager is fetched again from the new instance.
        assertCaptions((PhotoViewPager) controller.get().findViewById(R.id.pager), false);
    }

    @Test
    public void aCopyThatCannotBeWrittenIsReportedAndNotOffered() throws Exception {
        // The folder is blocked before the screen is built, so no copy can succeed.
        TestScreens.blockPicturesFolder();
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        AppCompatActivity activity = start().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        activity.onOptionsItemSelected(TestScreens.optionsMenu(activity).findItem(R.id.set_as_wallpaper));
        assertEquals(activity.getString(R.string.failed_to_set_wallpaper), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Class.forName resolves the screen named in the intent; asSubclass rejects any class that is
     * not an AppCompatActivity.
     */
    private ActivityController<? extends AppCompatActivity> start() throws ClassNotFoundException {
        Intent intent = new Intent().setClassName("com.velbevex.quotes.wallpapers", "com.velbevex.quotes.wallpapers." + screen);
        return Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(AppCompatActivity.class), intent).setup();
    }

    /**
     * The intent that the chooser last started by the screen offers.
     */
    private static Intent sent(final AppCompatActivity activity) {
        // getNextStartedActivity takes the next activity from the queue of started ones, so
        // successive calls see successive choosers.
        return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private String[] array(final Resources resources, final String name) {
        // getIdentifier builds names like <screen>_photo_captions in the array type of the app
        // package.
        return resources.getStringArray(resources.getIdentifier(screen + "_photo_" + name, "array",
                "com.velbevex.quotes.wallpapers"));
    }

    /**
     * Checks the captions of every page that the pager holds.
     */
    private static void assertCaptions(final PhotoViewPager pager, final boolean visible) {
        // Requires at least one page; the loop also covers offscreen pages that the pager keeps,
        // so the state must hold on all of them, not just the one shown.
        assertTrue(pager.getChildCount() > 0);
        for (int i = 0; i < pager.getChildCount(); i++) {
            assertEquals(visible, pager.getChildAt(i).findViewById(R.id.captions).getVisibility() == View.VISIBLE);
        }
    }
}
