/*
 * Each test starts ResponsiveUIActivity with the copy flag already cleared and three empty files
 * in the picture cache. It then picks side menu rows by position and checks the content grid, the
 * dialogs and the started intents. Game runs the queued background tasks after each pick and
 * serves the pictures that a search downloads. The positions used are 0 for search, 1 for the
 * suggestions dialog, 3 for latest photos, and 4 and 5 for the store.
 */
package com.selvivo.kiddopuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.ListView;

import com.imageprocess.FileCache;
import com.selvivo.puzzlelibrary.PuzzleSolveActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The side menu's jobs, each chosen as a user chooses it, on a start whose starter pictures are in. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private final Game game = new Game();
    private FileCache fileCache;
    private ActivityController<ResponsiveUIActivity> controller;
    private ResponsiveUIActivity activity;

    @Before
    public void start() throws Exception {
        // With the flag false, onCreate copies no assets, so the gallery holds just the files made
        // below.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("isLoadingStaticImages", false).commit();
        fileCache = new FileCache(RuntimeEnvironment.getApplication());
        for (String name : new String[] {"a", "b", "c"}) {
            // Empty files are enough for counting and for paths; FileCache hashes each name.
            fileCache.getFile(name).createNewFile();
        }
        controller = Robolectric.buildActivity(ResponsiveUIActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() {
        game.stop();
    }

    private GridView choose(int item) throws Exception {
        ((ListView) activity.findViewById(android.R.id.list)).performItemClick(null, item, item);
        // Runs any task the pick started before the grid is read.
        game.settle();
        return content();
    }

    // The content fragment's grid (the support library wraps a fragment's view in a frame).
    private GridView content() {
        // getView returns that frame, so child 0 is the grid itself.
        return (GridView) ((ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView()).getChildAt(0);
    }

    // Taps a grid picture, then Play on its detail screen; returns the picture the puzzle gets.
    private String playFromDetail(GridView grid, int position) {
        // The grid starts the detail screen for a result, and this builds that screen from the
        // same intent.
        grid.performItemClick(grid.getChildAt(position), position, position);
        Intent detail = shadowOf(activity).getNextStartedActivityForResult().intent;
        ImageDetailActivity detailActivity = Robolectric.buildActivity(ImageDetailActivity.class, detail).setup().get();
        detailActivity.findViewById(R.id.play).performClick();
        return shadowOf(detailActivity).getNextStartedActivity().getStringExtra("picture");
    }

    @Test
    public void galleryAndLatestPhotosShowTheirPicturesAndTheDetailOfEach() throws Exception {
        GridView gallery = content();
        assertEquals(3, gallery.getAdapter().getCount());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Index 1 of the name-sorted listing must come back from the detail screen as the same
        // file.
        assertEquals(fileCache.getFiles().get(1), playFromDetail(gallery, 1));

        choose(3);
        // With the latest folder empty, picking it shows a dialog instead of pictures.
        assertEquals("Nothing to show", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        fileCache.getFileForLatestPhotos("d").createNewFile();
        fileCache.getFileForLatestPhotos("e").createNewFile();
        // Once two files are there, the same pick shows both.
        GridView latest = choose(3);
        assertEquals(2, latest.getAdapter().getCount());
        assertEquals(fileCache.getFilesForLatestPhotos().get(1), playFromDetail(latest, 1));
    }

    @Test
    public void latestPhotosStayOnTheNewScreenAfterARotationAndAfterTheAppIsKilled() throws Exception {
        fileCache.getFileForLatestPhotos("d").createNewFile();
        choose(3);
        // A rotation: the latest screen keeps its one picture, and its cells belong to the new
        // activity.
        controller.recreate();
        activity = controller.get();
        assertEquals(1, content().getAdapter().getCount());
        assertSame(activity, content().getChildAt(0).getContext());

        Bundle state = new Bundle();
        // The state is saved and then restored into a brand-new activity, as happens after the app
        // is killed.
        controller.saveInstanceState(state);
        activity = Robolectric.buildActivity(ResponsiveUIActivity.class).setup(state).get();
        assertEquals(1, content().getAdapter().getCount());
    }

    @Test
    public void rateAppAndMoreAppsOpenTheStore() throws Exception {
        choose(4);
        // The store link carries the app's package name.
        assertEquals("market://details?id=com.selvivo.kiddopuzzle", shadowOf(activity).getNextStartedActivity().getDataString());
        choose(5);
        assertEquals("market://search?q=pub:Selvivo", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void searchShowsThePicturesWhoseNamesHoldTheWordAndPlaysOne() throws Exception {
        // Of the three served pictures, only the two sunset files are expected for "SUN".
        game.serve("sunset1.png", "sunset2.png", "hills1.png");
        GridView results = choose(0);
        AutoCompleteTextview box = (AutoCompleteTextview) activity.getSupportActionBar().getCustomView();
        assertEquals(View.VISIBLE, box.getVisibility());
        box.performClick();
        assertTrue(box.isPopupShowing());
        // A tap opens the drop-down; the default suggestions make 8 picks.
        assertEquals(8, box.getAdapter().getCount());

        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // An empty box queues no search.
        assertFalse(game.tasks.hasQueuedTasks());
        box.setText("SUN");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        game.settle();
        // The links point at the test server's port, and each cached file is named by its link's
        // hash.
        String link = "http://127.0.0.1:" + game.server.getAddress().getPort() + "/pictures/";
        assertEquals(2, results.getAdapter().getCount());
        assertEquals(fileCache.getFile(link + "sunset1.png").getPath(), results.getAdapter().getItem(0));
        assertEquals(fileCache.getFile(link + "sunset2.png").getPath(), results.getAdapter().getItem(1));
        // The file was really downloaded, not just named.
        assertTrue(fileCache.getFile(link + "sunset1.png").length() > 0);

        results.performItemClick(null, 1, 1);
        Intent puzzle = shadowOf(activity).getNextStartedActivity();
        assertEquals(PuzzleSolveActivity.class.getName(), puzzle.getComponent().getClassName());
        // The tapped result's path becomes the puzzle's picture.
        assertEquals(results.getAdapter().getItem(1), puzzle.getStringExtra("picture"));
    }

    @Test
    public void topSearchSearchesThePickAtOnce() throws Exception {
        game.serve("sunset1.png", "hills1.png", "hills2.png");
        choose(1);
        // Picking the top search row shows the suggestions in a dialog; row 5 is "Sunset".
        ListView suggestions = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("Sunset", suggestions.getAdapter().getItem(5));
        suggestions.performItemClick(null, 5, 5);
        game.settle();
        GridView results = content();
        assertEquals("Sunset", ((AutoCompleteTextview) activity.getSupportActionBar().getCustomView()).getText().toString());
        // The pick is searched at once and fills the box; only sunset1 matches.
        assertEquals(1, results.getAdapter().getCount());
    }
}
