/*
 * Starts Dashboard under Robolectric and checks that its list has one row per entry of the main
 * screen's class array, titled by the activities' labels, and that a tap starts the matching
 * class. A second test reads Glide's private decodeFormat field to confirm the decode format Glide
 * was built with.
 */
package com.velbevex.quotes.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    @Test
    public void listsEachScreenByTitleAndOpensTheOneTapped() {
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        String[] classes = dashboard.getResources().getStringArray(R.array.activity_000_classes);
        // The ListView is the only child of the content frame, since Dashboard passes it straight
        // to setContentView.
        ListView list = (ListView) ((ViewGroup) dashboard.findViewById(android.R.id.content)).getChildAt(0);

        assertEquals(classes.length, list.getAdapter().getCount());
        assertEquals("Gallery 126815", list.getAdapter().getItem(0));
        assertEquals("Gallery 175817", list.getAdapter().getItem(1));

        // Position 5 needs at least six entries, and the started intent's class must be
        // classes[5].
        list.performItemClick(null, 5, 5);
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(classes[5], started.getComponent().getClassName());
    }

    @Test
    public void glideTakesTheDecodeFormatOfTheManifestsModule() throws Exception {
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);

        assertSame(DecodeFormat.PREFER_ARGB_8888,
                decodeFormat.get(Glide.get(RuntimeEnvironment.getApplication())));
    }
}
