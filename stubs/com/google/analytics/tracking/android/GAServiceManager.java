/*
 * Dispatch writes queued hits to the log, where the SDK sends them out.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;

/** Stand-in for the Google Analytics SDK's GAServiceManager: dispatch logs the queued hits. */
public class GAServiceManager {
    private static final GAServiceManager INSTANCE = new GAServiceManager();
    private final ArrayList<String> hits = new ArrayList<String>();

    public static GAServiceManager getInstance() {
        return INSTANCE;
    }

    synchronized void queue(String hit) {
        hits.add(hit);
    }

    public synchronized void dispatch() {
        for (String hit : hits) {
            Log.i("GAServiceManager", hit);
        }
        hits.clear();
    }
}
