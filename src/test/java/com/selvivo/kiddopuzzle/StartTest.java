/*
 * Starts the app the way the launcher does, taking the activity class from the manifest's launch
 * intent, then checks the menu, the gallery and the scheduled alarm. After the background copy
 * settles, it checks the 20 starter pictures, the toast and the cleared flag. Finally it draws the
 * window under native graphics into a PNG.
 */
package com.selvivo.kiddopuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The start, as README gives it: the launcher opens the main screen; a screenshot goes to target/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    private final Game game = new Game();

    @After
    public void stop() {
        game.stop();
    }

    @Test
    public void launcherShowsMenuAndGalleryAndFirstStartCopiesStarterPictures() throws Exception {
        // serve also points the HTTP proxy at the test server, so requests made during the start
        // go there.
        game.serve(new File("src/main/assets/pictures"));
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Because the class comes from the manifest, the test fails if the launcher entry names
        // another class.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        assertTrue(((ResponsiveUIActivity) activity).getSupportActionBar().isShowing());
        ListView menu = (ListView) activity.findViewById(android.R.id.list);
        assertEquals(6, menu.getAdapter().getCount());
        assertEquals("Latest Photos", menu.getAdapter().getItem(3));
        Fragment content = ((ResponsiveUIActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(content instanceof BirdGridFragment);
        // onCreate has already scheduled the latest-photos alarm.
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

        // The checks below wait for settle because the starter copy runs as a background task.
        game.settle();
        assertEquals(20, ((GridView) ((ViewGroup) content.getView()).getChildAt(0)).getAdapter().getCount());
        assertEquals("You are ready to go", ShadowToast.getTextOfLatestToast());
        // The flag is cleared, so a later start copies nothing.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isLoadingStaticImages", true));

        View screen = activity.getWindow().getDecorView();
        // The bitmap is ARGB_8888 at the window's size; PNG ignores the quality value of 100.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
