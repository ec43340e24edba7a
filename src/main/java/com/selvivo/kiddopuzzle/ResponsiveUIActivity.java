/*
 * Sets up the menu and gallery fragments and schedules the latest-photos alarm on every creation.
 * On a first start it also copies each bundled asset into FileCache's picture folder on a
 * background thread. The preference "isLoadingStaticImages" links one run to the next: it starts
 * true and turns false only once the whole copy has finished.
 */
package com.selvivo.kiddopuzzle;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.imageprocess.FileCache;
import com.selvivo.latestphotos.LatestPhotosAlarmService;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Main screen: the side menu (BirdMenuFragment) beside a content frame that starts on the gallery.
 * The first start copies the bundled starter pictures into the cache.
 */
public class ResponsiveUIActivity extends SherlockFragmentActivity 
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.responsive_content_frame);
		// Only on a fresh start; after a rotation the fragment manager restores the fragments, and
		// replacing them would lose what the content frame showed.
		if (savedInstanceState == null) 
		{
			getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame, new BirdMenuFragment())
				.replace(R.id.content_frame, new BirdGridFragment(false))
				.commit();
		}
		new LatestPhotosAlarmService().SetAlarm(this);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs.getBoolean("isLoadingStaticImages", true)) 
		{
			loadStaticImages(prefs);
		}
	}

	// Copies assets/pictures one by one in the background, announcing each with "update.ui".
	private void loadStaticImages(final SharedPreferences prefs) 
	{
		final FileCache fileCache = new FileCache(this);
		new AsyncTask<Void, Void, Void>() 
		{
			@Override
			protected Void doInBackground(Void... params) 
			{
				try 
				{
					for (String name : getAssets().list("pictures")) 
					{
						// FileCache names the copy by the hash of the asset's name.
						OutputStream out = new FileOutputStream(fileCache.getFile(name));
						out.write(SearchFragment.read(getAssets().open("pictures/" + name)));
						out.close();
						sendBroadcast(new Intent("update.ui"));
					}
					// Reached only after every copy, so an IOException leaves the flag true and
					// the next start copies again.
					prefs.edit().putBoolean("isLoadingStaticImages", false).commit();
				} 
				catch (IOException e) {}
				return null;
			}
		}.execute();
	}

	public void switchContent(Fragment fragment) 
	{
		// No back stack entry is added, so Back does not return to the earlier content.
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
	}

	public void btnRateAppOnClick() 
	{
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
	}

	public void moreApps() 
	{
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Selvivo")));
	}
}
