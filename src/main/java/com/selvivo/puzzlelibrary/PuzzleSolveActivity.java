/*
 * AsyncLoader decodes the picture and calls getDrawable, which cuts it into tiles, shuffles order
 * and only then attaches the adapter. The tile images stay fixed; every move swaps two entries of
 * order and redraws the board. The music starts in onStart and pauses in onStop, unless the help
 * flag shows that the instructions were opened.
 */
package com.selvivo.puzzlelibrary;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.imageprocess.AsyncLoader;
import com.selvivo.kiddopuzzle.R;

import java.util.Arrays;
import java.util.Collections;

/**
 * Plays the picture of extra "picture" as a puzzle of 3x3 shuffled tiles: a tap selects a tile, a
 * tap on another swaps the two, and with every tile in place the puzzle is solved. The music plays
 * while the puzzle or its instructions (Help) show.
 */
public class PuzzleSolveActivity extends Activity implements AsyncLoader.Callback {

	/**
	 * Static, and replaced by each onCreate; onDestroy releases it.
	 */
	public static MediaPlayer mPlayer;
	private SharedPreferences prefs;
	/**
	 * tiles[i] is the piece at row i / 3, column i % 3 of the picture.
	 */
	private Bitmap[] tiles = new Bitmap[9];
	// order[cell] is the tile shown in that cell; solved when every cell holds its own tile.
	private Integer[] order = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
	/**
	 * -1 when no cell is selected, else that cell's position.
	 */
	private int selected = -1;
	private boolean help = false;
	private GridView board;
	private ArrayAdapter<Integer> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.puzzle);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		mPlayer = MediaPlayer.create(this, R.raw.music);
		mPlayer.setLooping(true);

		board = (GridView) findViewById(R.id.board);
		// The array constructor wraps order itself, so changes to order show after
		// notifyDataSetChanged.
		adapter = new ArrayAdapter<Integer>(this, 0, order) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView cell = convertView != null ? (ImageView) convertView : new ImageView(PuzzleSolveActivity.this);
				cell.setAdjustViewBounds(true);
				cell.setImageBitmap(tiles[order[position]]);
				// The selected cell is drawn half transparent (128 of 255).
				cell.setAlpha(position == selected ? 128 : 255);
				return cell;
			}
		};
		board.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (selected == -1) {
					selected = position;
				} else {
					// Arrays.asList writes through to order: with cell 2 selected and cell 7
					// tapped, order[2] and order[7] trade tiles, and tapping the selected cell
					// again only clears the selection.
					Collections.swap(Arrays.asList(order), selected, position);
					selected = -1;
					if (isSolved())
						Toast.makeText(PuzzleSolveActivity.this, "Well done! The puzzle is solved.", Toast.LENGTH_LONG).show();
				}
				adapter.notifyDataSetChanged();
			}
		});
		findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				help = true;
				// Any result for this request clears help in onActivityResult.
				startActivityForResult(new Intent(PuzzleSolveActivity.this, Instraction.class), 1);
			}
		});
		// No view and useCallback true, so the drawable comes back to getDrawable; the extra is a
		// file path, and the picture is kept unscaled.
		new AsyncLoader(this).load(null, getIntent().getStringExtra("picture"), true, false, this, -1, -1, -1, false);
	}

	private boolean isSolved() {
		for (int cell = 0; cell < order.length; cell++) {
			if (order[cell] != cell)
				return false;
		}
		return true;
	}

	@Override
	public void getDrawable(Drawable drawable, String name) {
		Bitmap picture = ((BitmapDrawable) drawable).getBitmap();
		// A 300x200 picture gives 100x66 tiles, with tile 5 starting at (200, 66); pixels left
		// over when a side is not a multiple of 3 are dropped.
		int width = picture.getWidth() / 3, height = picture.getHeight() / 3;
		for (int tile = 0; tile < tiles.length; tile++)
			tiles[tile] = Bitmap.createBitmap(picture, (tile % 3) * width, (tile / 3) * height, width, height);
		// Shuffles again whenever the result is already solved, so a game never starts finished.
		do {
			Collections.shuffle(Arrays.asList(order));
		} while (isSolved());
		board.setAdapter(adapter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		help = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (prefs.getBoolean("sound", true) && !mPlayer.isPlaying())
			mPlayer.start();
	}

	// The music goes on while the instructions show; Instraction pauses it when they stop.
	@Override
	protected void onStop() {
		if (mPlayer.isPlaying() && !help)
			mPlayer.pause();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		mPlayer.release();
		super.onDestroy();
	}
}
