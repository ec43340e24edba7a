/*
 * Shows a three-page instruction screen with Next and Skip image buttons and keeps the shared
 * puzzle background music playing. onCreate measures the screen and asks AsyncLoader for the four
 * button images and the first page. Each button image arrives through getDrawable, and once all
 * four are in, the buttons get pressed and normal backgrounds and sizes taken from the screen
 * width. Next loads pages two and three and closes the screen on the third tap, and every way out
 * returns result code 1. The back flag tells onStop when the screen is being left on purpose, and
 * in that case the music is not paused.
 */
package com.selvivo.puzzlelibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.imageprocess.AsyncLoader;
import com.selvivo.kiddopuzzle.R;

public class Instraction extends Activity implements AsyncLoader.Callback {

	private Button next, skip;
	/**
	 * i is the page the next tap on Next will load: 2, then 3, and at 4 the screen closes. The
	 * measured values are the display size in pixels, used for every image request and button
	 * size.
	 */
	private int i = 2, Measuredwidth = 0, Measuredheight = 0;
	/**
	 * Set before each deliberate exit so that onStop leaves the music playing for the screen being
	 * returned to.
	 */
	private boolean back = false;
	private SharedPreferences prefs;
	/**
	 * Stay null until their load completes; getDrawable waits until all four are set.
	 */
	private Drawable next1 = null, next2 = null, skip1 = null, skip2 = null;
	private ImageView image;
	private AsyncLoader asyncLoader;

	@Override
	protected void onStart() {
		super.onStart();
		// Restarts the music only if the "sound" preference is on, which is the default.
		// Exceptions from the shared player, such as a null player, are swallowed.
		if (prefs.getBoolean("sound", true)) {
			try {
				if (!PuzzleSolveActivity.mPlayer.isPlaying()) {
					PuzzleSolveActivity.mPlayer.start();
				}
			} catch (Exception e) {
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to be called before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.instraction);
		prefs = PreferenceManager.getDefaultSharedPreferences(this
				.getApplicationContext());
		if (prefs.getBoolean("sound", true)) {
			try {
				if (!PuzzleSolveActivity.mPlayer.isPlaying()) {
					PuzzleSolveActivity.mPlayer.start();
				}
			} catch (Exception e) {

			}
		}

		WindowManager w = getWindowManager();
		// getSize exists from API 13; older devices fall back to the deprecated Display width and
		// height.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			w.getDefaultDisplay().getSize(size);
			Measuredwidth = size.x;
			Measuredheight = size.y;
		} else {
			Display d = w.getDefaultDisplay();
			Measuredwidth = d.getWidth();
			Measuredheight = d.getHeight();
		}

		asyncLoader = new AsyncLoader(this);

		skip = (Button) findViewById(R.id.skip);
		next = (Button) findViewById(R.id.next);
		image = (ImageView) findViewById(R.id.instra);

		// Next images are requested at a tenth of the screen width and skip images at a
		// thirteenth, for example 128 px and 98 px on a 1280-px-wide screen.
		asyncLoader.load(null, "next1", true, true, this, R.drawable.next1, Measuredwidth / 10, Measuredwidth / 10, false);
		asyncLoader.load(null, "next2", true, true, this, R.drawable.next2, Measuredwidth / 10, Measuredwidth / 10, false);
		asyncLoader.load(null, "skip1", true, true, this, R.drawable.skip1, Measuredwidth / 13, Measuredwidth / 13, false);
		asyncLoader.load(null, "skip2", true, true, this, R.drawable.skip2, Measuredwidth / 13, Measuredwidth / 13, false);

		skip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				back = true;
				setResult(1, getIntent());
				finish();

			}
		});
		// The first page is requested at full screen size with the ImageView as target and no
		// callback.
		asyncLoader.load(image, "instra1", false, true, null, R.drawable.ins1, Measuredwidth, Measuredheight, false);

		next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Taps trace as follows: the first loads page 2 and sets i to 3, the second loads
				// page 3, and the third finds i at 4 and closes.
				if (i == 2)
					asyncLoader.load(image, "instra2", false, true, null,
							R.drawable.ins2, Measuredwidth, Measuredheight, false);
				if (i == 3)
					asyncLoader.load(image, "instra3", false, true, null,
							R.drawable.ins3, Measuredwidth, Measuredheight, false);
				if (i >= 4) {
					back = true;
					setResult(1, getIntent());
					finish();
				}
				i++;

			}
		});

	}

	@Override
	public void finish() {
		// Overriding finish makes every exit path report result 1, including any that call finish
		// without setResult.
		setResult(1, getIntent());
		super.finish();
	}

	@Override
	public void onBackPressed() {
		back = true;
		setResult(1, getIntent());
		finish();
	}

	@Override
	protected void onStop() {
		try {
			// Pauses the shared player only when the screen is hidden without a deliberate exit,
			// such as when the app goes to the background.
			if (PuzzleSolveActivity.mPlayer.isPlaying() && !back) {
				PuzzleSolveActivity.mPlayer.pause();
			}
		} catch (Exception e) {
		}
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (prefs.getBoolean("sound", true)) {
			try {
				if (!PuzzleSolveActivity.mPlayer.isPlaying()) {
					PuzzleSolveActivity.mPlayer.start();
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (prefs.getBoolean("sound", true)) {
			try {
				if (!PuzzleSolveActivity.mPlayer.isPlaying()) {
					PuzzleSolveActivity.mPlayer.start();
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Detaches background callbacks and empties the view tree under the root layout before
		// super.onDestroy, so drawables no longer refer to these views.
		unbindDrawables(findViewById(R.id.relative_instra));
		System.gc();
		super.onDestroy();
	}

	/**
	 * Recurses depth-first, so children are processed before removeAllViews empties each group.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void getDrawable(Drawable drawable, String name) {
		if (name.equalsIgnoreCase("next1"))
			next1 = drawable;
		if (name.equalsIgnoreCase("next2"))
			next2 = drawable;
		if (name.equalsIgnoreCase("skip1"))
			skip1 = drawable;
		if (name.equalsIgnoreCase("skip2"))
			skip2 = drawable;

		if (next1 != null && next2 != null && skip1 != null && skip2 != null) {

			StateListDrawable skipStates = new StateListDrawable();
			// The first matching state wins, so pressed must come before the empty default set.
			// Pressed shows the "2" image; focused and default show the "1" image.
			skipStates.addState(new int[] { android.R.attr.state_pressed }, skip2);
			skipStates.addState(new int[] { android.R.attr.state_focused }, skip1);
			skipStates.addState(new int[] {}, skip1);
			StateListDrawable nextStates = new StateListDrawable();
			nextStates.addState(new int[] { android.R.attr.state_pressed }, next2);
			nextStates.addState(new int[] { android.R.attr.state_focused }, next1);
			nextStates.addState(new int[] {}, next1);

			// setBackground exists from API 16; older versions use setBackgroundDrawable.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				skip.setBackgroundDrawable(skipStates);
				next.setBackgroundDrawable(nextStates);
			} else {
				skip.setBackground(skipStates);
				next.setBackground(nextStates);
			}

			RelativeLayout.LayoutParams nextParams = new RelativeLayout.LayoutParams(
					Measuredwidth / 10, Measuredwidth / 10);
			nextParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			nextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			// Next sits at the top-right corner, inset on the top and right by next2's intrinsic
			// width.
			nextParams.setMargins(0, next2.getIntrinsicWidth(),
					next2.getIntrinsicWidth(), 0);
			next.setLayoutParams(nextParams);

			RelativeLayout.LayoutParams skipParams = new RelativeLayout.LayoutParams(
					Measuredwidth / 13, Measuredwidth / 13);
			skipParams.addRule(RelativeLayout.ALIGN_BASELINE,
					R.id.next);
			skipParams
					.addRule(RelativeLayout.ALIGN_RIGHT, R.id.next);
			// Skip is aligned to Next's baseline and right edge, then moved left by width/10 -
			// width/80. On a 1280-px screen that is 128 - 16 = 112 px, so Skip's right edge lies
			// 16 px inside Next's left edge.
			skipParams.setMargins(0, 0, Measuredwidth / 10
					- Measuredwidth / 80, 0);
			skip.setLayoutParams(skipParams);
		}

	}

}
