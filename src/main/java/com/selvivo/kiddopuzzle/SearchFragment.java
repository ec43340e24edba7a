/*
 * Builds a grid, whose adapter wraps the paths list, and a search box in the action bar. A search
 * trims the word and runs SearchTask, which downloads the server's list of links, caches each
 * picture in FileCache under its link's hash and hands the local paths back. onPostExecute swaps
 * those paths into the list on the main thread, and a tap on a cell passes that path to
 * PuzzleSolveActivity. The loader and the cache are built anew with each view.
 */
package com.selvivo.kiddopuzzle;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.google.bitmapfun.RecyclingImageView;
import com.imageprocess.AsyncLoader;
import com.imageprocess.FileCache;
import com.selvivo.puzzlelibrary.PuzzleSolveActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Searches the game's server for pictures by a word typed or picked in the action bar's search box
 * (the top search pick at once), caches them and shows them in a grid; a tap plays one as a puzzle.
 */
public class SearchFragment extends Fragment 
{
	private AsyncLoader asyncLoader;
	private FileCache fileCache;
	/**
	 * Backs mAdapter and is read by item clicks; it changes only in onPostExecute, on the main
	 * thread, so both always see the same list.
	 */
	private ArrayList<String> paths = new ArrayList<String>();
	private ArrayAdapter<String> mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		final Activity activity = getActivity();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		fileCache = new FileCache(activity);
		asyncLoader = new AsyncLoader(activity);
		asyncLoader.setLoadingImage(R.drawable.empty_photo);
		// All cells share one params object, so each cell fills its column and gets the fixed
		// col_img_height.
		final AbsListView.LayoutParams itemParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				getResources().getDimensionPixelSize(R.dimen.col_img_height));
		mAdapter = new ArrayAdapter<String>(activity, 0, paths) 
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent) 
			{
				// A recycled cell gets a new path tag from load, so a late picture for its former
				// position is not shown.
				ImageView imageView = convertView != null ? (ImageView) convertView : new RecyclingImageView(activity);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setLayoutParams(itemParams);
				asyncLoader.load(imageView, getItem(position), false, false, null, -1, -1, -1, false);
				return imageView;
			}
		};
		GridView gv = (GridView) inflater.inflate(R.layout.list_grid, null);
		gv.setAdapter(mAdapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
			{
				startActivity(new Intent(activity, PuzzleSolveActivity.class).putExtra("picture", paths.get(position)));
			}
		});

		// The search box is the action bar's custom view; BirdGridFragment hides it again.
		ActionBar actionBar = ((ResponsiveUIActivity) activity).getSupportActionBar();
		// The box is inflated once and kept on the action bar, so a re-created fragment reuses the
		// same box.
		if (actionBar.getCustomView() == null)
			actionBar.setCustomView(R.layout.search_box);
		actionBar.setDisplayShowCustomEnabled(true);
		final AutoCompleteTextview box = (AutoCompleteTextview) actionBar.getCustomView();
		box.setVisibility(View.VISIBLE);
		String[] suggestions = prefs.getString("suggestions", BirdMenuFragment.SUGGESTIONS).split(",");
		box.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_dropdown_item_1line, suggestions));
		box.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				box.showDropDown();
			}
		});
		box.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
			{
				search(box.getText().toString());
			}
		});
		box.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				search(box.getText().toString());
				return true;
			}
		});
		// "top_search" fills the box with the suggestion at "suggestion_Pointer" and searches
		// right away; the pointer must be within the split suggestions.
		if (prefs.getBoolean("top_search", false)) 
		{
			box.setText(suggestions[prefs.getInt("suggestion_Pointer", 0)]);
			search(box.getText().toString());
		}
		return gv;
	}

	private void search(String word) 
	{
		// Blank input starts no task: "  " does nothing, while " SUN " searches "SUN".
		if (word.trim().length() > 0)
			new SearchTask().execute(word.trim());
	}

	// Asks the game's server for the word's picture links ("," between them) and caches each.
	private class SearchTask extends AsyncTask<String, Void, ArrayList<String>> 
	{
		@Override
		protected ArrayList<String> doInBackground(String... word) 
		{
			ArrayList<String> found = new ArrayList<String>();
			try 
			{
				// The word is URL-encoded, so "red car" is sent as "red+car"; the reply is read
				// whole, decoded as UTF-8 and trimmed.
				String links = new String(read(new URL("http://apps.example/search/searchPhotosLink.php?q="
						+ URLEncoder.encode(word[0], "UTF-8")).openStream()), "UTF-8").trim();
				for (String link : links.split(",")) 
				{
					// Skips empty entries, such as those from an empty reply or from "a,,b".
					if (link.length() == 0)
						continue;
					File file = fileCache.getFile(link);
					// A cached link is not fetched again, but its path is still returned.
					if (!file.exists()) 
					{
						FileOutputStream out = new FileOutputStream(file);
						out.write(read(new URL(link).openStream()));
						out.close();
					}
					found.add(file.getPath());
				}
			} 
			catch (IOException e) {}
			// After an IOException, the paths gathered before it are still returned.
			return found;
		}

		@Override
		protected void onPostExecute(ArrayList<String> found) 
		{
			// Replaces the earlier results rather than adding to them.
			paths.clear();
			paths.addAll(found);
			mAdapter.notifyDataSetChanged();
		}
	}

	// Reads the stream to its end and closes it; ResponsiveUIActivity copies the starter pictures with it.
	static byte[] read(InputStream in) throws IOException 
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads in 8192-byte chunks: a 20000-byte stream takes reads of 8192, 8192 and 3616, then
		// -1.
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1)
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}
}
