/*
 * Builds the same name-sorted FileCache listing the grid used, so the index it is given lands on
 * the picture that was tapped. It then decodes that file into the image view off the main thread,
 * and Play passes the file's path on to the puzzle.
 */
package com.selvivo.kiddopuzzle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.imageprocess.AsyncLoader;
import com.imageprocess.FileCache;
import com.selvivo.puzzlelibrary.PuzzleSolveActivity;

import java.util.ArrayList;

/**
 * One picture of the gallery, by its index ("extra_image") in the listing that "isLatestPhotos"
 * names, with a Play button that opens it as a puzzle.
 */
public class ImageDetailActivity extends Activity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detail);
		FileCache fileCache = new FileCache(this);
		ArrayList<String> urls = getIntent().getBooleanExtra("isLatestPhotos", false)
				? fileCache.getFilesForLatestPhotos() : fileCache.getFiles();
		// The index must fall within the listing; the default 0 picks its first file.
		final String path = urls.get(getIntent().getIntExtra("extra_image", 0));
		AsyncLoader asyncLoader = new AsyncLoader(this);
		asyncLoader.setLoadingImage(R.drawable.empty_photo);
		// This is neither a callback nor a resource, so the file at path is decoded; the -1 sizes
		// keep it unscaled.
		asyncLoader.load((ImageView) findViewById(R.id.image), path, false, false, null, -1, -1, -1, false);
		findViewById(R.id.play).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				startActivity(new Intent(ImageDetailActivity.this, PuzzleSolveActivity.class).putExtra("picture", path));
			}
		});
	}
}
