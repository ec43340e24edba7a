/*
 * Drives the puzzle-solving activity under Robolectric with a real picture file. It checks that
 * the music plays, that swapping shuffled tiles into order ends in the solved toast, and that help
 * opens an instruction screen of three pages that finishes with result code 1. Each test starts
 * from the state open builds; tile and tap read and click grid cells by position.
 */
package com.selvivo.puzzlelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageView;

import com.selvivo.kiddopuzzle.Game;
import com.selvivo.kiddopuzzle.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PuzzleTest {
    private final Game game = new Game();
    private ActivityController<PuzzleSolveActivity> controller;
    private GridView board;

    @Before
    public void open() throws Exception {
        // The raw music resource gets a 1000 ms duration and no preparation delay in
        // ShadowMediaPlayer, which needs media info for each data source the activity plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.selvivo.kiddopuzzle/" + R.raw.music),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The path is relative to the working directory, so the test must run from the module
        // root.
        Intent intent = new Intent().putExtra("picture", new File("src/main/assets/pictures/sunset1.png").getAbsolutePath());
        controller = Robolectric.buildActivity(PuzzleSolveActivity.class, intent).setup();
        game.settle();
        board = (GridView) controller.get().findViewById(R.id.board);
    }

    private int tile(int cell) {
        return (Integer) board.getAdapter().getItem(cell);
    }

    private void tap(int cell) {
        // Clicks with a null view, using the position as the row id.
        board.performItemClick(null, cell, cell);
    }

    @Test
    public void swappingTheShuffledTilesIntoOrderSolvesThePuzzle() {
        assertTrue(PuzzleSolveActivity.mPlayer.isPlaying());
        assertEquals(9, board.getAdapter().getCount());
        int misplaced = 0;
        for (int cell = 0; cell < 9; cell++) {
            misplaced += tile(cell) == cell ? 0 : 1;
        }
        // A permutation never has exactly one misplaced tile, so at least two misplaced tiles
        // means the board starts unsolved.
        assertTrue(misplaced >= 2);

        // Tapping the same cell twice must swap nothing and show no toast.
        tap(0);
        tap(0);
        assertEquals(0, ShadowToast.shownToastCount());
        // Selection sort: cells before cell already hold their own tile, so tile cell lies at or
        // after it. For example, if cell 0 holds 4 and cell 3 holds 0, tapping 0 then 3 puts 0 in
        // cell 0 and 4 in cell 3.
        for (int cell = 0; cell < 9; cell++) {
            int from = cell;
            while (tile(from) != cell) {
                from++;
            }
            if (from == cell) {
                continue;
            }
            int moved = tile(cell);
            // The solved toast must not appear before the final swap.
            assertEquals(0, ShadowToast.shownToastCount());
            tap(cell);
            tap(from);
            assertEquals(cell, tile(cell));
            assertEquals(moved, tile(from));
        }
        assertEquals("Well done! The puzzle is solved.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpShowsThreeInstructionPagesWhileTheMusicGoesOn() throws Exception {
        controller.get().findViewById(R.id.help).performClick();
        // Robolectric only records the started activity, so the test builds Instraction from that
        // intent itself.
        Intent help = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        Instraction instructions = Robolectric.buildActivity(Instraction.class, help).setup().get();
        // The puzzle screen is paused and stopped as help covers it, yet the music must keep
        // playing.
        controller.pause().stop();
        assertTrue(PuzzleSolveActivity.mPlayer.isPlaying());
        game.settle();

        Object page = ((ImageView) instructions.findViewById(R.id.instra)).getDrawable();
        for (int next = 1; next < 3; next++) {
            instructions.findViewById(R.id.next).performClick();
            game.settle();
            assertFalse(instructions.isFinishing());
            // Compares the old page with the new one and keeps the new one for the next round.
            assertNotEquals(page, page = ((ImageView) instructions.findViewById(R.id.instra)).getDrawable());
        }
        instructions.findViewById(R.id.next).performClick();
        assertTrue(instructions.isFinishing());
        assertEquals(1, shadowOf(instructions).getResultCode());

        // A fresh screen checks that skip on the first page also returns 1.
        Instraction skipped = Robolectric.buildActivity(Instraction.class, help).setup().get();
        skipped.findViewById(R.id.skip).performClick();
        assertTrue(skipped.isFinishing());
        assertEquals(1, shadowOf(skipped).getResultCode());
    }
}
