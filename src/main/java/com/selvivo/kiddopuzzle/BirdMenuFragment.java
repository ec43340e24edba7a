/*
 * Side menu listing R.array.birds. Tapping a row swaps the main content through the host
 * ResponsiveUIActivity, opens a Top Search dialog, or calls one of two host methods. Every tap
 * first clears the "top_search" preference. Picking a suggestion sets "top_search" along with
 * "suggestion_Pointer" before a SearchFragment is shown. Touching the list view hides the soft
 * keyboard.
 */
package com.selvivo.kiddopuzzle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class BirdMenuFragment extends ListFragment 
{
	private SharedPreferences prefs;
	private String[] suggestions;
	/**
	 * Guards against reopening the full gallery: a second tap on row 2 does nothing until another
	 * row is tapped.
	 */
	private boolean isGalleryClicked = false;
	// Default for prefs "suggestions", also read by SearchFragment.
	static final String SUGGESTIONS = "Cartoon,Movie,Animal,Nature,Hills,Sunset,Blue Sky,Photography";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list, null);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Returning false leaves the touch unconsumed, so normal handling continues after the
        // keyboard is hidden.
        view.setOnTouchListener(new View.OnTouchListener() 
        {
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				hideSoftKeyboard(getActivity());
				return false;
			}
		});
        return view;
    }
    
    public static void hideSoftKeyboard(Activity activity) 
    {
	    InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
	    // Hides only while an input method is accepting text and a view has the focus.
	    if(inputMethodManager.isAcceptingText() && activity.getCurrentFocus() != null)
	    {
	    	inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
	    }
	}
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);

        // You can either create a custom layout for each TextView or you can do like this which 
        // will use the default textview inside an adapter.
        String[] birds = getResources().getStringArray(R.array.birds);
        ArrayAdapter<String> menuAdapter = new ArrayAdapter<String>(
            getActivity(),
            android.R.layout.simple_list_item_1,
            android.R.id.text1,
            birds
            );

        setListAdapter(menuAdapter);
        // Retained across configuration changes, so prefs and the gallery guard keep their values.
        setRetainInstance(true);
    }

    @Override
    public void onListItemClick(ListView lv, View v, int position, long id) 
    {
        Fragment newContent = null;
        prefs.edit().putBoolean("top_search", false).commit();
       
        // The adapter holds strings, so this passes for every row with an item.
        if(lv.getItemAtPosition(position) instanceof String)
        {
        	// Rows map by position: 0 search, 1 suggestions dialog, 2 full gallery, 3 latest
        	// photos, 4 btnRateAppOnClick, 5 moreApps; other rows do nothing.
        	if(position == 0)
        	{
        		isGalleryClicked = false;
        		newContent = new SearchFragment();
        	}
        	else if(position == 1)
        	{
        		isGalleryClicked = false;
        		topSearchSpinner();
        	}
        	else if(position == 2)
        	{
        		if(isGalleryClicked == false)
        		{
        			isGalleryClicked = true;
        			newContent = new BirdGridFragment(false);
        		}
        	}
        	else if(position == 3)
        	{
        		isGalleryClicked = false;
        		newContent = new BirdGridFragment(true);
        	}
        	else if(position == 4) 
        	{
        		isGalleryClicked = false;
        		((ResponsiveUIActivity)getActivity()).btnRateAppOnClick();
        	}
        	else if(position == 5) 
        	{
        		isGalleryClicked = false;
        		((ResponsiveUIActivity)getActivity()).moreApps();
        	}
        }
        
        // Rows 1, 4 and 5 and a repeated row 2 leave this null, so the content stays.
        if (newContent != null)
            switchFragment(newContent);
    }

    // the meat of switching the above fragment
    private void switchFragment(Fragment fragment) {
        if (getActivity() == null)
            return;
       
        // Other host types are ignored, so the tap has no effect there.
        if (getActivity() instanceof ResponsiveUIActivity) {
            ResponsiveUIActivity ra = (ResponsiveUIActivity) getActivity();
            ra.switchContent(fragment);
        }
    }
    
    private void topSearchSpinner()
	{
    	// The default splits into eight entries, for example index 6 is "Blue Sky"; a saved list
    	// replaces them.
    	suggestions = prefs.getString("suggestions", SUGGESTIONS).split(",");
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	builder.setTitle("Top Search");
    	ListView modeList = new ListView(getActivity());
    	suggestions = prefs.getString("suggestions", SUGGESTIONS).split(",");
    	ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, suggestions);
    	modeList.setAdapter(modeAdapter);
    	builder.setView(modeList);
    	final Dialog dialog = builder.create();
    	dialog.setCancelable(true);
    	dialog.show();
    	modeList.setOnItemClickListener(new AdapterView.OnItemClickListener()
    	{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				Fragment newContent = null;
				newContent = new SearchFragment();
		        // position is the tapped index into suggestions, saved before the dialog closes
		        // and the search screen opens.
		        prefs.edit().putBoolean("top_search", true).commit();
				prefs.edit().putInt("suggestion_Pointer", position).commit();
	            dialog.dismiss();
				
				if (newContent != null)
		            switchFragment(newContent);
			}
    	});   
	}
}
