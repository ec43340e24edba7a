/*
 * Shows cached images in a grid and opens the tapped image in ImageDetailActivity. A flag chooses
 * between the latest-photos set and the full set. The path list comes from FileCache and is
 * fetched again in onCreate, in onStart and on each "update.ui" broadcast. totalImg mirrors the
 * list's size and sets the adapter's count, and the adapter hands each path to AsyncLoader for its
 * cell. Lifecycle callbacks keep the loader's pause and exit-early flags in step with visibility,
 * and the receiver is registered in onResume and dropped in onPause.
 */
package com.selvivo.kiddopuzzle;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.bitmapfun.RecyclingImageView;
import com.imageprocess.AsyncLoader;
import com.imageprocess.FileCache;

import java.util.ArrayList;

/**
 * ValidFragment is suppressed because of the one-argument constructor; the flag it sets survives
 * re-creation only through the saved state bundle.
 */
@SuppressLint({ "ValidFragment", "Recycle" })
public class BirdGridFragment extends Fragment 
{
	private GridAdapter mAdapter;
	private Activity activity;
	private AsyncLoader asyncLoader;
    private SharedPreferences prefs;
    // Set true when onResume registers the receiver; onPause unregisters only when it is set.
    private boolean isRegistered = false;
	private boolean isLatestPhotos = false;
	private FileCache fileCache;
	// Must equal urls.size(): getCount returns it and getView indexes urls by position, so a
	// larger value would run past the list.
	private int totalImg = 0;
	private ArrayList<String> urls = new ArrayList<String>();
	private BroadcastReceiver myReceiver = new MyBroadcastReceiver();
	// Counts handled update broadcasts; updateUI uses it to choose which toast to show.
	private int counter = 0;
	private GoogleAnalytics analytics;
	private Tracker tracker;
	
	public BirdGridFragment(boolean latestPhotos) 
	{
		isLatestPhotos = latestPhotos;
	}

	// The framework re-creates a killed app's fragment through this one; onCreate restores the flag.
	public BirdGridFragment() 
	{
	}

	@Override
	@SuppressLint("SimpleDateFormat")
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null)
		{
			// Key written by onSaveInstanceState; it restores which image set to list after
			// re-creation.
			isLatestPhotos = savedInstanceState.getBoolean("isLatestPhotos");
		}
		activity = getActivity();
		activity.setTitle("Image Gallery");
		 fileCache = new FileCache(activity);
		 prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		 //connecting google analytics
		 analytics = GoogleAnalytics.getInstance(activity); 
		 tracker = analytics.getTracker("UA-00000000-0");
		 tracker.setStartSession(true);
		 analytics.setDefaultTracker(tracker);
		// Latest-photos mode lists only FileCache's latest set; otherwise every cached file is
		// listed.
		if(isLatestPhotos)
		{
			urls = fileCache.getFilesForLatestPhotos();
		}
		else
		{
			urls = fileCache.getFiles();
		}
		
		totalImg = urls.size(); //total number of cached images
		
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// A retained instance skips onCreate after a rotation, so the new activity is taken here.
		activity = getActivity();
		asyncLoader = new AsyncLoader(activity);
		asyncLoader.setLoadingImage(R.drawable.empty_photo);
		GridView gv = (GridView) inflater.inflate(R.layout.list_grid, null);
		gv.setBackgroundResource(android.R.color.black);
		mAdapter = new GridAdapter(activity);
		gv.setAdapter(mAdapter);
		
		gv.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) 
			{
				// Only a fling sets the loader's pause flag; any other state, idle or touch
				// scroll, clears it so cells load again.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) 
		        {
					asyncLoader.setPauseWork(true);
		        } 
		        else 
		        {
		        	asyncLoader.setPauseWork(false);
		        }
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
			{
				
			}
		});
		
		// Cleared each time the view is built and set just before the detail screen starts, so it
		// reads true only after a tap.
		prefs.edit().putBoolean("startingImgDetailsActivity", false).commit();
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
			{
				if(getActivity() != null)
				{
					prefs.edit().putBoolean("startingImgDetailsActivity", true).commit();
					Intent i = new Intent(getActivity(), ImageDetailActivity.class);
					// getItemId returns the position, so id is the tapped cell's index into urls;
					// the third cell sends 2.
					i.putExtra("extra_image", (int) id);
					i.putExtra("isLatestPhotos", isLatestPhotos);
					// From Jelly Bean on, the detail screen scales up from the tapped cell's
					// bounds; older versions start it plainly. Both use request code 33.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
					{
			            ActivityOptions options =
			                    ActivityOptions.makeScaleUpAnimation(v, 0,0, v.getWidth(), v.getHeight());
			                    getActivity().startActivityForResult(i, 33, options.toBundle());
			            
			        } 
					else 
			        {
			            startActivityForResult(i, 33);
			        }
				} 
			}
		});
		
		// Assumes the host is ResponsiveUIActivity, since any other host throws on this cast. A
		// custom action bar view, if present, is hidden while the grid shows.
		ActionBar actionBar = ((ResponsiveUIActivity)activity).getSupportActionBar();
		if(actionBar.getCustomView()!= null)
		{
			actionBar.getCustomView().setVisibility(View.INVISIBLE);
		}
		
		return gv;
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
		// Stays true from onStart until onStop clears it.
		prefs.edit().putBoolean("isBirdGridFragmentRunning", true).commit();
		tracker.sendView("/BirdGridFragment");
		GAServiceManager.getInstance().dispatch();
		tracker.setStartSession(true);
		// Fetched again so images cached while stopped appear; with none, the user gets the
		// empty-gallery dialog.
		if(isLatestPhotos)
		{
			urls = fileCache.getFilesForLatestPhotos();
		}
		else
		{
			urls = fileCache.getFiles();
		}
		
		totalImg = urls.size();
		mAdapter.notifyDataSetChanged();
		if(totalImg == 0)
		{
			sorryMsg();
		}
	   
	}
	
	public void sorryMsg()
	{
		// Built on the stored activity; OK has no listener, so it only closes the dialog.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		alertDialog.setTitle("Nothing to show");
		alertDialog.setMessage("Sorry, currently there is no image to display");
		alertDialog.setIcon(R.drawable.sorry_img);
		alertDialog.setPositiveButton("OK", null);
		alertDialog.create().show();
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		if(isRegistered)
		{
			// Any exception from unregistering is ignored.
			try 
			{
				activity.unregisterReceiver(myReceiver);
			} 
			catch (Exception e) {}
		}
		// Clears the pause flag and sets the exit-early flag, which onResume clears again.
		asyncLoader.setPauseWork(false);
		asyncLoader.setExitTasksEarly(true);
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
        super.onSaveInstanceState(outState);
        outState.putBoolean("isLatestPhotos", isLatestPhotos);
      
    }
	
	@Override
	public void onResume() 
	{
		super.onResume();
		// Defaults to true, so the receiver is registered unless the preference was saved as
		// false.
		if(prefs.getBoolean("isLoadingStaticImages", true) == true)
		{
			 IntentFilter filter = new IntentFilter();
			 filter.addAction("update.ui");
			 activity.registerReceiver(myReceiver, filter);
			 isRegistered = true;
		}
		// Undoes the exit-early flag set by onPause, then redraws so the cells bind to the loader
		// again.
		asyncLoader.setExitTasksEarly(false);
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onDetach() 
	{
	    // Same flag pair as onPause, for a detach that no resume follows.
	    asyncLoader.setPauseWork(false);
	    asyncLoader.setExitTasksEarly(true);
		super.onDetach();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		// Retained across configuration changes, so fields such as urls and the mode flag survive
		// rotation.
		setRetainInstance(true);
	}
	
	@Override
	public void onStop() 
	{
		prefs.edit().putBoolean("isBirdGridFragmentRunning", false).commit();
		super.onStop();
	}
	
	private class GridAdapter extends BaseAdapter 
	{
		private final Context mContext;
		private int mItemHeight = 0;
		private AbsListView.LayoutParams mImageViewLayoutParams;

		public GridAdapter(Context context) 
		{
			mContext = context;
			// Fixed cell height in pixels from col_img_height; the width fills the column.
			mItemHeight = mContext.getResources().getDimensionPixelSize(R.dimen.col_img_height);
			mImageViewLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, mItemHeight);
		}
		
		@Override
		public int getCount() 
		{
			return totalImg;
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) 
		{
			// Reuses the recycled view when one is given; only new views need the scale type and
			// params set.
			ImageView imageView = convertView != null ? (ImageView) convertView :
                new RecyclingImageView(mContext);
			
			if (convertView == null) 
			{ 
		        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		        imageView.setLayoutParams(mImageViewLayoutParams);
		    } 
			
			// A recycled view whose height differs gets the shared params again.
			if (imageView.getLayoutParams().height != mItemHeight) 
			{
				imageView.setLayoutParams(mImageViewLayoutParams);
			}
			// Each bind requests the path at this position from the loader; the other arguments
			// are constants here.
			asyncLoader.load(imageView, urls.get(position), false, false, null, -1, -1, -1, false);
			return imageView;
	    }
	}
	
	class MyBroadcastReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if (action.equals("update.ui")) 
			{
				// Skips broadcasts that arrive before onCreateView has built the adapter.
				if (urls != null && fileCache != null && mAdapter != null) 
				{
					updateUI();
				}
			}
		}
	}
	
	// Fetches the list again for the current mode, updates the count and grid, then picks a toast
	// from the broadcast count.
	private void updateUI() 
	{
		if (urls != null && fileCache != null && mAdapter != null) 
		{
			counter++;
			if(isLatestPhotos)
			{
				urls = fileCache.getFilesForLatestPhotos();
			}
			else
			{
				urls = fileCache.getFiles();
			}
			totalImg = urls.size();
			mAdapter.notifyDataSetChanged();
			// counter is incremented first, so broadcasts 1 to 6 show the wait toast. From the
			// seventh on, the ready toast shows only with at least 19 images: 20 images shows it,
			// 18 shows nothing.
			if(counter < 7)
			{
				Toast.makeText(activity, "Please Wait...\nImages are loading for the first time", Toast.LENGTH_LONG).show();
			}
			else if(totalImg >= 19)
			{
				Toast.makeText(activity, "You are ready to go", Toast.LENGTH_LONG).show();
			}
		}
	}
}
